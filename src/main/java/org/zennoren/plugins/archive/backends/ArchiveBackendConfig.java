/*
 * Immutable record of one configured archive backend as stored in MongoDB and exchanged as JSON;
 * Jackson builds it through the AutoValue builder, and the settings object carries the backend
 * type.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A configured archive backend.
 */
@AutoValue
@JsonDeserialize(builder = ArchiveBackendConfig.Builder.class)
public abstract class ArchiveBackendConfig {
    /**
     * Null until the config is first saved; mongojack keeps it as an ObjectId in the database
     * while the property stays a string.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("settings")
    public abstract ArchiveBackendSettingsDTO settings();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Defaulting description to an empty string lets JSON without that key still build,
            // since AutoValue requires every non-nullable property to be set.
            return new AutoValue_ArchiveBackendConfig.Builder().description("");
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("title")
        public abstract Builder title(String title);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty("settings")
        public abstract Builder settings(ArchiveBackendSettingsDTO settings);

        public abstract ArchiveBackendConfig build();
    }
}
