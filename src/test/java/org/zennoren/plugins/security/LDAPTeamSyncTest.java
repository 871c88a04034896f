/*
 * Checks team synchronisation for LDAP and Active Directory-style login backends against an
 * UnboundID in-memory directory. The directory is started once with users alice and bob and the
 * groups admins, devs and ops. Each test stores a login backend pointing at the directory, plus
 * team sync settings, then provisions a user through ProvisionerService. It then reads the teams
 * that TeamsService holds for that backend, which the assertions expect to be filled right after
 * provisioning. The directory must be listening before backend() reads its port, and results are
 * filtered by backend id because all tests share one host.
 */
package org.zennoren.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.bootstrap.Host;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.TeamSyncResource;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncTestsResource;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

class LDAPTeamSyncTest {
    /**
     * Root DN; every entry, the admin bind DN and the user and group bases sit under it.
     */
    private static final String BASE = "dc=example,dc=org";
    /**
     * Stored as alice's objectGUID and passed as her unique id, so the Active Directory backend
     * must find her by this exact raw binary value.
     */
    private static final byte[] ALICE_GUID = {0x10, 0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xba, (byte) 0xdc, (byte) 0xfe, 1, 2, 3, 4, 5, 6, 7, 8};

    private static InMemoryDirectoryServer directory;
    private static Host host;
    private static Injector injector;

