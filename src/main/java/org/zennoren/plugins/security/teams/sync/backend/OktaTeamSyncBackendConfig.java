/*
 * Holds an Okta team sync backend's API token, still encrypted, as an immutable AutoValue that
 * Jackson builds through its Builder. Builder.create is Jackson's entry point and presets the type
 * to TYPE_NAME, so input without a type still yields "okta", while an explicit "type" property
 * replaces it.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;

/**
 * Okta team sync settings: the API token for Okta's management API.
 */
@AutoValue
@JsonDeserialize(builder = OktaTeamSyncBackendConfig.Builder.class)
public abstract class OktaTeamSyncBackendConfig extends TeamSyncBackendConfig {
    public static final String TYPE_NAME = "okta";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("okta_api_token")
    public abstract EncryptedValue oktaApiToken();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // build() throws IllegalStateException for any property left unset, so setting the
            // type here means only the token has to come from input.
            return new AutoValue_OktaTeamSyncBackendConfig.Builder().type(TYPE_NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("okta_api_token")
        public abstract Builder oktaApiToken(EncryptedValue oktaApiToken);

        public abstract OktaTeamSyncBackendConfig build();
    }
}
