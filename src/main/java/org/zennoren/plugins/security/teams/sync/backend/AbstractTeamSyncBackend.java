/*
 * Shares the sync steps of team sync backends: a subclass supplies fetchRemoteGroups, syncGroups
 * upserts one team per fetched group under the auth service backend's id, and syncGroupsForUser
 * passes the ids of a user's groups to TeamsService.setMemberships. Both steps match groups to
 * teams by RemoteGroup.id(), so a backend must give the same id for the same group in both. The
 * three fields are set once in the constructor and read by subclasses.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Turns remote groups into teams of the auth service backend.
 */
public abstract class AbstractTeamSyncBackend implements TeamSyncBackend {
    protected final AuthServiceBackendDTO authServiceBackendDTO;
    protected final TeamSyncBackendDTO teamSyncBackendDto;
    protected final TeamsService teamsService;

    protected AbstractTeamSyncBackend(AuthServiceBackendDTO authServiceBackendDTO, TeamSyncBackendDTO teamSyncBackendDto, TeamsService teamsService) {
        this.authServiceBackendDTO = authServiceBackendDTO;
        this.teamSyncBackendDto = teamSyncBackendDto;
        this.teamsService = teamsService;
    }

    /**
     * Called by syncGroups; an exception thrown here leaves syncGroups before any team is
     * upserted.
     */
    protected abstract Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception;

    /**
     * Creates or updates a team for every remote group.
     */
    protected void syncGroups() throws Exception {
        for (RemoteGroup group : fetchRemoteGroups()) {
            teamsService.upsertFromRemoteGroup(authServiceBackendDTO.id(), group);
        }
    }

    /**
     * Makes the user a member of exactly the teams of these groups among this backend's teams.
     */
    protected void syncGroupsForUser(UserDetails userDetails, Set<? extends RemoteGroup> groups) {
        teamsService.setMemberships(authServiceBackendDTO.id(), userDetails.username(),
                groups.stream().map(RemoteGroup::id).collect(Collectors.toSet()));
    }
}
