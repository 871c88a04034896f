/*
 * One group row of a team sync backend test, serialized with four JSON properties; user_count
 * stays null when the backend has no count, as the LDAP backend always passes.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * A group that a team sync backend test found.
 */
@AutoValue
public abstract class TeamSyncBackendTestGroupResult {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("description")
    public abstract String description();

    @Nullable
    @JsonProperty("user_count")
    public abstract Long userCount();

    public static TeamSyncBackendTestGroupResult create(String id, String name, String description, @Nullable Long userCount) {
        return new AutoValue_TeamSyncBackendTestGroupResult(id, name, description, userCount);
    }
}
