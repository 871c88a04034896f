/*
 * Wires the enterprise security features into the Guice injector. It creates listeners and
 * services at startup and adds REST resources, permissions, a GRN type and audit event types. It
 * also replaces optional default bindings for permission resolution and grantee lookup and,
 * outside cloud mode, for login tokens and session responses. Provisioner actions and team-sync
 * backends are each registered under a string key: the helper methods install an
 * assisted-injection factory and add it to a keyed map binding, so code can look up a factory by
 * backend name. The helpers can be called many times because Guice merges map binders declared
 * with the same key and value types.
 */
package org.zennoren.plugins.security;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.security.authservice.DelegatingAuthTokenFactory;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.provision.TeamSyncProvisionerAction;
import org.zennoren.plugins.security.authservice.rest.OktaConfigResource;
import org.zennoren.plugins.security.authservice.rest.OktaSessionResponseFactory;
import org.zennoren.plugins.security.authz.EnterpriseRolesResource;
import org.zennoren.plugins.security.collections.DBCollectionService;
import org.zennoren.plugins.security.events.AuthServiceEventListener;
import org.zennoren.plugins.security.events.EntitySharesUpdateEventsListener;
import org.zennoren.plugins.security.events.UserEventsListener;
import org.zennoren.plugins.security.grn.providers.TeamGRNDescriptorProvider;
import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamAuditEventTypes;
import org.zennoren.plugins.security.teams.TeamRestPermission;
import org.zennoren.plugins.security.teams.TeamsResource;
import org.zennoren.plugins.security.teams.sync.TeamSyncAuditEventTypes;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendsResource;
import org.zennoren.plugins.security.teams.sync.TeamSyncResource;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroupResolver;
import org.zennoren.plugins.security.teams.sync.migrations.AuthServiceTeamSyncMigrationModule;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncTestsResource;
import org.zennoren.security.PermissionAndRoleResolver;
import org.zennoren.security.authservice.ProvisionerAction;
import org.zennoren.security.shares.GranteeService;
import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.models.system.sessions.responses.SessionResponseFactory;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;

