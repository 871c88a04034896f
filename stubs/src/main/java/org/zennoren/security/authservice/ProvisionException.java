// Stand-in for the host's ProvisionException: a user could not be provisioned.
package org.zennoren.security.authservice;

public class ProvisionException extends Exception {
    public ProvisionException(String message) {
        super(message);
    }
}
