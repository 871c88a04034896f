/*
 * Abstract value type for the Okta login settings, with JSON names bound to both its accessors and
 * its builder setters. Instances come from builder() or create().
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.net.URI;

@AutoValue
public
abstract class OktaConfigResponse {
    public static final String OKTA_BASE_URL = "okta_base_url";
    /**
     * Unlike the other two name constants, this one is private, so outside code cannot refer to
     * the callback field name through this class.
     */
    private static final String OKTA_CALLBACK_URL = "callback_url";
    public static final String OAUTH_CLIENT_ID = "oauth_client_id";

    @JsonProperty(OKTA_BASE_URL)
    public abstract URI oktaBaseUrl();

    @JsonProperty(OKTA_CALLBACK_URL)
    public abstract URI oktaCallbackUrl();

    @JsonProperty(OAUTH_CLIENT_ID)
    public abstract String oauthClientId();

    /**
     * Delegates to the builder, so a null argument fails in the matching setter with a
     * NullPointerException.
     */
    public static OktaConfigResponse create(URI oktaBaseUrl, URI oktaCallbackUrl, String oauthClientId) {
        return builder().oktaBaseUrl(oktaBaseUrl)
                .oktaCallbackUrl(oktaCallbackUrl)
                .oauthClientId(oauthClientId)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_OktaConfigResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(OKTA_BASE_URL)
        public abstract Builder oktaBaseUrl(URI oktaBaseUrl);

        @JsonProperty(OKTA_CALLBACK_URL)
        public abstract Builder oktaCallbackUrl(URI oktaCallbackUrl);

        @JsonProperty(OAUTH_CLIENT_ID)
        public abstract Builder oauthClientId(String oauthClientId);

        public abstract OktaConfigResponse build();
    }
}
