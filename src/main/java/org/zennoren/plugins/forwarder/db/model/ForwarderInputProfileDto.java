/*
 * Immutable input profile holding only an id and a title, generated by AutoValue and read by
 * Jackson through its Builder; inputs refer to a profile through their input profile id.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A named set of inputs that forwarders can be given.
 */
@JsonDeserialize(builder = ForwarderInputProfileDto.Builder.class)
@AutoValue
public abstract class ForwarderInputProfileDto {
    /**
     * MongoDB _id as a hex string, null before the profile is saved.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // No defaults are set, so build throws unless a title was given.
            return new AutoValue_ForwarderInputProfileDto.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("title")
        public abstract Builder title(String title);

        public abstract ForwarderInputProfileDto build();
    }
}
