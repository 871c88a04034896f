/*
 * Holds the claims of an Okta userinfo response as an immutable value deserialised through its
 * builder. Jackson calls Builder.create(), passes each claim present in the JSON to the setter
 * with the same property name, then calls build(). Four claims are required and the rest are
 * Optional, so a response lacking an optional claim still yields a value whose accessor returns an
 * empty Optional.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The claims that Okta's userinfo endpoint returns for a user.
 */
@AutoValue
@JsonDeserialize(builder = OktaUserinfo.Builder.class)
public abstract class OktaUserinfo {
    /**
     * Required, like name, preferred_username and email: build() throws IllegalStateException when
     * any of the four was never set.
     */
    @JsonProperty("sub")
    public abstract String sub();

    @JsonProperty("name")
    public abstract String name();

    /**
     * Optional claims are set from nullable strings; a null or absent value becomes
     * Optional.empty().
     */
    @JsonProperty("family_name")
    public abstract Optional<String> familyName();

    @JsonProperty("given_name")
    public abstract Optional<String> givenName();

    @JsonProperty("middle_name")
    public abstract Optional<String> middleName();

    @JsonProperty("nickname")
    public abstract Optional<String> nickname();

    @JsonProperty("preferred_username")
    public abstract String preferredUsername();

    @JsonProperty("profile")
    public abstract Optional<String> profile();

    @JsonProperty("picture")
    public abstract Optional<String> picture();

    @JsonProperty("website")
    public abstract Optional<String> website();

    @JsonProperty("gender")
    public abstract Optional<String> gender();

    @JsonProperty("birthdate")
    public abstract Optional<String> birthdate();

    @JsonProperty("zoneinfo")
    public abstract Optional<String> zoneinfo();

    @JsonProperty("locale")
    public abstract Optional<String> locale();

    @JsonProperty("updated_at")
    public abstract Optional<String> updatedAt();

    @JsonProperty("email")
    public abstract String email();

    /**
     * Boolean rather than String, so a JSON true or false maps straight across; absent gives an
     * empty Optional.
     */
    @JsonProperty("email_verified")
    public abstract Optional<Boolean> emailVerified();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // No defaults are preset, unlike the settings builder, so every required claim must
            // come from the response.
            return new AutoValue_OktaUserinfo.Builder();
        }

        @JsonProperty("sub")
        public abstract Builder sub(String sub);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("family_name")
        public abstract Builder familyName(@Nullable String familyName);

        @JsonProperty("given_name")
        public abstract Builder givenName(@Nullable String givenName);

        @JsonProperty("middle_name")
        public abstract Builder middleName(@Nullable String middleName);

        @JsonProperty("nickname")
        public abstract Builder nickname(@Nullable String nickname);

        @JsonProperty("preferred_username")
        public abstract Builder preferredUsername(String preferredUsername);

        @JsonProperty("profile")
        public abstract Builder profile(@Nullable String profile);

        @JsonProperty("picture")
        public abstract Builder picture(@Nullable String picture);

        @JsonProperty("website")
        public abstract Builder website(@Nullable String website);

        @JsonProperty("gender")
        public abstract Builder gender(@Nullable String gender);

        @JsonProperty("birthdate")
        public abstract Builder birthdate(@Nullable String birthdate);

        @JsonProperty("zoneinfo")
        public abstract Builder zoneinfo(@Nullable String zoneinfo);

        @JsonProperty("locale")
        public abstract Builder locale(@Nullable String locale);

        @JsonProperty("updated_at")
        public abstract Builder updatedAt(@Nullable String updatedAt);

        @JsonProperty("email")
        public abstract Builder email(String email);

        @JsonProperty("email_verified")
        public abstract Builder emailVerified(@Nullable Boolean emailVerified);

        public abstract OktaUserinfo build();
    }
}
