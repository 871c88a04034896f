/*
 * Wraps the Okta JWT library's ID token verifier. The verifier is built once, in the constructor,
 * from the plugin's backend config, and every decode call is handed straight to it.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.okta.jwt.IdTokenVerifier;
import com.okta.jwt.Jwt;
import com.okta.jwt.JwtVerificationException;
import com.okta.jwt.JwtVerifiers;

public class OktaIdTokenVerifier implements IdTokenVerifier {

    private IdTokenVerifier jwtVerifier;
    private OktaAuthServiceBackendConfig config;

    public OktaIdTokenVerifier(OktaAuthServiceBackendConfig config) {
        this.config = config;
        // Build the verifier with this class's class loader as the thread context class loader,
        // restoring the original one afterwards.

        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            jwtVerifier = createJwtVerifier();
        } finally {
            // This runs in finally, so the caller's context class loader comes back even when
            // building the verifier throws.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }



    @Override
    public Jwt decode(String idToken, String nonce) throws JwtVerificationException {
        // The token and nonce are passed through unchanged, and a failed check surfaces as a
        // JwtVerificationException.
        return jwtVerifier.decode(idToken, nonce);
    }

    private IdTokenVerifier createJwtVerifier() {
        return JwtVerifiers.idTokenVerifierBuilder()
                .setIssuer(oktaUrl())
                .setClientId(config.clientId())
                .setConnectionTimeout(config.tokenVerifierConnectTimeout())
                .build();
    }

    private String oktaUrl() {
        // The issuer is the configured base URL followed by the default authorization server path.
        return config.oktaBaseUrl() + "/oauth2/default";
    }
}
