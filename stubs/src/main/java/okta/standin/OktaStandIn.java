// Stand-in for Okta, the sign-in service: an HTTPS server on 127.0.0.1 with a self-signed certificate
// for localhost, holding the users and groups given to it. It serves the OAuth 2.0 / OpenID Connect
// endpoints that a login needs (authorize, token, keys, userinfo) and the parts of the management API
// that team sync reads. Starting it makes this JVM trust its certificate.
package okta.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class OktaStandIn implements AutoCloseable {
    private static final String PASSWORD = "okta-stand-in";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String clientId;
    private final String clientSecret;
    private final String apiToken;
    private final HttpsServer server;
    private final KeyPair signingKey;
    private final String keyId = UUID.randomUUID().toString();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> groups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /**
     * Starts the server for one OAuth client and one management API token.
     */
    public OktaStandIn(String clientId, String clientSecret, String apiToken) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.apiToken = apiToken;
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.signingKey = generator.generateKeyPair();
        this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, Map.of("errorSummary", String.valueOf(e)));
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void addUser(String id, String username, String email, String name) {
        users.put(id, Map.of("id", id, "status", "ACTIVE", "profile", Map.of("login", username, "email", email,
                "firstName", name.split(" ")[0], "lastName", name.substring(name.indexOf(' ') + 1)), "name", name));
    }

    public void addGroup(String id, String name, String description) {
        groups.put(id, Map.of("id", id, "type", "OKTA_GROUP", "profile", Map.of("name", name, "description", description)));
        members.putIfAbsent(id, ConcurrentHashMap.newKeySet());
    }

    public void addMember(String groupId, String userId) {
        members.get(groupId).add(userId);
    }

    public void removeMember(String groupId, String userId) {
        members.get(groupId).remove(userId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * A key pair and certificate for localhost made with the JDK's keytool; the JVM's default trust
     * (system properties and default SSLContext) is set to that certificate.
     */
    private SSLContext tlsContext() throws Exception {
        final File dir = java.nio.file.Files.createTempDirectory("okta-stand-in").toFile();
        dir.deleteOnExit();
        final File keyStoreFile = new File(dir, "server.p12");
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "okta", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the certificate");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("okta", keyStore.getCertificate("okta"));
        final File trustStoreFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        keyStoreFile.deleteOnExit();
        trustStoreFile.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        final SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(client);
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        return serverContext;
    }

    private void handle(HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/default/v1/authorize")) {
            authorize(exchange, query);
        } else if (path.equals("/oauth2/default/v1/token")) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.equals("/oauth2/default/v1/keys")) {
            final RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
            respond(exchange, 200, Map.of("keys", List.of(Map.of("kty", "RSA", "alg", "RS256", "kid", keyId, "use", "sig",
                    "e", base64Url(key.getPublicExponent()), "n", base64Url(key.getModulus())))));
        } else if (path.equals("/oauth2/default/v1/userinfo")) {
            final String userId = accessTokens.get(bearer(exchange, "Bearer "));
            if (userId == null) {
                respond(exchange, 401, Map.of("error", "invalid_token"));
                return;
            }
            final Map<String, Object> user = users.get(userId);
            final Map<?, ?> profile = (Map<?, ?>) user.get("profile");
            respond(exchange, 200, Map.of("sub", userId, "name", user.get("name"), "preferred_username", profile.get("login"),
                    "email", profile.get("email")));
        } else if (path.startsWith("/api/v1/")) {
            managementApi(exchange, path.substring("/api/v1/".length()).split("/"), query);
        } else {
            respond(exchange, 404, Map.of("errorSummary", "Not found: " + path));
        }
    }

    /**
     * Gives a code for a known user (login_hint) by redirecting to the redirect URI.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Gives a code to whichever user login_hint names, with no sign-in, and never checks
        // redirect_uri. Okta makes the user sign in and rejects redirect URIs not registered for
        // the client.
        final String userId = users.values().stream()
                .filter(user -> ((Map<?, ?>) user.get("profile")).get("login").equals(query.get("login_hint")))
                .map(user -> (String) user.get("id")).findFirst().orElse(null);
        if (userId == null || !clientId.equals(query.get("client_id"))) {
            respond(exchange, 400, Map.of("error", "access_denied"));
            return;
        }
        final String code = UUID.randomUUID().toString();
        codes.put(code, userId);
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * Exchanges a code, once, for an access token and a signed ID token; the client authenticates
     * with HTTP basic or with client_id and client_secret in the form.
     */
    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        final String basic = bearer(exchange, "Basic ");
        final String credentials = basic != null ? new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8)
                : form.get("client_id") + ":" + form.get("client_secret");
        if (!credentials.equals(clientId + ":" + clientSecret)) {
            respond(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        // Codes here never expire, and redirect_uri is not compared with the one given to
        // authorize. Okta's codes are short-lived and must be redeemed with the same redirect_uri.
        final String userId = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (userId == null || !"authorization_code".equals(form.get("grant_type"))) {
            respond(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        // The access token is an opaque UUID looked up in accessTokens, whereas Okta's default
        // authorization server issues JWT access tokens.
        final String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, userId);
        final long now = System.currentTimeMillis() / 1000;
        final Map<String, Object> claims = new LinkedHashMap<>(Map.of("iss", baseUrl() + "/oauth2/default", "aud", clientId,
                "sub", userId, "iat", now, "exp", now + 3600));
        respond(exchange, 200, Map.of("access_token", accessToken, "id_token", signedJwt(claims),
                "token_type", "Bearer", "expires_in", 3600));
    }

    private void managementApi(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
        if (!apiToken.equals(bearer(exchange, "SSWS "))) {
            respond(exchange, 401, Map.of("errorCode", "E0000011", "errorSummary", "Invalid token provided"));
        } else if (path[0].equals("groups") && path.length == 1) {
            // Returns every group in one response and ignores limit, after, q and search, with no
            // Link header. Okta pages group lists.
            respond(exchange, 200, groups.keySet().stream().map(id -> group(id, "stats".equals(query.get("expand")))).collect(Collectors.toList()));
        } else if (path[0].equals("users") && path.length >= 2 && users.containsKey(path[1])) {
            // Any path longer than users/{id}, not only users/{id}/groups, returns the user's
            // groups, where Okta answers 404 for an unknown sub-resource.
            respond(exchange, 200, path.length == 2 ? users.get(path[1]) : members.entrySet().stream()
                    .filter(group -> group.getValue().contains(path[1]))
                    .map(group -> group(group.getKey(), false)).collect(Collectors.toList()));
        } else {
            respond(exchange, 404, Map.of("errorCode", "E0000007", "errorSummary", "Not found: Resource not found: " + String.join("/", path)));
        }
    }

    private Map<String, Object> group(String id, boolean withStats) {
        final Map<String, Object> group = new HashMap<>(groups.get(id));
        if (withStats) {
            group.put("_embedded", Map.of("stats", Map.of("usersCount", members.get(id).size())));
        }
        return group;
    }

    private String signedJwt(Map<String, Object> claims) throws Exception {
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        final String content = encoder.encodeToString(JSON.writeValueAsBytes(Map.of("alg", "RS256", "kid", keyId)))
                + "." + encoder.encodeToString(JSON.writeValueAsBytes(claims));
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + encoder.encodeToString(signature.sign());
    }

    private static String base64Url(BigInteger value) {
        final byte[] bytes = value.toByteArray();
        final byte[] unsigned = bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(unsigned);
    }

    private static String bearer(HttpExchange exchange, String scheme) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith(scheme) ? header.substring(scheme.length()) : null;
    }

    private static Map<String, String> form(String encoded) {
        final Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        final byte[] json = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
    }
}
