/*
 * Declares a JSON REST resource at /authz/roles, listed in the API docs as Enterprise/Roles, with
 * no endpoint methods of its own.
 */
package org.zennoren.plugins.security.authz;

import io.swagger.annotations.Api;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/authz/roles")
@Api(value = "Enterprise/Roles")
@Produces(MediaType.APPLICATION_JSON)
public class EnterpriseRolesResource extends RestResource implements PluginRestResource {
}
