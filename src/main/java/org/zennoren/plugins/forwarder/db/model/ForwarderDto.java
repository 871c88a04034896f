/*
 * Declares the forwarder record as an immutable value type, whose concrete class is the
 * package-private AutoValue_ForwarderDto. Jackson reads it by calling Builder.create(), then each
 * @JsonProperty setter, then build(). The string constants name the JSON properties on both the
 * accessors and the builder setters, so both sides must keep the same names. The class-level
 * HttpView covers every property except metrics, which is limited to DBView.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@JsonDeserialize(builder = ForwarderDto.Builder.class)
@JsonView(ForwarderView.HttpView.class)
@AutoValue
public abstract class ForwarderDto {

    /**
     * These names are used for JSON and for the stored documents. Several use snake_case; for
     * example, nodeId() is written as "node_id".
     */
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String NODE_ID = "node_id";
    public static final String HOSTNAME = "hostname";
    public static final String INPUT_PROFILE_ID = "input_profile_id";
    public static final String CREATED_AT = "created_at";
    public static final String LAST_SEEN_AT = "last_seen_at";
    public static final String METRICS = "metrics";

    /**
     * Nullable because a record is built before it is first saved. MongoJack keeps it as an
     * ObjectId and exposes it as a string.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(DESCRIPTION)
    public abstract Optional<String> description();

    @JsonProperty(NODE_ID)
    public abstract String nodeId();

    @JsonProperty(HOSTNAME)
    public abstract Optional<String> hostname();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract Optional<String> inputProfileId();

    @JsonProperty(LAST_SEEN_AT)
    public abstract DateTime lastSeenAt();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    /**
     * Limited to DBView, so a serializer using HttpView leaves the metrics out.
     */
    @JsonProperty(METRICS)
    @JsonView(ForwarderView.DBView.class)
    public abstract Set<MetricDto> metrics();

    /**
     * Goes through create(), so metrics starts as an empty set. That makes metrics effectively
     * optional for callers, even though build() requires it.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonView(ForwarderView.HttpView.class)
    public abstract static class Builder {

        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwarderDto.Builder()
                    .metrics(Collections.emptySet());
        }

        /**
         * Carries the same MongoJack annotations as id(), so a stored document id maps back into
         * the builder when reading.
         */
        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(DESCRIPTION)
        public abstract Builder description(Optional<String> description);

        @JsonProperty(NODE_ID)
        public abstract Builder nodeId(String nodeId);

        @JsonProperty(HOSTNAME)
        public abstract Builder hostname(Optional<String> hostname);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract Builder inputProfileId(Optional<String> inputProfileId);

        @JsonProperty(LAST_SEEN_AT)
        public abstract Builder lastSeenAt(DateTime lastSeenAt);

        @JsonProperty(CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        /**
         * Under HttpView, Jackson skips this setter, and any incoming metrics are ignored in
         * favour of the empty default.
         */
        @JsonProperty(METRICS)
        @JsonView(ForwarderView.DBView.class)
        public abstract Builder metrics(Set<MetricDto> metrics);

        public abstract ForwarderDto build();
    }
}
