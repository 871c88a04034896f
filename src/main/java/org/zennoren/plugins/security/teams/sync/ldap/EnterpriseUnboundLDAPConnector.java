/*
 * Opens a directory connection per call, decrypting the system user's stored password each time;
 * the caller owns the returned connection and must close it, as LDAPGroupResolver does with
 * try-with-resources.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import javax.inject.Inject;

import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

/**
 * Opens connections to the directory of an LDAP or Active Directory login backend, bound as its
 * system user.
 */
public class EnterpriseUnboundLDAPConnector {
    private final EncryptedValueService encryptedValueService;

    @Inject
    public EnterpriseUnboundLDAPConnector(EncryptedValueService encryptedValueService) {
        this.encryptedValueService = encryptedValueService;
    }

    public LDAPConnection connect(LDAPAuthServiceBackendConfig config) throws LDAPException {
        // This constructor connects and binds at once and throws LDAPException if either step
        // fails.
        return new LDAPConnection(config.serverHost(), config.serverPort(), config.systemUserDn(),
                encryptedValueService.decrypt(config.systemUserPassword()));
    }
}
