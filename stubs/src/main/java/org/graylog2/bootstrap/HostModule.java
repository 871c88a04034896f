// Stand-in for the host server's own bindings: what the plug-ins inject but do not bind.
package org.graylog2.bootstrap;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Singleton;

import org.graylog2.plugin.system.NodeId;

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
    }

    @Provides
    @Singleton
    ObjectMapper objectMapper(Set<NamedType> jacksonSubtypes) {
        final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JodaModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.registerSubtypes(jacksonSubtypes.toArray(new NamedType[0]));
        return objectMapper;
    }
}
