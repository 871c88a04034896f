/*
 * Serves a POST endpoint that tests submitted team sync settings before they are saved. It loads
 * the auth service backend the request names, picks the backend factory for the config's type,
 * builds a backend from the unsaved request and runs its test, passing along the team sync backend
 * already stored for that auth service backend, or null if there is none.
 */
package org.zennoren.plugins.security.teams.sync.test;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;

@Path("/teams/sync/test")
@Api(value = "Teams/Sync/Test")
@Produces(MediaType.APPLICATION_JSON)
public class TeamSyncTestsResource extends RestResource implements PluginRestResource {
    private final DBTeamSyncBackendService teamSyncBackendService;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    @Inject
    public TeamSyncTestsResource(DBTeamSyncBackendService teamSyncBackendService,
                                 DBAuthServiceBackendService authServiceBackendService,
                                 Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        this.teamSyncBackendService = teamSyncBackendService;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendFactories = teamSyncBackendFactories;
    }

    /**
     * Tests the submitted settings against the stored ones, so a kept secret is the stored one.
     */
    @POST
    @ApiOperation("Test team sync settings")
    public TeamSyncBackendTestResult test(TeamSyncBackendDTO request) {
        // An unknown auth service backend id becomes a 404 response instead of a failed test
        // result.
        final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(request.authServiceBackendId())
                .orElseThrow(() -> new NotFoundException("Couldn't find auth service backend " + request.authServiceBackendId()));
        // The key has to equal the submitted config's type(), such as "ldap" for
        // LDAPTeamSyncBackendConfig.
        final TeamSyncBackend.Factory<? extends TeamSyncBackend> factory = teamSyncBackendFactories.get(request.config().type());
        if (factory == null) {
            // An unregistered type becomes a 400 response.
            throw new BadRequestException("Unknown team sync backend type " + request.config().type());
        }
        // Errors during the test itself are left to the backend; LDAPTeamSyncBackend turns them
        // into a failure result.
        return factory.create(request, authServiceBackend)
                .test(teamSyncBackendService.findByAuthServiceBackendId(request.authServiceBackendId()).orElse(null), authServiceBackend);
    }
}
