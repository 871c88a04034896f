/*
 * Checks Okta team sync, built on OktaLoginTest's setup: start() calls OktaLoginTest.start() and
 * copies its server, injector and backend, then adds carol and three groups and saves a team sync
 * config holding the server's API token. The tests cover syncing teams on login, the test
 * resource, keep and delete markers for the saved token, and cleanup driven by events. All tests
 * share the server's group membership and the saved config, so each test that changes one of them
 * puts it back before it ends (carol rejoins 00g-devs, and the token is saved again).
 */
package org.zennoren.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import okta.standin.OktaStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.security.authservice.provision.TeamSyncProvisionerAction;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsResource;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendsResource;
import org.zennoren.plugins.security.teams.sync.TeamSyncResource;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncTestsResource;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.events.AuthServiceBackendDeletedEvent;
import org.zennoren.security.events.UserDeletedEvent;

class OktaTeamSyncTest {
    /**
     * Copies of OktaLoginTest's statics, valid only after start() has run.
     */
    private static Injector injector;
    private static OktaStandIn okta;
    private static AuthServiceBackendDTO oktaBackend;

    @BeforeAll
    static void start() throws Exception {
        OktaLoginTest.start();
        injector = OktaLoginTest.injector;
        okta = OktaLoginTest.okta;
        oktaBackend = OktaLoginTest.oktaBackend;
        // carol belongs to Admins and Developers and bob to Operations, so each group has exactly
        // one member; testResourceReportsTheGroupsOrTheFailure counts on 1 each.
        okta.addUser("00u-carol", "carol", "carol@example.org", "Carol Clark");
        okta.addGroup("00g-admins", "Admins", "Administrators");
        okta.addGroup("00g-devs", "Developers", "");
        okta.addGroup("00g-ops", "Operations", "");
        okta.addMember("00g-admins", "00u-carol");
        okta.addMember("00g-devs", "00u-carol");
        okta.addMember("00g-ops", "00u-bob");
        // The saved token equals the server's management token, so later syncs are accepted.
        injector.getInstance(TeamSyncResource.class).save(oktaBackend.id(), teamSync(apiToken("api-token")));
    }

    static EncryptedValue apiToken(String token) {
        return injector.getInstance(EncryptedValueService.class).encrypt(token);
    }

    /**
     * apiToken may be an encrypted value or a keep or delete marker from EncryptedValue;
     * TeamSyncResource.save handles each one differently.
     */
    static TeamSyncBackendDTO teamSync(EncryptedValue apiToken) {
        return TeamSyncBackendDTO.builder().authServiceBackendId(oktaBackend.id())
                .config(OktaTeamSyncBackendConfig.builder().oktaApiToken(apiToken).build()).build();
    }

    @AfterAll
    static void stop() {
        OktaLoginTest.stop();
    }

    /**
     * Maps team name to usernames. Collectors.toMap throws IllegalStateException if two teams
     * share a name.
     */
    static Map<String, Set<String>> membersByTeam() {
        return injector.getInstance(TeamsResource.class).list().stream().collect(Collectors.toMap(TeamDTO::name, TeamDTO::users));
    }

    @Test
    void oktaLoginSyncsTheUsersTeams() throws Exception {
        // The login fills Admins and Developers with carol alone. Operations must still exist,
        // because a missing team makes get() return null and contains() throw.
        OktaLoginTest.login("{\"authorization_code\":\"" + OktaLoginTest.authorizationCode("carol") + "\"}").orElseThrow();
        assertEquals(Set.of("carol"), membersByTeam().get("Admins"));
        assertEquals(Set.of("carol"), membersByTeam().get("Developers"));
        assertFalse(membersByTeam().get("Operations").contains("carol"));

        // With carol removed from 00g-devs, the next login empties the Developers team but keeps
        // the team itself. She is added back afterwards for the other tests.
        okta.removeMember("00g-devs", "00u-carol");
        OktaLoginTest.login("{\"authorization_code\":\"" + OktaLoginTest.authorizationCode("carol") + "\"}").orElseThrow();
        assertEquals(Set.of("carol"), membersByTeam().get("Admins"));
        assertEquals(Set.of(), membersByTeam().get("Developers"));
        okta.addMember("00g-devs", "00u-carol");

        final TeamsResource teams = injector.getInstance(TeamsResource.class);
        // remoteGroupId keeps the Okta group id, and the description comes from the group profile.
        // get() with an id that no team has throws NotFoundException.
        final TeamDTO admins = teams.list().stream().filter(team -> team.name().equals("Admins")).findFirst().orElseThrow();
        assertEquals("Administrators", teams.get(admins.id()).description());
        assertEquals("00g-admins", admins.remoteGroupId());
        assertThrows(NotFoundException.class, () -> teams.get("0123456789abcdef01234567"));
    }

