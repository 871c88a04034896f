// Stand-in for the host's ProvisionerService: stores a logged-in user (in memory) and runs the
// provisioner action registered for the login backend's type.
package org.zennoren.security.authservice;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProvisionerService {
    private final Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>> provisionerActions;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final Map<String, UserDetails> users = new ConcurrentHashMap<>();

    @Inject
    public ProvisionerService(Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>> provisionerActions,
                              DBAuthServiceBackendService authServiceBackendService) {
        this.provisionerActions = provisionerActions;
        this.authServiceBackendService = authServiceBackendService;
    }

    public UserDetails provision(UserDetails userDetails) throws ProvisionException {
        users.put(userDetails.username(), userDetails);
        final ProvisionerAction.Factory<? extends ProvisionerAction> action = provisionerActions.get(userDetails.authServiceType());
        if (action != null) {
            final AuthServiceBackendDTO backend = authServiceBackendService.get(userDetails.authServiceId())
                    .orElseThrow(() -> new ProvisionException("Unknown auth service backend " + userDetails.authServiceId()));
            action.create(backend).provision(userDetails);
        }
        return userDetails;
    }

    public Optional<UserDetails> getUser(String username) {
        return Optional.ofNullable(users.get(username));
    }
}
