// Stand-in for the host's Message: a log message as a map of fields.
package org.graylog2.plugin;

import java.util.HashMap;
import java.util.Map;

public class Message {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TIMESTAMP = "timestamp";

    private final Map<String, Object> fields;

    public Message(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
    }

    public String getId() {
        return (String) fields.get(FIELD_ID);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * A message is complete when it has an id, a message, a source and a timestamp.
     */
    public boolean isComplete() {
        return fields.get(FIELD_ID) != null && fields.get(FIELD_MESSAGE) != null
                && fields.get(FIELD_SOURCE) != null && fields.get(FIELD_TIMESTAMP) != null;
    }
}