    @Test
    void testResourceReportsTheGroupsOrTheFailure() {
        final TeamSyncTestsResource tests = injector.getInstance(TeamSyncTestsResource.class);
        final TeamSyncBackendTestResult found = tests.test(teamSync(apiToken("api-token")));
        assertTrue(found.isSuccess());
        // Three groups were added in start(), hence "Found 3 group(s)". result() holds untyped
        // values, so the groups list needs an unchecked cast.
        assertEquals("Found 3 group(s)", found.message());
        @SuppressWarnings("unchecked")
        final List<TeamSyncBackendTestGroupResult> groups = (List<TeamSyncBackendTestGroupResult>) found.result().get("groups");
        assertEquals(Map.of("Admins", 1L, "Developers", 1L, "Operations", 1L),
                groups.stream().collect(Collectors.toMap(TeamSyncBackendTestGroupResult::name, TeamSyncBackendTestGroupResult::userCount)));
        // A keep marker instead of a token is also expected to succeed while the saved config
        // holds api-token.
        assertTrue(tests.test(teamSync(EncryptedValue.createWithKeepValue())).isSuccess());

        // The server answers 401 for a wrong token, which must give a failed result with exactly
        // one error.
        final TeamSyncBackendTestResult refused = tests.test(teamSync(apiToken("wrong-token")));
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.errors().size());
    }

    @Test
    void savingKeepsOrDeletesTheTokenAndBackendTypesAreListed() {
        final TeamSyncResource resource = injector.getInstance(TeamSyncResource.class);
        final EncryptedValueService encryption = injector.getInstance(EncryptedValueService.class);
        // A keep marker leaves the stored token decrypting to "api-token" and keeps the same
        // config id, so the save updates the existing record instead of adding one.
        final TeamSyncBackendDTO kept = resource.save(oktaBackend.id(), teamSync(EncryptedValue.createWithKeepValue()));
        assertEquals("api-token", encryption.decrypt(((OktaTeamSyncBackendConfig) resource.get(oktaBackend.id()).config()).oktaApiToken()));
        assertEquals(kept.id(), resource.get(oktaBackend.id()).id());

        // A delete marker leaves the token unset. The save after it restores the token for the
        // other tests.
        resource.save(oktaBackend.id(), teamSync(EncryptedValue.createWithDeleteValue()));
        assertFalse(((OktaTeamSyncBackendConfig) resource.get(oktaBackend.id()).config()).oktaApiToken().isSet());
        resource.save(oktaBackend.id(), teamSync(apiToken("api-token")));

        // Lists the same three type names that SecurityModuleTest expects for the team sync
        // backend factories.
        assertEquals(Set.of("okta", "ldap", "active-directory"), injector.getInstance(TeamSyncBackendsResource.class).list());
    }

    @Test
    void unknownUsersFailDeletedUsersLeaveAndDeletedBackendsLoseTheirSettings() throws Exception {
        // A user named "nobody", who was never added to okta; provisioning them must fail with a
        // ProvisionException wrapped as the cause of a RuntimeException.
        final UserDetails stranger = UserDetails.builder().authServiceType("okta").authServiceId(oktaBackend.id())
                .base64AuthServiceUid("MDB1LW5vYm9keQ==").username("nobody").email("nobody@example.org").fullName("No Body").build();
        final TeamSyncProvisionerAction action = injector.getInstance(TeamSyncProvisionerAction.Factory.class).create(oktaBackend);
        final RuntimeException failure = assertThrows(RuntimeException.class, () -> action.provision(stranger));
        assertInstanceOf(ProvisionException.class, failure.getCause());

        OktaLoginTest.login("{\"authorization_code\":\"" + OktaLoginTest.authorizationCode("carol") + "\"}").orElseThrow();
        // The assertion runs straight after post, so it relies on the handler having finished on
        // the posting thread.
        injector.getInstance(EventBus.class).post(new UserDeletedEvent("carol"));
        assertTrue(membersByTeam().values().stream().noneMatch(users -> users.contains("carol")));

        final TeamSyncResource resource = injector.getInstance(TeamSyncResource.class);
        // Deleting the backend drops its team sync config, so get() then throws NotFoundException.
        // The backend DTO itself is still used later, so the config is saved again.
        injector.getInstance(EventBus.class).post(new AuthServiceBackendDeletedEvent(oktaBackend.id()));
        assertThrows(NotFoundException.class, () -> resource.get(oktaBackend.id()));
        resource.save(oktaBackend.id(), teamSync(apiToken("api-token")));
    }
}
