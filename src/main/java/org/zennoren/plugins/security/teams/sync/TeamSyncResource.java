/*
 * Handles one auth service backend's team sync settings over REST, with the backend id taken from
 * the path. GET and DELETE go straight to the settings service and answer 404 when nothing is
 * stored. PUT requires the auth backend to exist, then builds the team sync backend for the
 * requested type and lets it turn the request into the settings to save.
 */
package org.zennoren.plugins.security.teams.sync;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;

@Path("/teams/sync/{authServiceBackendId}")
@Api(value = "Teams/Sync")
@Produces(MediaType.APPLICATION_JSON)
public class TeamSyncResource extends RestResource implements PluginRestResource {
    private final DBTeamSyncBackendService teamSyncBackendService;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    @Inject
    public TeamSyncResource(DBTeamSyncBackendService teamSyncBackendService,
                            DBAuthServiceBackendService authServiceBackendService,
                            Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        this.teamSyncBackendService = teamSyncBackendService;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendFactories = teamSyncBackendFactories;
    }

    @GET
    @ApiOperation("Get the team sync settings of an auth service backend")
    public TeamSyncBackendDTO get(@PathParam("authServiceBackendId") String authServiceBackendId) {
        return teamSyncBackendService.findByAuthServiceBackendId(authServiceBackendId)
                .orElseThrow(() -> new NotFoundException("Couldn't find team sync settings of " + authServiceBackendId));
    }

    /**
     * The backend made from the stored settings (or, for new ones, the given ones) prepares the
     * update, so secrets can be kept or deleted.
     */
    @PUT
    @ApiOperation("Save the team sync settings of an auth service backend")
    public TeamSyncBackendDTO save(@PathParam("authServiceBackendId") String authServiceBackendId, TeamSyncBackendDTO request) {
        final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(authServiceBackendId)
                .orElseThrow(() -> new NotFoundException("Couldn't find auth service backend " + authServiceBackendId));
        // The path id overrides any backend id in the request body, so the settings land on the
        // backend named in the URL.
        final TeamSyncBackendDTO update = request.toBuilder().authServiceBackendId(authServiceBackendId).build();
        // With nothing stored yet, the request itself serves as the current settings passed to the
        // factory.
        final TeamSyncBackendDTO current = teamSyncBackendService.findByAuthServiceBackendId(authServiceBackendId).orElse(update);
        // The factory comes from the request's type, not the stored one; the null check turns an
        // unknown type into 400 Bad Request before anything is built.
        final TeamSyncBackend.Factory<? extends TeamSyncBackend> factory = teamSyncBackendFactories.get(update.config().type());
        if (factory == null) {
            throw new BadRequestException("Unknown team sync backend type " + update.config().type());
        }
        // Steps in order: the backend is built from the current settings, prepareConfigUpdate
        // derives what to store from the request, and save replaces the stored document for this
        // auth backend.
        return teamSyncBackendService.save(factory.create(current, authServiceBackend).prepareConfigUpdate(update));
    }

    @DELETE
    @ApiOperation("Delete the team sync settings of an auth service backend")
    public void delete(@PathParam("authServiceBackendId") String authServiceBackendId) {
        // Zero removed documents means no settings existed, which answers 404 Not Found.
        if (teamSyncBackendService.deleteByAuthServiceBackendId(authServiceBackendId) == 0) {
            throw new NotFoundException("Couldn't find team sync settings of " + authServiceBackendId);
        }
    }
}
