/*
 * Final concrete session value that adds get-prefixed bean getters, each marked @JsonIgnore so
 * Jackson does not write them next to the snake_case properties declared on the accessors.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import javax.annotation.Nullable;

// <fold desc="generated">
final class AutoValue_OktaSessionResponse extends $AutoValue_OktaSessionResponse {

    /**
     * Passes its arguments straight up; the parent constructor does the null checks, so only
     * idToken may be null.
     */
    AutoValue_OktaSessionResponse(Date validUntil,
                                         String sessionId,
                                         String username,
                                         @Nullable String idToken) {
        super(validUntil,
                sessionId,
                username,
                idToken);
    }

    @JsonIgnore
    public final Date getValidUntil() {
        return validUntil();
    }

    @JsonIgnore
    public final String getSessionId() {
        return sessionId();
    }

    @JsonIgnore
    public final String getUsername() {
        return username();
    }

    @JsonIgnore
    @Nullable
    public final String getIdToken() {
        return idToken();
    }
}
// </fold>
