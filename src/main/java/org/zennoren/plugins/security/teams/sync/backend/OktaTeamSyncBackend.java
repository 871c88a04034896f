/*
 * Team-sync backend that reads users and groups from Okta and passes them to the shared sync logic
 * inherited from AbstractTeamSyncBackend. Each Okta call builds a fresh client from two sources:
 * the API token in the team-sync config and the base URL in the Okta auth service config.
 * syncForUser resolves the user, refreshes all groups, then applies the user's own groups. test
 * lists groups to check the connection. prepareConfigUpdate and getOktaApiToken resolve the delete
 * and keep markers on the stored token.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.okta.sdk.client.Client;
import com.okta.sdk.resource.ResourceException;
import com.okta.sdk.resource.user.User;
import com.unboundid.util.Base64;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.okta.OktaClientFactory;
import org.zennoren.plugins.security.teams.sync.okta.OktaGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaTeamSyncBackend extends AbstractTeamSyncBackend {
    private static final Logger log = LoggerFactory.getLogger(OktaTeamSyncBackend.class);
    private final OktaClientFactory oktaClientFactory;

    /**
     * Assisted-injection factory: the two DTOs are passed on each call, while TeamsService and
     * OktaClientFactory are injected.
     */
    public interface Factory extends TeamSyncBackend.Factory<OktaTeamSyncBackend> {
        @Override
        OktaTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDto);
    }

    @Inject
    public OktaTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackendDto,
                               @Assisted AuthServiceBackendDTO authServiceBackendDto,
                               TeamsService teamsService,
                               OktaClientFactory oktaClientFactory) {
        super(authServiceBackendDto, teamSyncBackendDto, teamsService);

        this.oktaClientFactory = oktaClientFactory;
    }

    /**
     * The user is fetched first, so a missing user stops the method before any group sync. Every
     * exception, ProvisionException included, leaves wrapped in a RuntimeException.
     */
    @Override
    public void syncForUser(UserDetails userDetails) {
        try {
            final User user = fetchUser(userDetails);
            log.debug("Found user for unique ID <{}>: {}", userDetails.base64AuthServiceUid(), user);

            syncGroups();

            // The user's groups are fetched again through the Okta user resource, not taken from
            // the full list synced just above.
            final Set<OktaGroup> groupsForUser = user.listGroups().stream()
                    .map(OktaGroup::new)
                    .collect(Collectors.toSet());
            log.debug("Found {} groups", groupsForUser.size());

            syncGroupsForUser(userDetails, groupsForUser);
        } catch (Exception e) {
            // rethrow as runtime exception
            throw new RuntimeException(e);
        }
    }

    /**
     * The stored unique id is Base64. Its decoded bytes, read with the platform default charset,
     * form the Okta user id passed to getUser. A 404 becomes a ProvisionException naming the
     * encoded id; any other API status is rethrown unchanged.
     */
    private User fetchUser(UserDetails userDetails) throws ParseException, ProvisionException {

        try {
            return getOktaApiClient(getOktaApiToken()).getUser(new String(Base64.decode(userDetails.base64AuthServiceUid())));
        } catch(ResourceException exc) {
            if (exc.getStatus() == 404) {
                throw new ProvisionException("Couldn't find user <" + userDetails.base64AuthServiceUid() + "> in Okta");
            } else {
                throw exc;
            }
        }
    }

    /**
     * Returns every group the client lists, wrapped as OktaGroup values in a set.
     */
    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception {
        return getOktaApiClient(getOktaApiToken()).listGroups().stream()
                .map(OktaGroup::new)
                .collect(Collectors.toSet());
    }

    /**
     * @param existingTeamSyncBackendDto existing {@link TeamSyncBackendDTO} backend to use for the test, so secrets can be retained.
     * @param existingAuthServiceBackendDto existing {@link AuthServiceBackendDTO} backend.
     * @return {@link TeamSyncBackendTestResult} indicating success/failure of the test, with detailed
     * info about the retrieved groups.
     */
    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                          @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto) {
        try {
            // Resolving the token against the existing backend lets a config that keeps its old
            // secret be tested before it is saved.
            final List<TeamSyncBackendTestGroupResult> groupResults = getOktaApiClient(getOktaApiToken(existingTeamSyncBackendDto)).listGroups(null, null, "stats").stream()
                    .map(OktaGroup::new)
                    .map(OktaGroup::toGroupTestResponse)
                    .collect(Collectors.toList());

            return TeamSyncBackendTestResult.createSuccess("Found " + groupResults.size() + " group(s)", ImmutableMap.of("groups", groupResults));

        } catch (Exception e) {
            // Any failure, such as a bad token or URL, is reported as a failure result carrying
            // the exception message rather than thrown.
            return TeamSyncBackendTestResult.createFailure("Couldn't test team-sync backend to retrieve groups", Collections.singletonList(e.getMessage()));
        }
    }

    /**
     * Three cases for the incoming API token: a delete marker becomes an unset value, a keep
     * marker is replaced by this backend's current token, and anything else is stored as given.
     */
    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend) {
        final OktaTeamSyncBackendConfig newConfig = (OktaTeamSyncBackendConfig) newBackend.config();
        // if deleting, clear the API Secret
        if (newConfig.oktaApiToken().isDeleteValue()) {
            return newBackend.toBuilder()
                    .config(newConfig.toBuilder()
                                    .oktaApiToken(EncryptedValue.createUnset()).build())
                    .build();
        // If keeping existing API secret, copy it across.
        } else if (newConfig.oktaApiToken().isKeepValue()) {
            // Here the existing secret comes from this instance's own DTO, the one the backend was
            // created with.
            final OktaTeamSyncBackendConfig existingConfig = (OktaTeamSyncBackendConfig) teamSyncBackendDto.config();
            return newBackend.toBuilder()
                    .config(newConfig.toBuilder()
                                    .oktaApiToken(existingConfig.oktaApiToken())
                                    .build())
                    .build();
        }

        return newBackend;
    }

    /**
     * A new client is built on every call; the cast assumes the linked auth service backend uses
     * the Okta config.
     */
    private Client getOktaApiClient(EncryptedValue token) {
        String oktaBaseUrl = ((OktaAuthServiceBackendConfig) authServiceBackendDTO.config()).oktaBaseUrl();
        return oktaClientFactory.createClient(token, oktaBaseUrl);
    }

    private EncryptedValue getOktaApiToken() {
        return getOktaApiToken(null);
    }

    /**
     * A keep marker is swapped for the existing backend's token only when such a backend is
     * supplied. The no-argument form passes null, so it returns whatever the current config holds.
     */
    private EncryptedValue getOktaApiToken(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto) {
        final OktaTeamSyncBackendConfig newConfig = (OktaTeamSyncBackendConfig) teamSyncBackendDto.config();
        // If keeping existing secret, copy it across.
        if (newConfig.oktaApiToken().isKeepValue() && existingTeamSyncBackendDto != null) {
            final OktaTeamSyncBackendConfig existingConfig = (OktaTeamSyncBackendConfig) existingTeamSyncBackendDto.config();
            return existingConfig.oktaApiToken();
        } else {
            return newConfig.oktaApiToken();
        }
    }

}
