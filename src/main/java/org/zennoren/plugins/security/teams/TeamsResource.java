/*
 * Serves the teams over REST as JSON: a list of all teams and a single team by id, both read
 * through TeamsService.
 */
package org.zennoren.plugins.security.teams;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/teams")
@Api(value = "Teams")
@Produces(MediaType.APPLICATION_JSON)
public class TeamsResource extends RestResource implements PluginRestResource {
    private final TeamsService teamsService;

    @Inject
    public TeamsResource(TeamsService teamsService) {
        this.teamsService = teamsService;
    }

    @GET
    @ApiOperation("List all teams")
    public List<TeamDTO> list() {
        return teamsService.findAll();
    }

    @GET
    @Path("{id}")
    @ApiOperation("Get one team")
    public TeamDTO get(@PathParam("id") String id) {
        // Unknown ids and strings that are not valid ObjectIds both give an empty Optional, so
        // either one answers 404 Not Found.
        return teamsService.get(id).orElseThrow(() -> new NotFoundException("Couldn't find team " + id));
    }
}
