/*
 * Concrete immutable holder of the Okta base URL, callback URL and OAuth client id. Its
 * constructor is private, so instances come only through the nested Builder. The builder rejects
 * nulls in each setter and refuses to build until all three values are set, so every instance has
 * three non-null fields. That is why equals, hashCode and toString use the fields without null
 * checks. Accessors carry the snake_case names used when Jackson writes the value.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

// <fold desc="generated">
final class AutoValue_OktaConfigResponse extends OktaConfigResponse {

    private final URI oktaBaseUrl;
    private final URI oktaCallbackUrl;
    private final String oauthClientId;

    /**
     * Performs no validation itself; Builder.build is the only caller and has already ensured that
     * all three arguments are non-null.
     */
    private AutoValue_OktaConfigResponse(URI oktaBaseUrl,
                                         URI oktaCallbackUrl,
                                         String oauthClientId) {
        this.oktaBaseUrl = oktaBaseUrl;
        this.oktaCallbackUrl = oktaCallbackUrl;
        this.oauthClientId = oauthClientId;
    }

    @Override
    @JsonProperty("okta_base_url")
    public URI oktaBaseUrl() {
        return oktaBaseUrl;
    }

    @Override
    @JsonProperty("callback_url")
    public URI oktaCallbackUrl() {
        return oktaCallbackUrl;
    }

    @Override
    @JsonProperty("oauth_client_id")
    public String oauthClientId() {
        return oauthClientId;
    }

    @Override
    public String toString() {
        return "OktaConfigResponse{"
                + "oktaBaseUrl=" + oktaBaseUrl + ", "
                + "oktaCallbackUrl=" + oktaCallbackUrl + ", "
                + "oauthClientId=" + oauthClientId
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any OktaConfigResponse through its accessors, so a different subclass
        // with equal URIs and an equal client id counts as equal. URI equality decides the two URL
        // comparisons.
        if (o instanceof OktaConfigResponse) {
            OktaConfigResponse that = (OktaConfigResponse) o;
            return this.oktaBaseUrl.equals(that.oktaBaseUrl())
                    && this.oktaCallbackUrl.equals(that.oktaCallbackUrl())
                    && this.oauthClientId.equals(that.oauthClientId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same fold as the session value: start at 1, then for each field in equals order multiply
        // by 1000003 and XOR in its hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= oktaBaseUrl.hashCode();
        h$ *= 1000003;
        h$ ^= oktaCallbackUrl.hashCode();
        h$ *= 1000003;
        h$ ^= oauthClientId.hashCode();
        return h$;
    }

    /**
     * Mutable collector; calling a setter again replaces the earlier value, and each setter
     * returns this for chaining.
     */
    static final class Builder extends OktaConfigResponse.Builder {
        private URI oktaBaseUrl;
        private URI oktaCallbackUrl;
        private String oauthClientId;
        Builder() {
        }
        @Override
        public OktaConfigResponse.Builder oktaBaseUrl(URI oktaBaseUrl) {
            if (oktaBaseUrl == null) {
                throw new NullPointerException("Null oktaBaseUrl");
            }
            this.oktaBaseUrl = oktaBaseUrl;
            return this;
        }
        @Override
        public OktaConfigResponse.Builder oktaCallbackUrl(URI oktaCallbackUrl) {
            if (oktaCallbackUrl == null) {
                throw new NullPointerException("Null oktaCallbackUrl");
            }
            this.oktaCallbackUrl = oktaCallbackUrl;
            return this;
        }
        @Override
        public OktaConfigResponse.Builder oauthClientId(String oauthClientId) {
            if (oauthClientId == null) {
                throw new NullPointerException("Null oauthClientId");
            }
            this.oauthClientId = oauthClientId;
            return this;
        }
        @Override
        public OktaConfigResponse build() {
            // Collects the name of every unset property, each preceded by a space, before failing,
            // so one exception reports all gaps. With only oktaBaseUrl set, the message is
            // "Missing required properties: oktaCallbackUrl oauthClientId".
            String missing = "";
            if (oktaBaseUrl == null) {
                missing += " oktaBaseUrl";
            }
            if (oktaCallbackUrl == null) {
                missing += " oktaCallbackUrl";
            }
            if (oauthClientId == null) {
                missing += " oauthClientId";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_OktaConfigResponse(
                    oktaBaseUrl,
                    oktaCallbackUrl,
                    oauthClientId);
        }
    }

}
// </fold>
