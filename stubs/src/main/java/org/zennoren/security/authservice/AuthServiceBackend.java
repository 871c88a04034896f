// Stand-in for the host's AuthServiceBackend: a login backend that authenticates and provisions users.
package org.zennoren.security.authservice;

import java.util.Optional;

import org.graylog2.shared.security.ActorAwareAuthenticationToken;

public interface AuthServiceBackend {
    interface Factory<TYPE extends AuthServiceBackend> {
        TYPE create(AuthServiceBackendDTO backend);
    }

    /**
     * The authenticated user, stored by the provisioner, or empty when the token logs in nobody.
     */
    Optional<AuthenticationDetails> authenticateAndProvision(ActorAwareAuthenticationToken token, ProvisionerService provisionerService);
}
