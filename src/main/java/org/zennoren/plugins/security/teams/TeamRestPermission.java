/*
 * Declares plugin permissions for teams, with no members of its own.
 */
package org.zennoren.plugins.security.teams;

import org.graylog2.plugin.security.PluginPermissions;

public class TeamRestPermission implements PluginPermissions {
}
