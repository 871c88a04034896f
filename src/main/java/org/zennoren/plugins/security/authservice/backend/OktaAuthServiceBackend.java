/*
 * Authentication backend that turns an authorization code into a provisioned user.
 * authenticateAndProvision calls exchangeCode, which posts the code with the client credentials to
 * the token endpoint; then it verifies the returned ID token, fetches userinfo with the access
 * token and hands the resulting user details to the ProvisionerService. Every HTTP exchange goes
 * through call, which adds the JSON Accept header and turns any status other than 200 into an
 * exception. Configuration and HTTP client are fixed per instance, created by the assisted-inject
 * Factory from one stored backend record.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.inject.Inject;

import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.TypedBearerToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;

/**
 * Logs users in with an Okta authorization code: the code is exchanged for tokens, the ID token
 * verified, the user read from Okta's userinfo endpoint and provisioned.
 */
public class OktaAuthServiceBackend implements AuthServiceBackend {
    private static final Logger LOG = LoggerFactory.getLogger(OktaAuthServiceBackend.class);

    private final AuthServiceBackendDTO backend;
    private final OktaAuthServiceBackendConfig config;
    private final EncryptedValueService encryptedValueService;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    /**
     * Assisted-inject factory: the backend record is supplied per call, and the other constructor
     * arguments come from injection.
     */
    public interface Factory extends AuthServiceBackend.Factory<OktaAuthServiceBackend> {
        @Override
        OktaAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public OktaAuthServiceBackend(@Assisted AuthServiceBackendDTO backend,
                                  EncryptedValueService encryptedValueService,
                                  ObjectMapper objectMapper) {
        this.backend = backend;
        // The cast requires the record to hold an Okta config; any other config type throws
        // ClassCastException here.
        this.config = (OktaAuthServiceBackendConfig) backend.config();
        this.encryptedValueService = encryptedValueService;
        this.objectMapper = objectMapper;
        // The configured connect timeout covers every Okta call made by this backend.
        this.httpClient = HttpClient.newBuilder().connectTimeout(config.tokenVerifierConnectTimeout()).build();
    }

    /**
     * Only an "authorization-code" bearer token is Okta's; a code that Okta refuses, an ID token
     * that does not verify or a failed userinfo call log in nobody.
     */
    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(ActorAwareAuthenticationToken token, ProvisionerService provisionerService) {
        // Any other token class, or a bearer token of another type, yields empty before any
        // network call.
        if (!(token instanceof TypedBearerToken) || !"authorization-code".equals(((TypedBearerToken) token).getType())) {
            return Optional.empty();
        }
        try {
            final OidcTokens tokens = exchangeCode(((TypedBearerToken) token).getToken());
            // Called for its exception only: the decoded result is discarded, and a failed
            // verification jumps to the catch before userinfo is fetched.
            new OktaIdTokenVerifier(config).decode(tokens.idToken(), null);
            final OktaUserinfo userinfo = objectMapper.treeToValue(call(HttpRequest.newBuilder(oauthUri("userinfo"))
                    .header("Authorization", "Bearer " + tokens.accessToken()).GET()), OktaUserinfo.class);
            final UserDetails userDetails = provisionerService.provision(UserDetails.builder()
                    .authServiceType(config.type())
                    .authServiceId(backend.id())
                    .base64AuthServiceUid(Base64.getEncoder().encodeToString(userinfo.sub().getBytes(StandardCharsets.UTF_8)))
                    .username(userinfo.preferredUsername())
                    .email(userinfo.email())
                    .fullName(userinfo.name())
                    .build());
            // The provisioned username and the raw ID token are returned together in the details
            // map.
            return Optional.of(AuthenticationDetails.create(userDetails,
                    ImmutableMap.of("username", userDetails.username(), "id-token", tokens.idToken())));
        } catch (Exception e) {
            // Every failure, from HTTP, JSON mapping, verification or provisioning, is logged with
            // only the exception's toString and turns into empty, so a login never throws from
            // here.
            LOG.warn("Okta login failed: {}", e.toString());
            return Optional.empty();
        }
    }

    private OidcTokens exchangeCode(String code) throws Exception {
        // The client secret is stored encrypted and decrypted just for this request; id and secret
        // are joined with a colon for HTTP Basic authentication.
        final String clientCredentials = config.clientId() + ":" + encryptedValueService.decrypt(config.clientSecret());
        // Both values are URL-encoded so characters such as & or = cannot break the form; under
        // OAuth the redirect_uri must match the one used to obtain the code.
        final String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&redirect_uri=" + URLEncoder.encode(config.callbackUrl(), StandardCharsets.UTF_8);
        final JsonNode response = call(HttpRequest.newBuilder(oauthUri("token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(clientCredentials.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
        // path() returns a missing node rather than null, so an absent token does not throw here;
        // the problem shows up in the later steps.
        return OidcTokens.create(response.path("access_token").asText(), response.path("id_token").asText());
    }

    private URI oauthUri(String endpoint) {
        // Every endpoint sits under /oauth2/default/v1/ on the configured base URL, e.g. "token"
        // or "userinfo" is appended as the last segment.
        return URI.create(config.oktaBaseUrl() + "/oauth2/default/v1/" + endpoint);
    }

    private JsonNode call(HttpRequest.Builder request) throws Exception {
        // Accept is added here for every request, so callers set only the method, URL and their
        // own headers.
        final HttpResponse<String> response = httpClient.send(request.header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        // Only exactly 200 counts as success; status and body go into the exception message, which
        // the catch in authenticateAndProvision logs.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Okta answered " + response.statusCode() + ": " + response.body());
        }
        return objectMapper.readTree(response.body());
    }

    /**
     * The tokens Okta's token endpoint gives for an authorization code.
     */
    @AutoValue
    abstract static class OidcTokens {
        abstract String accessToken();

        abstract String idToken();

        static OidcTokens create(String accessToken, String idToken) {
            return new AutoValue_OktaAuthServiceBackend_OidcTokens(accessToken, idToken);
        }
    }
}
