// Stand-in for the host's LDAP and Active Directory login backend configs ("ldap", "active-directory"):
// the directory connection that team sync needs.
package org.zennoren.security.authservice.backend;

import com.google.auto.value.AutoValue;

import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.AuthServiceBackendConfig;

@AutoValue
public abstract class LDAPAuthServiceBackendConfig implements AuthServiceBackendConfig {
    @Override
    public abstract String type();

    /**
     * One host and port here, where the host's configs hold a list of servers and a transport
     * security setting.
     */
    public abstract String serverHost();

    public abstract int serverPort();

    public abstract String systemUserDn();

    public abstract EncryptedValue systemUserPassword();

    public abstract String userSearchBase();

    /**
     * The attribute that holds a user's unique id: entryUUID for LDAP, objectGUID for Active Directory.
     */
    public abstract String userUniqueIdAttribute();

    public static LDAPAuthServiceBackendConfig create(String type, String serverHost, int serverPort, String systemUserDn,
                                                      EncryptedValue systemUserPassword, String userSearchBase, String userUniqueIdAttribute) {
        return new AutoValue_LDAPAuthServiceBackendConfig(type, serverHost, serverPort, systemUserDn, systemUserPassword,
                userSearchBase, userUniqueIdAttribute);
    }
}
