/*
 * Serialises the reply to an Okta login as JSON: session expiry, session id, username and the
 * optional ID token.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * The session response of an Okta login: the default one plus the ID token.
 */
@AutoValue
public abstract class OktaSessionResponse {
    @JsonProperty("valid_until")
    public abstract Date validUntil();

    @JsonProperty("session_id")
    public abstract String sessionId();

    @JsonProperty("username")
    public abstract String username();

    /**
     * The only nullable property; create() accepts null here, whereas AutoValue's constructor
     * throws NullPointerException for the other three.
     */
    @Nullable
    @JsonProperty("id_token")
    public abstract String idToken();

    public static OktaSessionResponse create(Date validUntil, String sessionId, String username, @Nullable String idToken) {
        return new AutoValue_OktaSessionResponse(validUntil, sessionId, username, idToken);
    }
}