public class EnterpriseSecurityModule extends PluginModule {
    @Override
    protected void configure() {
        // Eager singletons are constructed when the injector starts, even if no other object ever
        // injects them.
        bind(DBCollectionService.class).asEagerSingleton();
        bind(EntitySharesUpdateEventsListener.class).asEagerSingleton();
        bind(UserEventsListener.class).asEagerSingleton();
        bind(AuthServiceEventListener.class).asEagerSingleton();
        // One shared connector instance, but unlike the lines around it the binding does not ask
        // for eager creation.
        bind(EnterpriseUnboundLDAPConnector.class).in(Scopes.SINGLETON);
        bind(TeamsLicenseCheck.class).asEagerSingleton();
        // Guice implements the LDAPGroupResolver.Factory interface itself, mixing injected
        // dependencies with the arguments passed to its create method.
        install(new FactoryModuleBuilder().build(LDAPGroupResolver.Factory.class));

        // Both classes contribute REST permission definitions that the plugin framework collects.
        addPermissions(AdditionalRestPermissions.class);
        addPermissions(TeamRestPermission.class);

        // setBinding() takes priority over any default set elsewhere with setDefault(), so this
        // resolver replaces the stock one wherever PermissionAndRoleResolver is injected.
        OptionalBinder.newOptionalBinder(binder(), PermissionAndRoleResolver.class)
                .setBinding().to(EnterprisePermissionAndRoleResolver.class);

        // Same override pattern: GranteeService now resolves to the enterprise implementation.
        OptionalBinder.newOptionalBinder(binder(), GranteeService.class)
                .setBinding().to(EnterpriseGranteeService.class);

        // Use okta auth code when available with fallback to default authentication
        if (!isCloud()) {
            // the default, on-prem experience
            OptionalBinder.newOptionalBinder(binder(), ActorAwareAuthenticationTokenFactory.class)
                    .setBinding().to(DelegatingAuthTokenFactory.class);
            // Session responses are also switched to the Okta-aware factory, but only on this
            // non-cloud path; cloud keeps whatever default is bound.
            OptionalBinder.newOptionalBinder(binder(), SessionResponseFactory.class)
                    .setBinding().to(OktaSessionResponseFactory.class);
            // The Okta config endpoint exists only when the Okta backend is registered.
            addRestResource(OktaConfigResource.class);
            // The key "okta" is used in three separate registries: auth-service backends here,
            // provisioner actions and team-sync backends below. The same name ties the three
            // together.
            addAuthServiceBackend("okta",
                    OktaAuthServiceBackend.class,
                    OktaAuthServiceBackend.Factory.class,
                    OktaAuthServiceBackendConfig.class);

            // Okta provisioning reuses TeamSyncProvisionerAction, the same class registered for
            // "ldap" and "active-directory".
            addAuthServiceProvisionerAction("okta",
                    TeamSyncProvisionerAction.class,
                    TeamSyncProvisionerAction.Factory.class);

            // Only Okta team sync depends on the cloud check; LDAP and Active Directory team sync
            // are registered in every mode.
            addTeamSyncBackend("okta",
                    OktaTeamSyncBackend.class,
                    OktaTeamSyncBackend.Factory.class,
                    OktaTeamSyncBackendConfig.class);
        }

        // These resources are added in both cloud and on-prem mode.
        addRestResource(TeamsResource.class);
        addRestResource(EnterpriseRolesResource.class);
        addRestResource(TeamSyncResource.class);
        addRestResource(TeamSyncBackendsResource.class);
        addRestResource(TeamSyncTestsResource.class);

        // Entity shares
        addGRNType(GRNTypes.TEAM, TeamGRNDescriptorProvider.class);

        // Registers the audit event type sets for teams and for team sync.
        addAuditEventTypes(TeamAuditEventTypes.class);
        addAuditEventTypes(TeamSyncAuditEventTypes.class);

        // "ldap" and "active-directory" map to the same provisioner factory class, so the backend
        // name alone picks the entry.
        addAuthServiceProvisionerAction("ldap",
                TeamSyncProvisionerAction.class,
                TeamSyncProvisionerAction.Factory.class);

        addAuthServiceProvisionerAction("active-directory",
                TeamSyncProvisionerAction.class,
                TeamSyncProvisionerAction.Factory.class);

        // Each team-sync backend call also registers its config class as a Jackson subtype under
        // the same key.
        addTeamSyncBackend("ldap",
                LDAPTeamSyncBackend.class,
                LDAPTeamSyncBackend.Factory.class,
                LDAPTeamSyncBackendConfig.class);

        addTeamSyncBackend("active-directory",
                ADTeamSyncBackend.class,
                ADTeamSyncBackend.Factory.class,
                ADTeamSyncBackendConfig.class);

        // Adds AuthServiceTeamSyncMigrationModule to the set of MigrationModule instances
        // available to the legacy auth-service migration class; other modules can contribute to
        // the same set.
        Multibinder<V20201103145400_LegacyAuthServiceMigration.MigrationModule> migrationModuleBinder =
                Multibinder.newSetBinder(binder(), V20201103145400_LegacyAuthServiceMigration.MigrationModule.class);
        migrationModuleBinder.addBinding()
                .to(AuthServiceTeamSyncMigrationModule.class);

    }


    /**
     * Installs an assisted-injection factory whose methods returning ProvisionerAction build
     * handlerClass, then maps name to that factory. MapBinder is not told to permit duplicates, so
     * using one name for two different factories fails when the injector is created.
     */
    protected void addAuthServiceProvisionerAction(final String name,
                                                   final Class<? extends ProvisionerAction> handlerClass,
                                                   final Class<? extends ProvisionerAction.Factory<? extends ProvisionerAction>> factoryClass) {
        install(new FactoryModuleBuilder()
                .implement(ProvisionerAction.class, handlerClass)
                .build(factoryClass));
        provisionerActionBinder().addBinding(name).to(factoryClass);
    }

    /**
     * Each call creates a new MapBinder object, but all of them feed one map because the key and
     * value types are identical. The anonymous TypeLiteral subclass captures the wildcard generic
     * type, which a plain Class cannot express.
     */
    private MapBinder<String, ProvisionerAction.Factory<? extends ProvisionerAction>> provisionerActionBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<ProvisionerAction.Factory<? extends ProvisionerAction>>() {
                });
    }

    /**
     * Same pattern as provisionerActionBinder, for the map from backend name to team-sync factory.
     */
    private MapBinder<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<TeamSyncBackend.Factory<? extends TeamSyncBackend>>() {
                });
    }

    /**
     * Binds three things to one name: the factory that builds backendClass, the map entry for that
     * factory, and the Jackson subtype for configClass.
     */
    protected void addTeamSyncBackend(final String name,
                                      final Class<? extends TeamSyncBackend> backendClass,
                                      final Class<? extends TeamSyncBackend.Factory<? extends TeamSyncBackend>> factoryClass,
                                      final Class<? extends TeamSyncBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(TeamSyncBackend.class, backendClass)
                .build(factoryClass));
        teamSyncBackendBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

}
