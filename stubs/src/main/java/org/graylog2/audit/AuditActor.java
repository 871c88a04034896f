// Stand-in for the host server's AuditActor: who caused an audit event.
package org.graylog2.audit;

import org.graylog2.plugin.system.NodeId;

public final class AuditActor {
    private final String urn;

    private AuditActor(String urn) {
        this.urn = urn;
    }

    public static AuditActor system(NodeId nodeId) {
        return new AuditActor("urn:host:node:" + nodeId);
    }

    public static AuditActor user(String username) {
        return new AuditActor("urn:host:user:" + username);
    }

    @Override
    public String toString() {
        return urn;
    }
}
