/*
 * Defines what each kind of team sync does; a Factory registered under the settings' type builds
 * one per settings and auth backend. Provisioning calls syncForUser, and saving settings calls
 * prepareConfigUpdate on a backend built from the stored settings.
 */
package org.zennoren.plugins.security.teams.sync;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Keeps the teams of an auth service backend in step with the groups of its directory.
 */
public interface TeamSyncBackend {
    interface Factory<TYPE extends TeamSyncBackend> {
        TYPE create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDto);
    }

    /**
     * Makes a team for every remote group and the user a member of exactly their groups' teams.
     */
    void syncForUser(UserDetails userDetails);

    /**
     * Either argument may be null.
     */
    TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                   @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto);

    /**
     * The settings to store for an update of this backend's settings.
     */
    TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend);
}
