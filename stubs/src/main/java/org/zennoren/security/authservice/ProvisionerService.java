// Stand-in for the host's ProvisionerService: stores a logged-in user and runs the provisioner action
// registered for the login backend's type.
package org.zennoren.security.authservice;

public class ProvisionerService {
}
