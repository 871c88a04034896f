// Stand-in for the host server's PluginModule: the Guice module each plug-in gives the host.
package org.graylog2.plugin;

import com.google.inject.AbstractModule;

public abstract class PluginModule extends AbstractModule {
}
