/*
 * Stored state of one input on one forwarder, identified by forwarder id and input id, with the
 * current IOState type and an optional requested one. Jackson reads it through the nested Builder,
 * and MongoJack keeps the id as an ObjectId. The field constants give queries the same keys as the
 * annotations.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.plugin.IOState;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The state of one input on one forwarder, and the state that was requested for it, if any.
 */
@JsonDeserialize(builder = ForwarderInputStateDto.Builder.class)
@AutoValue
public abstract class ForwarderInputStateDto {
    /**
     * Stored key names; queries on forwarder id, input id or state must use these to match the
     * annotated properties.
     */
    public static final String FORWARDER_ID = "forwarder_id";
    public static final String INPUT_ID = "input_id";
    public static final String STATE = "state";
    public static final String REQUESTED_STATE = "requested_state";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FORWARDER_ID)
    public abstract String forwarderId();

    @JsonProperty(INPUT_ID)
    public abstract String inputId();

    @JsonProperty(STATE)
    public abstract IOState.Type state();

    /**
     * Declared Optional, not nullable: AutoValue makes it Optional.empty() when the builder never
     * sets it, so it is the one non-id field that may be left out.
     */
    @JsonProperty(REQUESTED_STATE)
    public abstract Optional<IOState.Type> requestedState();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwarderInputStateDto.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FORWARDER_ID)
        public abstract Builder forwarderId(String forwarderId);

        @JsonProperty(INPUT_ID)
        public abstract Builder inputId(String inputId);

        @JsonProperty(STATE)
        public abstract Builder state(IOState.Type state);

        /**
         * Takes an Optional, so clearing a request means passing Optional.empty(), not null.
         */
        @JsonProperty(REQUESTED_STATE)
        public abstract Builder requestedState(Optional<IOState.Type> requestedState);

        /**
         * Throws if forwarder id, input id or state was not set; id may stay null and requested
         * state defaults to empty.
         */
        public abstract ForwarderInputStateDto build();
    }
}
