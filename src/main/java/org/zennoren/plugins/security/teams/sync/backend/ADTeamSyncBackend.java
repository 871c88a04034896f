/*
 * Builds on LDAPTeamSyncBackend and changes two hooks: the group resolver comes from the
 * AD-specific team sync settings, and the user lookup filter compares the unique id as raw bytes.
 * Guice builds it through Factory, with the settings and the auth backend passed to create and the
 * rest injected.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Filter;

import javax.inject.Inject;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroupResolver;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

/**
 * Active Directory team sync. It differs from LDAP in its settings type and in the user's unique
 * id, objectGUID, which the directory holds as binary.
 */
public class ADTeamSyncBackend extends LDAPTeamSyncBackend {
    public interface Factory extends TeamSyncBackend.Factory<ADTeamSyncBackend> {
        @Override
        ADTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDto);
    }

    @Inject
    public ADTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackendDto,
                             @Assisted AuthServiceBackendDTO authServiceBackendDto,
                             TeamsService teamsService,
                             LDAPGroupResolver.Factory groupResolverFactory) {
        super(teamSyncBackendDto, authServiceBackendDto, teamsService, groupResolverFactory);
    }

    @Override
    protected LDAPGroupResolver groupResolver(TeamSyncBackendDTO teamSyncBackend) {
        // The casts require the settings to be ADTeamSyncBackendConfig and the auth backend's
        // config to be LDAPAuthServiceBackendConfig; any other type throws ClassCastException.
        final ADTeamSyncBackendConfig config = (ADTeamSyncBackendConfig) teamSyncBackend.config();
        return groupResolverFactory.create((LDAPAuthServiceBackendConfig) authServiceBackendDTO.config(),
                config.groupSearchBase(), config.groupSearchPattern(), config.groupNameAttribute());
    }

    @Override
    protected Filter userFilter(byte[] uniqueId) {
        // Passing the byte array builds an equality filter on the raw value, so the id is never
        // turned into a string.
        return Filter.createEqualityFilter(uniqueIdAttribute(), uniqueId);
    }
}
