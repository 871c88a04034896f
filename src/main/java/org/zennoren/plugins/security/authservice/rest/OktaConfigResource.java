/*
 * REST endpoint that gives a client the Okta settings it needs to start authentication. The
 * settings come from whichever auth service backend is active. Each GET reads the current global
 * active backend and builds an OktaConfigResponse from it.
 */
package org.zennoren.plugins.security.authservice.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/okta/authconfig")
@Api(value = "Okta/AuthConfig")
@Produces(MediaType.APPLICATION_JSON)
public class OktaConfigResource extends RestResource implements PluginRestResource {
    private final GlobalAuthServiceConfig authServiceConfig;

    @Inject
    public OktaConfigResource(GlobalAuthServiceConfig authServiceConfig) {
        this.authServiceConfig = authServiceConfig;
    }

    /**
     * Returns null, not an error, when no backend is active or when the active backend's type is
     * not okta (compared ignoring case). Otherwise "/oauth2/default" is appended to the base URL
     * before parsing, and a malformed base or callback URL surfaces as URISyntaxException.
     */
    @GET
    @ApiOperation(value = "If Okta is active, then return config information required for authentication")
    public OktaConfigResponse getConfig() throws URISyntaxException {
        OktaConfigResponse response = null;
        Optional<AuthServiceBackendDTO> activeConfigDTO = authServiceConfig.getActiveBackendConfig();
        if (activeConfigDTO.isPresent()) {
            AuthServiceBackendConfig config = activeConfigDTO.get().config();
            if (config.type().equalsIgnoreCase("okta")) {
                // The cast relies on an okta type always being paired with
                // OktaAuthServiceBackendConfig; any other config class here throws
                // ClassCastException.
                OktaAuthServiceBackendConfig oktaConfig = (OktaAuthServiceBackendConfig) config;
                response = OktaConfigResponse.builder()
                        .oktaBaseUrl(new URI(oktaConfig.oktaBaseUrl() + "/oauth2/default"))
                        .oktaCallbackUrl(new URI(oktaConfig.callbackUrl()))
                        .oauthClientId(oktaConfig.clientId())
                        .build();
            }
        }
        return response;
    }
}