    @BeforeAll
    static void start() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // The bind DN and password that backend() sends; a backend stored with any other password
        // fails to bind.
        config.addAdditionalBindCredentials("cn=admin," + BASE, "admin-password");
        // Port 0 picks a free port, which backend() reads with getListenPort().
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Turns off schema checking, so entries can carry attributes such as objectGUID without a
        // schema definition.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        directory.add(new Entry(BASE, new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
        for (String ou : new String[] {"users", "groups"}) {
            directory.add(new Entry("ou=" + ou + "," + BASE, new Attribute("objectClass", "organizationalUnit")));
        }
        // Only alice carries objectGUID. Bob is found instead by entryUUID, which the server adds
        // to each entry.
        directory.add(new Entry(user("alice"), new Attribute("objectClass", "inetOrgPerson"), new Attribute("objectGUID", ALICE_GUID)));
        directory.add(new Entry(user("bob"), new Attribute("objectClass", "inetOrgPerson")));
        // Memberships: alice is in admins and devs, bob is in devs and ops.
        group("admins", "alice");
        group("devs", "alice", "bob");
        group("ops", "bob");
        // The host starts after the directory is filled, so any sync it runs sees the full tree.
        host = Host.start(Map.of("forwarder_grpc_port", "0"));
        injector = host.injector();
    }

    @AfterAll
    static void stop() {
        host.close();
        directory.shutDown(true);
    }

    private static String user(String uid) {
        // Builds a user's DN under ou=users; group members are listed by these DNs.
        return "uid=" + uid + ",ou=users," + BASE;
    }

    private static void group(String cn, String... members) throws Exception {
        // Each group is a groupOfNames whose member values are full user DNs.
        directory.add(new Entry("cn=" + cn + ",ou=groups," + BASE, new Attribute("objectClass", "groupOfNames"),
                new Attribute("member", Arrays.stream(members).map(LDAPTeamSyncTest::user).toArray(String[]::new))));
    }

    /**
     * Stores a login backend of the type for the directory and its team sync settings.
     */
    private static AuthServiceBackendDTO backend(String type, String password, String uniqueIdAttribute, TeamSyncBackendConfig teamSync) {
        // Binds as the directory admin with the password encrypted by the host's service, searches
        // users under ou=users and identifies them by uniqueIdAttribute. The team sync config is
        // then saved under the new backend's id.
        final AuthServiceBackendDTO backend = injector.getInstance(DBAuthServiceBackendService.class).save(AuthServiceBackendDTO.create(null, type,
                LDAPAuthServiceBackendConfig.create(type, "127.0.0.1", directory.getListenPort(), "cn=admin," + BASE,
                        injector.getInstance(EncryptedValueService.class).encrypt(password), "ou=users," + BASE, uniqueIdAttribute)));
        injector.getInstance(TeamSyncResource.class).save(backend.id(), TeamSyncBackendDTO.builder().authServiceBackendId(backend.id()).config(teamSync).build());
        return backend;
    }

    private static UserDetails provision(AuthServiceBackendDTO backend, String username, byte[] uniqueId) throws Exception {
        // The unique id is sent base64-encoded from raw bytes; email and full name are derived
        // from the username.
        return injector.getInstance(ProvisionerService.class).provision(UserDetails.builder().authServiceType(backend.config().type())
                .authServiceId(backend.id()).base64AuthServiceUid(Base64.getEncoder().encodeToString(uniqueId))
                .username(username).email(username + "@example.org").fullName(username).build());
    }

    private static Map<String, Set<String>> membersByTeam(AuthServiceBackendDTO backend) {
        // Collectors.toMap throws on duplicate team names, so each test needs a new backend whose
        // teams are not shared with earlier ones.
        return injector.getInstance(TeamsService.class).findAll().stream()
                .filter(team -> team.authServiceBackendId().equals(backend.id()))
                .collect(Collectors.toMap(TeamDTO::name, TeamDTO::users));
    }

    @Test
    void ldapUserGetsExactlyTheTeamsOfTheirGroups() throws Exception {
        final AuthServiceBackendDTO ldap = backend("ldap", "admin-password", "entryUUID",
                LDAPTeamSyncBackendConfig.create("ou=groups," + BASE, "(objectClass=groupOfNames)", "cn"));
        // For LDAP, the unique id is bob's entryUUID string as UTF-8 bytes. All three groups
        // become teams, even admins, which has no provisioned member, and bob appears only in devs
        // and ops.
        provision(ldap, "bob", directory.getEntry(user("bob")).getAttributeValue("entryUUID").getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("admins", Set.of(), "devs", Set.of("bob"), "ops", Set.of("bob")), membersByTeam(ldap));
    }

    @Test
    void activeDirectoryUserIsFoundByTheirBinaryGuid() throws Exception {
        final AuthServiceBackendDTO ad = backend("active-directory", "admin-password", "objectGUID",
                ADTeamSyncBackendConfig.create("ou=groups," + BASE, "(objectClass=groupOfNames)", "cn"));
        // Alice is matched by the binary GUID alone and lands in admins and devs.
        provision(ad, "alice", ALICE_GUID);
        assertEquals(Map.of("admins", Set.of("alice"), "devs", Set.of("alice"), "ops", Set.of()), membersByTeam(ad));

        // An id that matches no directory entry fails provisioning; the RuntimeException wraps a
        // ProvisionException as its cause.
        final RuntimeException unknown = assertThrows(RuntimeException.class, () -> provision(ad, "nobody", new byte[] {1, 2, 3}));
        assertInstanceOf(ProvisionException.class, unknown.getCause());
    }

    @Test
    void testResourceReportsTheGroupsOrTheBindFailure() throws Exception {
        final LDAPTeamSyncBackendConfig teamSync = LDAPTeamSyncBackendConfig.create("ou=groups," + BASE, "(objectClass=groupOfNames)", "cn");
        final TeamSyncTestsResource tests = injector.getInstance(TeamSyncTestsResource.class);
        final AuthServiceBackendDTO good = backend("ldap", "admin-password", "entryUUID", teamSync);
        // With the right password, the test resource reports all three groups under ou=groups.
        final TeamSyncBackendTestResult found = tests.test(TeamSyncBackendDTO.builder().authServiceBackendId(good.id()).config(teamSync).build());
        assertTrue(found.isSuccess());
        assertEquals("Found 3 group(s)", found.message());

        // A backend with the wrong bind password reports failure with exactly one error instead of
        // throwing.
        final AuthServiceBackendDTO wrongPassword = backend("ldap", "wrong-password", "entryUUID", teamSync);
        final TeamSyncBackendTestResult refused = tests.test(TeamSyncBackendDTO.builder().authServiceBackendId(wrongPassword.id()).config(teamSync).build());
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.errors().size());
    }
}
