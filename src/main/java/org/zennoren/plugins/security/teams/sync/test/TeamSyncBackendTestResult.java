/*
 * The outcome of a team sync backend test as returned to the client. The two factories fix the
 * success flag and fill the side they don't use with an empty immutable collection, so a success
 * never carries errors and a failure never carries a result map.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

/**
 * Whether a team sync backend could reach its directory, and what it found there.
 */
@AutoValue
public abstract class TeamSyncBackendTestResult {
    @JsonProperty("success")
    public abstract boolean isSuccess();

    @JsonProperty("message")
    public abstract String message();

    @JsonProperty("result")
    public abstract Map<String, Object> result();

    @JsonProperty("errors")
    public abstract List<String> errors();

    public static TeamSyncBackendTestResult createSuccess(String message, Map<String, Object> result) {
        return new AutoValue_TeamSyncBackendTestResult(true, message, result, List.of());
    }

    public static TeamSyncBackendTestResult createFailure(String message, List<String> errors) {
        return new AutoValue_TeamSyncBackendTestResult(false, message, Map.of(), errors);
    }
}
