/*
 * Describes the Okta login backend's settings as an immutable value that Jackson reads through its
 * builder and writes through the annotated accessors. Deserialisation starts at Builder.create(),
 * which presets the type and the token verifier timeout, then applies each JSON property to the
 * matching setter and calls build(). Code that assembles settings by hand goes through the same
 * builder via builder().
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;

import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.AuthServiceBackendConfig;

/**
 * The settings of the Okta login backend.
 */
@AutoValue
@JsonDeserialize(builder = OktaAuthServiceBackendConfig.Builder.class)
public abstract class OktaAuthServiceBackendConfig implements AuthServiceBackendConfig {
    /**
     * Type name that create() presets, so settings built without an explicit "type" carry it.
     */
    public static final String TYPE_NAME = "okta";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("okta_base_url")
    public abstract String oktaBaseUrl();

    @JsonProperty("client_id")
    public abstract String clientId();

    @JsonProperty("client_secret")
    public abstract EncryptedValue clientSecret();

    @JsonProperty("callback_url")
    public abstract String callbackUrl();

    /**
     * Defaults to one second when the JSON has no such property; see create().
     */
    @JsonProperty("token_verifier_connect_timeout")
    public abstract Duration tokenVerifierConnectTimeout();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The presets let JSON without "type" or a timeout still build; the other four
            // properties have no default, so AutoValue's build() throws IllegalStateException if
            // any of them is missing.
            return new AutoValue_OktaAuthServiceBackendConfig.Builder()
                    .type(TYPE_NAME)
                    .tokenVerifierConnectTimeout(Duration.ofSeconds(1));
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("okta_base_url")
        public abstract Builder oktaBaseUrl(String oktaBaseUrl);

        @JsonProperty("client_id")
        public abstract Builder clientId(String clientId);

        @JsonProperty("client_secret")
        public abstract Builder clientSecret(EncryptedValue clientSecret);

        @JsonProperty("callback_url")
        public abstract Builder callbackUrl(String callbackUrl);

        @JsonProperty("token_verifier_connect_timeout")
        public abstract Builder tokenVerifierConnectTimeout(Duration tokenVerifierConnectTimeout);

        public abstract OktaAuthServiceBackendConfig build();
    }
}
