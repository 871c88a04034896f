/*
 * Declares plugin audit event types for team sync, with no members.
 */
package org.zennoren.plugins.security.teams.sync;

import org.graylog2.audit.PluginAuditEventTypes;

public class TeamSyncAuditEventTypes implements PluginAuditEventTypes {
}
