// Stand-in for the host server's PluginModule: the Guice module each plug-in gives the host. What a
// plug-in adds lands in Guice multibinders, where the host finds it.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.grn.GRNType;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendConfig;

public abstract class PluginModule extends AbstractModule {
    private boolean cloud = false;

    /**
     * The host sets this from its "is_cloud" setting before it installs the module.
     */
    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    protected boolean isCloud() {
        return cloud;
    }

    /**
     * The host's ObjectMapper reads and writes klass under the type name.
     */
    protected void registerJacksonSubtype(Class<?> klass, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(klass, name));
    }

    protected void addRestResource(Class<? extends PluginRestResource> restResourceClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends PluginRestResource>>() {}).addBinding().toInstance(restResourceClass);
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void addGRNType(GRNType type, Class<? extends GRNDescriptorProvider> descriptorProvider) {
        MapBinder.newMapBinder(binder(), GRNType.class, GRNDescriptorProvider.class).addBinding(type).to(descriptorProvider);
    }

    protected void addAuthServiceBackend(String name,
                                         Class<? extends AuthServiceBackend> backendClass,
                                         Class<? extends AuthServiceBackend.Factory<? extends AuthServiceBackend>> factoryClass,
                                         Class<? extends AuthServiceBackendConfig> configClass) {
        install(new FactoryModuleBuilder().implement(AuthServiceBackend.class, backendClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AuthServiceBackend.Factory<? extends AuthServiceBackend>>() {})
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }
}
