/*
 * Immutable record of one forwarder input: its type, free-form configuration and the input profile
 * it belongs to, mapped to and from JSON and MongoDB by Jackson and MongoJack. AutoValue generates
 * the implementation; Jackson builds instances through the nested Builder, whose create method
 * seeds version 1, and toBuilder gives a copy for changes. The string constants name the stored
 * fields so annotations and queries use the same keys.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An input that the forwarders of one input profile run.
 */
@JsonAutoDetect
@JsonDeserialize(builder = ForwarderInputDto.Builder.class)
@AutoValue
public abstract class ForwarderInputDto {
    /**
     * Shared by the annotations below and by queries on this collection; renaming one changes the
     * stored key.
     */
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String CONFIGURATION = "configuration";
    public static final String INPUT_PROFILE_ID = "input_profile_id";
    public static final String CREATED_AT = "created_at";
    public static final String VERSION = "version";

    /**
     * Stored as the MongoDB _id in ObjectId form and exposed as its hex string; null until the
     * record is first saved.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(TYPE)
    public abstract String type();

    /**
     * Settings for the input type; values keep whatever JSON types were sent.
     */
    @JsonProperty(CONFIGURATION)
    public abstract Map<String, Object> configuration();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract String inputProfileId();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    /**
     * A primitive int, so a document without this field still gets the builder's 1 when read
     * through create.
     */
    @JsonProperty(VERSION)
    public abstract int version();

    /**
     * A new input starts at version 1.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies all fields into a builder, e.g. to change title and configuration while keeping id,
     * creation time and version.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Seeding here means both builder() and JSON reading start at version 1; a version
            // present in the input overrides it.
            return new AutoValue_ForwarderInputDto.Builder().version(1);
        }

        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(TYPE)
        public abstract Builder type(String type);

        @JsonProperty(CONFIGURATION)
        public abstract Builder configuration(Map<String, Object> configuration);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract Builder inputProfileId(String inputProfileId);

        @JsonProperty(CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(VERSION)
        public abstract Builder version(int version);

        /**
         * Throws IllegalStateException when title, type, configuration, input profile id or
         * creation time was never set; only id may stay null.
         */
        public abstract ForwarderInputDto build();
    }
}
