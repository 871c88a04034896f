package org.zennoren.plugins.security.authservice.backend;

import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

import javax.inject.Inject;

import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionerService;

/**
 * Logs users in with an Okta authorization code.
 */
public class OktaAuthServiceBackend implements AuthServiceBackend {
    private final AuthServiceBackendDTO backend;

    public interface Factory extends AuthServiceBackend.Factory<OktaAuthServiceBackend> {
        @Override
        OktaAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public OktaAuthServiceBackend(@Assisted AuthServiceBackendDTO backend) {
        this.backend = backend;
    }

    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(ActorAwareAuthenticationToken token, ProvisionerService provisionerService) {
        throw new UnsupportedOperationException("Okta login comes with the Okta login issue");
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
