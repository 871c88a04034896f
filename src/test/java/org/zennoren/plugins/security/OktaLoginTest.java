/*
 * Runs the Okta login path end to end against a local OktaStandIn server that holds alice and bob.
 * start() creates that server, starts a Host and saves an Okta auth service backend pointing at
 * it. authorizationCode() gets a code from the server's authorize endpoint the way a browser
 * would, and login() makes the Okta backend active and hands a JSON body to Logins. All state
 * lives in static fields filled by start(), and OktaTeamSyncTest reuses them. The helpers work
 * only after start() has run, because oktaConfig reads both okta and injector.
 */
package org.zennoren.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.okta.jwt.JwtVerificationException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import okta.standin.OktaStandIn;

import org.graylog2.bootstrap.Host;
import org.graylog2.security.Logins;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.ActorAwareUsernamePasswordToken;
import org.graylog2.shared.security.TypedBearerToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.OktaIdTokenVerifier;
import org.zennoren.plugins.security.authservice.rest.OktaConfigResource;
import org.zennoren.plugins.security.authservice.rest.OktaConfigResponse;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

class OktaLoginTest {
    /**
     * Set as callbackUrl in the backend config and sent as redirect_uri by authorizationCode();
     * configResourceAnswersOnlyWhileOktaIsActive expects the config resource to return exactly
     * this value.
     */
    static final String CALLBACK = "https://logs.example.org/authorization-code/callback";
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Shared with OktaTeamSyncTest, which calls start() and stop() itself and reads these fields
     * afterwards.
     */
    static OktaStandIn okta;
    static Host host;
    static Injector injector;
    static AuthServiceBackendDTO oktaBackend;

    @BeforeAll
    static void start() throws Exception {
        // The client id "web-client" and secret "client-secret" must match oktaConfig and the raw
        // token form in usedUnknownOrForeignCodesLogInNobody; OktaTeamSyncTest relies on
        // "api-token" for its management API calls.
        okta = new OktaStandIn("web-client", "client-secret", "api-token");
        okta.addUser("00u-alice", "alice", "alice@example.org", "Alice Adams");
        okta.addUser("00u-bob", "bob", "bob@example.org", "Bob Brown");
        // okta is created first, so the default SSLContext and trust store its constructor
        // installs are already in place when the host starts.
        host = Host.start(Map.of("forwarder_grpc_port", "0"));
        injector = host.injector();
        // The DTO returned by save is kept rather than the one passed in with a null id, because
        // later calls need its id().
        oktaBackend = injector.getInstance(DBAuthServiceBackendService.class).save(AuthServiceBackendDTO.create(null, "Okta", oktaConfig("web-client")));
    }

    @AfterAll
    static void stop() {
        host.close();
        okta.close();
    }

    /**
     * The secret is encrypted with the host's EncryptedValueService, so this needs injector to be
     * set. Passing another client id builds the foreign-client verifier in
     * usedUnknownOrForeignCodesLogInNobody.
     */
    static OktaAuthServiceBackendConfig oktaConfig(String clientId) {
        return OktaAuthServiceBackendConfig.builder().oktaBaseUrl(okta.baseUrl()).clientId(clientId)
                .clientSecret(injector.getInstance(EncryptedValueService.class).encrypt("client-secret")).callbackUrl(CALLBACK).build();
    }

    /**
     * What a browser brings back from Okta's authorize step for the user.
     */
    static String authorizationCode(String username) throws Exception {
        // HttpClient.newHttpClient() does not follow redirects by default, so the response is the
        // server's 302 itself. login_hint selects the user by login, and an unknown login gets a
        // 400 with no Location, which makes orElseThrow throw.
        final HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(okta.baseUrl()
                + "/oauth2/default/v1/authorize?client_id=web-client&response_type=code&login_hint=" + username
                + "&redirect_uri=" + URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.discarding());
        // For example, a Location of CALLBACK + "?code=abc" splits at "code=" into the callback
        // URL and "abc", so index 1 is the code.
        return response.headers().firstValue("Location").orElseThrow().split("code=")[1];
    }

    /**
     * The Okta backend is made active on every call because
     * configResourceAnswersOnlyWhileOktaIsActive switches it to LDAP and then to null, and test
     * order is not fixed. An empty result means the login was refused.
     */
    static Optional<JsonNode> login(String body) throws Exception {
        injector.getInstance(GlobalAuthServiceConfig.class).setActiveBackend(oktaBackend);
        return injector.getInstance(Logins.class).login(JSON.readTree(body));
    }

