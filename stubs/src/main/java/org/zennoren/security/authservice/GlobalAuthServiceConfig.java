// Stand-in for the host's GlobalAuthServiceConfig: which login backend is active.
package org.zennoren.security.authservice;

import java.util.Optional;

import javax.inject.Singleton;

@Singleton
public class GlobalAuthServiceConfig {
    /**
     * Held only in this field, while the host keeps the active backend in its cluster
     * configuration.
     */
    private volatile AuthServiceBackendDTO activeBackend;

    public Optional<AuthServiceBackendDTO> getActiveBackendConfig() {
        return Optional.ofNullable(activeBackend);
    }

    public void setActiveBackend(AuthServiceBackendDTO activeBackend) {
        this.activeBackend = activeBackend;
    }
}
