/*
 * One document read from an index, with the JSON names _id, _index and _source; it parses the
 * stored timestamp and converts the document into a Message.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.HashMap;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A document of an index: its id, its index and its source fields.
 */
@AutoValue
public abstract class IndexDocument {
    /**
     * How the search engine stores message timestamps, in UTC.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    @JsonProperty("_id")
    public abstract String id();

    @JsonProperty("_index")
    public abstract String index();

    @JsonProperty("_source")
    public abstract Map<String, Object> source();

    @JsonCreator
    public static IndexDocument create(@JsonProperty("_id") String id,
                                       @JsonProperty("_index") String index,
                                       @JsonProperty("_source") Map<String, Object> source) {
        return new AutoValue_IndexDocument(id, index, source);
    }

    public DateTime getTimestamp() {
        // A missing timestamp becomes the text "null", and any other layout fails to parse; both
        // throw IllegalArgumentException.
        return TIMESTAMP_FORMAT.parseDateTime(String.valueOf(source().get(Message.FIELD_TIMESTAMP))).withZone(DateTimeZone.UTC);
    }

    public Message toMessage() {
        // The source map is copied so the document keeps its own fields; the document id then
        // overrides any id already present in the source.
        final Map<String, Object> fields = new HashMap<>(source());
        fields.put(Message.FIELD_ID, id());
        return new Message(fields);
    }
}
