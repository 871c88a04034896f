// Stand-in for the host server's NodeId: the id of this server node.
package org.graylog2.plugin.system;

public final class NodeId {
    private final String nodeId;

    public NodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String toString() {
        return nodeId;
    }
}
