// Stand-in for the host server's own bindings: what the plug-ins inject but do not bind.
package org.graylog2.bootstrap;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Singleton;

import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.models.system.sessions.responses.SessionResponseFactory;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.ActorAwareUsernamePasswordTokenFactory;
import org.zennoren.security.authservice.AuthServiceBackend;

public class HostModule extends AbstractModule {
    private final Map<String, String> settings;

    public HostModule(Map<String, String> settings) {
        this.settings = settings;
    }

    @Override
    protected void configure() {
        Names.bindProperties(binder(), settings);
        bind(NodeId.class).toInstance(new NodeId(UUID.randomUUID().toString()));
        bind(EventBus.class).toInstance(new EventBus("host"));
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        // What the plug-ins register to run while the host runs.
        Multibinder.newSetBinder(binder(), Service.class);
        Multibinder.newSetBinder(binder(), NamedType.class);
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AuthServiceBackend.Factory<? extends AuthServiceBackend>>() {});
        OptionalBinder.newOptionalBinder(binder(), ActorAwareAuthenticationTokenFactory.class)
                .setDefault().to(ActorAwareUsernamePasswordTokenFactory.class);
        OptionalBinder.newOptionalBinder(binder(), SessionResponseFactory.class)
                .setDefault().to(DefaultSessionResponseFactory.class);
    }

    @Provides
    @Singleton
    ObjectMapper objectMapper(Set<NamedType> jacksonSubtypes) {
        final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JodaModule())
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.registerSubtypes(jacksonSubtypes.toArray(new NamedType[0]));
        return objectMapper;
    }
}
