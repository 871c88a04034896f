/*
 * Syncs teams from an LDAP directory: syncForUser first upserts a team for every group the group
 * search finds, then looks the user up in the directory and sets the user's memberships to the
 * groups that list that user. Each step builds a fresh LDAPGroupResolver from the linked auth
 * service backend's connection settings plus this backend's group search settings, so every step
 * opens its own connection. test lists all groups without touching teams and reports failure in
 * its result instead of throwing.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroupResolver;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

/**
 * LDAP team sync: the directory connection comes from the linked auth service backend, the group
 * search from this backend's settings.
 */
public class LDAPTeamSyncBackend extends AbstractTeamSyncBackend {
    protected final LDAPGroupResolver.Factory groupResolverFactory;

    public interface Factory extends TeamSyncBackend.Factory<LDAPTeamSyncBackend> {
        @Override
        LDAPTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDto);
    }

    @Inject
    public LDAPTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackendDto,
                               @Assisted AuthServiceBackendDTO authServiceBackendDto,
                               TeamsService teamsService,
                               LDAPGroupResolver.Factory groupResolverFactory) {
        super(authServiceBackendDto, teamSyncBackendDto, teamsService);
        this.groupResolverFactory = groupResolverFactory;
    }

    /**
     * Both casts assume matching kinds: this backend's config must be an LDAPTeamSyncBackendConfig
     * and the auth service backend's an LDAPAuthServiceBackendConfig, or a ClassCastException is
     * thrown.
     */
    protected LDAPGroupResolver groupResolver(TeamSyncBackendDTO teamSyncBackend) {
        final LDAPTeamSyncBackendConfig config = (LDAPTeamSyncBackendConfig) teamSyncBackend.config();
        return groupResolverFactory.create((LDAPAuthServiceBackendConfig) authServiceBackendDTO.config(),
                config.groupSearchBase(), config.groupSearchPattern(), config.groupNameAttribute());
    }

    /**
     * Finds the user by the unique id that the login backend gave it, decoded from base64.
     */
    protected Filter userFilter(byte[] uniqueId) {
        // The bytes are read as UTF-8 text, so the bytes of "u-42" give an equality filter on
        // uniqueIdAttribute() with the value u-42.
        return Filter.createEqualityFilter(uniqueIdAttribute(), new String(uniqueId, StandardCharsets.UTF_8));
    }

    protected String uniqueIdAttribute() {
        return ((LDAPAuthServiceBackendConfig) authServiceBackendDTO.config()).userUniqueIdAttribute();
    }

    @Override
    public void syncForUser(UserDetails userDetails) {
        try {
            // All group teams are upserted first, so teams for the user's groups are in place
            // under their group ids before the memberships are set.
            syncGroups();
            // The auth service uid arrives base64-encoded; Base64.decode throws a ParseException
            // on malformed text, which is wrapped below.
            final byte[] uniqueId = Base64.decode(userDetails.base64AuthServiceUid());
            syncGroupsForUser(userDetails, groupResolver(teamSyncBackendDto).groupsForUser(userFilter(uniqueId)));
        } catch (Exception e) {
            // Checked failures, including the ProvisionException for a user that isn't found,
            // leave as RuntimeExceptions; teams upserted before the failure stay as they are.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception {
        return groupResolver(teamSyncBackendDto).allGroups();
    }

    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                          @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto) {
        try {
            final List<TeamSyncBackendTestGroupResult> groupResults = groupResolver(teamSyncBackendDto).allGroups().stream()
                    .map(group -> TeamSyncBackendTestGroupResult.create(group.id(), group.name(), group.description(), null))
                    .collect(Collectors.toList());
            // Three groups give the message "Found 3 group(s)" and the list under the "groups"
            // key.
            return TeamSyncBackendTestResult.createSuccess("Found " + groupResults.size() + " group(s)", ImmutableMap.of("groups", groupResults));
        } catch (Exception e) {
            // A failure in connecting, binding, parsing the group search pattern or searching
            // becomes a failure result holding the exception message.
            return TeamSyncBackendTestResult.createFailure("Couldn't test team-sync backend to retrieve groups", Collections.singletonList(e.getMessage()));
        }
    }

    /**
     * The settings hold no secret, so an update is stored as given.
     */
    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend) {
        return newBackend;
    }
}
