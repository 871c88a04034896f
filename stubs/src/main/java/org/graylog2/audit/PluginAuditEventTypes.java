// Stand-in for the host's PluginAuditEventTypes: the audit event types a plug-in adds.
package org.graylog2.audit;

public interface PluginAuditEventTypes {
}
