// Stand-in for the host server's PluginModule: the Guice module each plug-in gives the host.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public abstract class PluginModule extends AbstractModule {
    /**
     * The host's ObjectMapper reads and writes klass under the type name.
     */
    protected void registerJacksonSubtype(Class<?> klass, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(klass, name));
    }
}
