/*
 * Builds a new Okta management API client on every call, pointed at the given org URL and
 * authenticated with the API token, which is decrypted at that moment; no client is cached between
 * calls.
 */
package org.zennoren.plugins.security.teams.sync.okta;

import com.okta.sdk.authc.credentials.TokenClientCredentials;
import com.okta.sdk.client.Client;
import com.okta.sdk.client.Clients;

import javax.inject.Inject;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Okta management API clients for an API token and an Okta base URL.
 */
public class OktaClientFactory {
    private final EncryptedValueService encryptedValueService;

    @Inject
    public OktaClientFactory(EncryptedValueService encryptedValueService) {
        this.encryptedValueService = encryptedValueService;
    }

    public Client createClient(EncryptedValue apiToken, String oktaBaseUrl) {
        return Clients.builder()
                .setOrgUrl(oktaBaseUrl)
                .setClientCredentials(new TokenClientCredentials(encryptedValueService.decrypt(apiToken)))
                .build();
    }
}
