/*
 * Implements PluginPermissions with an empty body, adding no members here.
 */
package org.zennoren.plugins.security;

import org.graylog2.plugin.security.PluginPermissions;

public class AdditionalRestPermissions implements PluginPermissions {
}
