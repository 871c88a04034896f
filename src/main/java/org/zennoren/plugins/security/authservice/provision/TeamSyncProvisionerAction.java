/*
 * Runs team sync for a user being provisioned through one auth service backend. Guice assisted
 * injection builds it: callers pass the backend to Factory.create, while the sync settings service
 * and the map of team sync backend factories are injected. provision() looks up the backend's team
 * sync settings, picks the factory registered under the settings' type, builds a team sync backend
 * from the settings and the auth backend, and syncs the user's teams.
 */
package org.zennoren.plugins.security.authservice.provision;

import com.google.inject.assistedinject.Assisted;

import java.util.Map;

import javax.inject.Inject;

import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionerAction;
import org.zennoren.security.authservice.UserDetails;

/**
 * Syncs a provisioned user's teams when the auth service backend has team sync settings.
 */
public class TeamSyncProvisionerAction implements ProvisionerAction {
    private final AuthServiceBackendDTO authServiceBackend;
    private final DBTeamSyncBackendService teamSyncBackendService;
    /**
     * Keyed by team sync settings type, the value read from config().type().
     */
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    public interface Factory extends ProvisionerAction.Factory<TeamSyncProvisionerAction> {
        @Override
        TeamSyncProvisionerAction create(AuthServiceBackendDTO authServiceBackend);
    }

    @Inject
    public TeamSyncProvisionerAction(@Assisted AuthServiceBackendDTO authServiceBackend,
                                     DBTeamSyncBackendService teamSyncBackendService,
                                     Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        this.authServiceBackend = authServiceBackend;
        this.teamSyncBackendService = teamSyncBackendService;
        this.teamSyncBackendFactories = teamSyncBackendFactories;
    }

    @Override
    public void provision(UserDetails userDetails) {
        // When the auth backend has no stored team sync settings the Optional is empty and this
        // action does nothing.
        teamSyncBackendService.findByAuthServiceBackendId(authServiceBackend.id()).ifPresent(teamSyncBackend ->
                teamSyncBackendFactories.get(teamSyncBackend.config().type())
                        .create(teamSyncBackend, authServiceBackend)
                        .syncForUser(userDetails));
    }
}
