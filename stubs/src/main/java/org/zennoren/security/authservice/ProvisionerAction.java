// Stand-in for the host's ProvisionerAction: what runs when a login backend provisions a user.
package org.zennoren.security.authservice;

public interface ProvisionerAction {
    interface Factory<TYPE extends ProvisionerAction> {
        TYPE create(AuthServiceBackendDTO authServiceBackend);
    }

    void provision(UserDetails userDetails) throws ProvisionException;
}
