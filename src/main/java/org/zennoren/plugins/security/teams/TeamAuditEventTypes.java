/*
 * Declares plugin audit event types for teams, with no members.
 */
package org.zennoren.plugins.security.teams;

import org.graylog2.audit.PluginAuditEventTypes;

public class TeamAuditEventTypes implements PluginAuditEventTypes {
}
