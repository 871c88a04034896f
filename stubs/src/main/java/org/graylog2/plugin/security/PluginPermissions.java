// Stand-in for the host's PluginPermissions: the permissions a plug-in adds.
package org.graylog2.plugin.security;

public interface PluginPermissions {
}
