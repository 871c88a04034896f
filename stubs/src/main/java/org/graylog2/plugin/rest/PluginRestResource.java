// Stand-in for the host's PluginRestResource: marks a plug-in's REST resource.
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
