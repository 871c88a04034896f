/*
 * Checks what the security plugin registers in a Host's Guice injector, with and without
 * "is_cloud". The helpers read multibound maps of factories keyed by type name and the set of REST
 * resource classes. The tests also check that the migration module is present and which token and
 * session-response factories are bound. Each test starts its own Host in try-with-resources, so
 * the host is closed even when an assertion fails.
 */
package org.zennoren.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.bootstrap.Host;
import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.models.system.sessions.responses.SessionResponseFactory;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.ActorAwareUsernamePasswordTokenFactory;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.security.authservice.DelegatingAuthTokenFactory;
import org.zennoren.plugins.security.authservice.rest.OktaSessionResponseFactory;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.migrations.AuthServiceTeamSyncMigrationModule;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.ProvisionerAction;

class SecurityModuleTest {
    /**
     * Key.get(TypeLiteral) is needed because getInstance(Class) cannot name parameterized types
     * such as Map<String, Factory<...>>.
     */
    private static <T> T get(Injector injector, TypeLiteral<T> type) {
        return injector.getInstance(Key.get(type));
    }

    private static Set<String> names(Injector injector, TypeLiteral<? extends Map<String, ?>> type) {
        return get(injector, type).keySet();
    }

    /**
     * Only simple class names are compared, so two resources with the same simple name in
     * different packages would count as one.
     */
    private static Set<String> restResources(Injector injector) {
        return get(injector, new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}).stream()
                .map(Class::getSimpleName).collect(Collectors.toSet());
    }

    @Test
    void hostFindsTheSecurityRegistrations() {
        try (Host host = Host.start(Map.of("forwarder_grpc_port", "0"))) {
            final Injector injector = host.injector();
            assertEquals(Set.of("okta"), names(injector, new TypeLiteral<Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>>>() {}));
            assertEquals(Set.of("okta", "ldap", "active-directory"), names(injector, new TypeLiteral<Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>>>() {}));
            assertEquals(Set.of("okta", "ldap", "active-directory"), names(injector, new TypeLiteral<Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>>>() {}));
            assertEquals(Set.of("OktaConfigResource", "TeamsResource", "EnterpriseRolesResource", "TeamSyncResource",
                    "TeamSyncBackendsResource", "TeamSyncTestsResource"), restResources(injector));
            assertTrue(get(injector, new TypeLiteral<Set<V20201103145400_LegacyAuthServiceMigration.MigrationModule>>() {}).stream()
                    .anyMatch(AuthServiceTeamSyncMigrationModule.class::isInstance));
            // Outside cloud mode the plugin replaces the default token and session-response
            // factories. cloudLeavesOutTheOktaRegistrations expects the defaults to stay.
            assertEquals(DelegatingAuthTokenFactory.class, injector.getInstance(ActorAwareAuthenticationTokenFactory.class).getClass());
            assertEquals(OktaSessionResponseFactory.class, injector.getInstance(SessionResponseFactory.class).getClass());
        }
    }

    @Test
    void cloudLeavesOutTheOktaRegistrations() {
        try (Host host = Host.start(Map.of("forwarder_grpc_port", "0", "is_cloud", "true"))) {
            final Injector injector = host.injector();
            // With is_cloud, no auth service backend is registered, and okta disappears from the
            // team sync and provisioner maps while ldap and active-directory remain.
            assertEquals(Set.of(), names(injector, new TypeLiteral<Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>>>() {}));
            assertEquals(Set.of("ldap", "active-directory"), names(injector, new TypeLiteral<Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>>>() {}));
            assertEquals(Set.of("ldap", "active-directory"), names(injector, new TypeLiteral<Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>>>() {}));
            // Only the count is checked: one fewer than the six resources registered outside cloud
            // mode.
            assertEquals(5, restResources(injector).size());
            assertEquals(ActorAwareUsernamePasswordTokenFactory.class, injector.getInstance(ActorAwareAuthenticationTokenFactory.class).getClass());
            assertEquals(DefaultSessionResponseFactory.class, injector.getInstance(SessionResponseFactory.class).getClass());
        }
    }
}