    @Test
    void loginBodyBecomesTheMatchingToken() throws Exception {
        final ActorAwareAuthenticationTokenFactory tokens = injector.getInstance(ActorAwareAuthenticationTokenFactory.class);
        // A body with authorization_code becomes a TypedBearerToken of type "authorization-code",
        // a username/password body becomes an ActorAwareUsernamePasswordToken, and a body with
        // neither must throw IllegalArgumentException.
        final TypedBearerToken bearer = (TypedBearerToken) tokens.forRequestBody(JSON.readTree("{\"authorization_code\":\"abc\"}"));
        assertEquals("authorization-code", bearer.getType());
        assertEquals("abc", bearer.getToken());
        assertInstanceOf(ActorAwareUsernamePasswordToken.class, tokens.forRequestBody(JSON.readTree("{\"username\":\"u\",\"password\":\"p\"}")));
        assertThrows(IllegalArgumentException.class, () -> tokens.forRequestBody(JSON.readTree("{}")));
    }

    @Test
    void oktaLoginProvisionsTheUserAndTheSessionCarriesTheIdToken() throws Exception {
        // The session JSON must carry the username, the ID token and a non-empty session_id.
        final JsonNode session = login("{\"authorization_code\":\"" + authorizationCode("alice") + "\"}").orElseThrow();
        assertEquals("alice", session.path("username").asText());
        // A signed JWT has three dot-separated parts (header.payload.signature), so "h.p.s" splits
        // into 3.
        assertEquals(3, session.path("id_token").asText().split("\\.").length);
        assertFalse(session.path("session_id").asText().isEmpty());
        final UserDetails alice = injector.getInstance(ProvisionerService.class).getUser("alice").orElseThrow();
        // The stored uid is the base64 of the Okta user id "00u-alice" (the token's sub), not of
        // the login name.
        assertEquals(Base64.getEncoder().encodeToString("00u-alice".getBytes(StandardCharsets.UTF_8)), alice.base64AuthServiceUid());
        assertEquals("alice@example.org", alice.email());
        assertEquals("Alice Adams", alice.fullName());

        assertEquals("bob", login("{\"authorization_code\":\"" + authorizationCode("bob") + "\"}").orElseThrow().path("username").asText());
        // While Okta is the active backend, a username/password login is refused even for a user
        // who exists.
        assertTrue(login("{\"username\":\"bob\",\"password\":\"secret\"}").isEmpty());
    }

    @Test
    void usedUnknownOrForeignCodesLogInNobody() throws Exception {
        final String code = authorizationCode("alice");
        assertTrue(login("{\"authorization_code\":\"" + code + "\"}").isPresent());
        // The server removes a code when it is exchanged, so the same code fails the second time.
        assertTrue(login("{\"authorization_code\":\"" + code + "\"}").isEmpty());
        assertTrue(login("{\"authorization_code\":\"no-such-code\"}").isEmpty());

        // CALLBACK is put in unencoded; it has no '&', '%' or '+', so the server's form parser
        // reads it back unchanged.
        final String form = "grant_type=authorization_code&redirect_uri=" + CALLBACK + "&client_id=web-client&client_secret=client-secret&code="
                + authorizationCode("bob");
        // Calls the token endpoint directly, bypassing the host, to get a raw ID token whose aud
        // claim is "web-client".
        final String idToken = JSON.readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(okta.baseUrl() + "/oauth2/default/v1/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).path("id_token").asText();
        // Passing here means only that no exception is thrown.
        new OktaIdTokenVerifier(oktaConfig("web-client")).decode(idToken, null);
        // The token's aud is "web-client", so a verifier built for "another-client" must reject
        // it.
        assertThrows(JwtVerificationException.class, () -> new OktaIdTokenVerifier(oktaConfig("another-client")).decode(idToken, null));
    }

    @Test
    void configResourceAnswersOnlyWhileOktaIsActive() throws Exception {
        final GlobalAuthServiceConfig authServiceConfig = injector.getInstance(GlobalAuthServiceConfig.class);
        authServiceConfig.setActiveBackend(oktaBackend);
        final OktaConfigResponse response = injector.getInstance(OktaConfigResource.class).getConfig();
        assertEquals(URI.create(okta.baseUrl() + "/oauth2/default"), response.oktaBaseUrl());
        assertEquals(URI.create(CALLBACK), response.oktaCallbackUrl());
        assertEquals("web-client", response.oauthClientId());

        // This LDAP backend is never saved; it is only set active to check that the resource then
        // returns null.
        authServiceConfig.setActiveBackend(AuthServiceBackendDTO.create("ldap-1", "LDAP", LDAPAuthServiceBackendConfig.create(
                "ldap", "127.0.0.1", 389, "cn=admin", EncryptedValue.createUnset(), "ou=users", "entryUUID")));
        assertNull(injector.getInstance(OktaConfigResource.class).getConfig());
        authServiceConfig.setActiveBackend(null);
        assertNull(injector.getInstance(OktaConfigResource.class).getConfig());
    }
}
