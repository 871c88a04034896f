/*
 * Lists over REST the type names of the registered team sync factories, the values a settings
 * config type may take.
 */
package org.zennoren.plugins.security.teams.sync;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/teams/sync/backends")
@Api(value = "Teams/Sync/Backends")
@Produces(MediaType.APPLICATION_JSON)
public class TeamSyncBackendsResource extends RestResource implements PluginRestResource {
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    @Inject
    public TeamSyncBackendsResource(Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        this.teamSyncBackendFactories = teamSyncBackendFactories;
    }

    @GET
    @ApiOperation("List the team sync backend types")
    public Set<String> list() {
        // Copying into a TreeSet returns the names sorted, so the order is stable; keys "b" and
        // "a" come back as ["a", "b"].
        return new TreeSet<>(teamSyncBackendFactories.keySet());
    }
}
