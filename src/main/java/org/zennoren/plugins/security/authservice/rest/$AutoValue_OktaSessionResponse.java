/*
 * Immutable value describing a login session for JSON output: expiry time, session id, username
 * and an optional id token. The constructor lets only the id token be null, so the accessors,
 * equals and hashCode can use the other three fields without null checks. Each accessor carries
 * the snake_case name under which Jackson writes it. AutoValue_OktaSessionResponse extends this
 * class and adds bean getters that are kept out of the JSON.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.annotation.Nullable;

// <fold desc="generated">
@SuppressWarnings({"unused", "ImplicitSubclassInspection"})
abstract class $AutoValue_OktaSessionResponse extends OktaSessionResponse {

    private final Date validUntil;
    private final String sessionId;
    private final String username;
    private final String idToken;

    // Checks run in field order, so when several arguments are null the exception names the first:
    // a null sessionId together with a null username gives "Null sessionId".
    $AutoValue_OktaSessionResponse(Date validUntil,
                                          String sessionId,
                                          String username,
                                          @Nullable String idToken) {
        if (validUntil == null) {
            throw new NullPointerException("Null validUntil");
        }
        this.validUntil = validUntil;
        if (sessionId == null) {
            throw new NullPointerException("Null sessionId");
        }
        this.sessionId = sessionId;
        if (username == null) {
            throw new NullPointerException("Null username");
        }
        this.username = username;
        this.idToken = idToken;
    }

    @Override
    @JsonProperty("valid_until")
    public Date validUntil() {
        return validUntil;
    }

    @Override
    @JsonProperty("session_id")
    public String sessionId() {
        return sessionId;
    }

    @Override
    @JsonProperty("username")
    public String username() {
        return username;
    }

    @Nullable
    @Override
    @JsonProperty("id_token")
    public String idToken() {
        return idToken;
    }

    @Override
    public String toString() {
        return "OktaSessionResponse{"
                + "validUntil=" + validUntil + ", "
                + "sessionId=" + sessionId + ", "
                + "username=" + username + ", "
                + "idToken=" + idToken
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any OktaSessionResponse, read through its accessors, so an instance of another
        // subclass holding the same four values is equal; a null idToken equals only another null.
        if (o instanceof OktaSessionResponse) {
            OktaSessionResponse that = (OktaSessionResponse) o;
            return this.validUntil.equals(that.validUntil())
                    && this.sessionId.equals(that.sessionId())
                    && this.username.equals(that.username())
                    && (this.idToken == null ? that.idToken() == null : this.idToken.equals(that.idToken()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds each field in the same order as equals: multiply by 1000003, then XOR the field's
        // hash, with a null idToken adding 0. Equal objects therefore hash alike, and reordering
        // the fields would change every hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= validUntil.hashCode();
        h$ *= 1000003;
        h$ ^= sessionId.hashCode();
        h$ *= 1000003;
        h$ ^= username.hashCode();
        h$ *= 1000003;
        h$ ^= (idToken == null) ? 0 : idToken.hashCode();
        return h$;
    }

}
// </fold>
