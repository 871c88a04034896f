/*
 * Describes one backend's team sync settings as an immutable value, stored by MongoJack and read
 * through the builder. The polymorphic config carries its own type, which factories and
 * TeamSyncResource use to pick the team sync implementation.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The team sync settings of an auth service backend.
 */
@AutoValue
@JsonDeserialize(builder = TeamSyncBackendDTO.Builder.class)
public abstract class TeamSyncBackendDTO {
    public static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    /**
     * Indexed uniquely, and the key every lookup and delete uses.
     */
    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
    public abstract String authServiceBackendId();

    @JsonProperty("config")
    public abstract TeamSyncBackendConfig config();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // No defaults: the backend id and config must both be set, or build() throws.
            return new AutoValue_TeamSyncBackendDTO.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
        public abstract Builder authServiceBackendId(String authServiceBackendId);

        @JsonProperty("config")
        public abstract Builder config(TeamSyncBackendConfig config);

        public abstract TeamSyncBackendDTO build();
    }
}
