// Stand-in for the host's Notification: a message to the server's users.
package org.graylog2.notifications;

import java.util.HashMap;
import java.util.Map;

public class Notification {
    public enum Type {
        GENERIC
    }

    /**
     * This stub defines only URGENT; the host's Notification.Severity also has NORMAL.
     */
    public enum Severity {
        URGENT
    }

    private String node;
    private Type type;
    private Severity severity;
    private final Map<String, Object> details = new HashMap<>();

    public Notification addNode(String node) {
        this.node = node;
        return this;
    }

    public Notification addType(Type type) {
        this.type = type;
        return this;
    }

    public Notification addSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Notification addDetail(String key, Object value) {
        details.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return severity + " " + type + " on " + node + ": " + details;
    }
}
