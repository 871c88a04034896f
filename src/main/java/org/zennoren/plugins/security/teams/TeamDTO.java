/*
 * Describes a team as an immutable value that MongoJack stores in the teams collection and Jackson
 * reads back through the builder. New teams start from builder() with an empty member set; changes
 * go through toBuilder(), which keeps the id so a save replaces the stored document. The field
 * name constants are shared by TeamsService queries and DBCollectionService indexes, so renaming
 * one changes both.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team made from a remote group of an auth service backend, with the usernames of its members.
 */
@AutoValue
@JsonDeserialize(builder = TeamDTO.Builder.class)
public abstract class TeamDTO {
    public static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";
    public static final String FIELD_REMOTE_GROUP_ID = "remote_group_id";
    public static final String FIELD_USERS = "users";

    /**
     * Null until the team is first saved; MongoJack maps it to the document's _id, stored as an
     * ObjectId and exposed as its hex string.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("description")
    public abstract String description();

    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
    public abstract String authServiceBackendId();

    @JsonProperty(FIELD_REMOTE_GROUP_ID)
    public abstract String remoteGroupId();

    /**
     * Holds usernames; setMemberships and removeUserFromAllTeams match members by the username
     * string.
     */
    @JsonProperty(FIELD_USERS)
    public abstract Set<String> users();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The empty default lets a team be built, or read from a document without users,
            // before anyone joins.
            return new AutoValue_TeamDTO.Builder().users(Set.of());
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
        public abstract Builder authServiceBackendId(String authServiceBackendId);

        @JsonProperty(FIELD_REMOTE_GROUP_ID)
        public abstract Builder remoteGroupId(String remoteGroupId);

        @JsonProperty(FIELD_USERS)
        public abstract Builder users(Set<String> users);

        public abstract TeamDTO build();
    }
}
