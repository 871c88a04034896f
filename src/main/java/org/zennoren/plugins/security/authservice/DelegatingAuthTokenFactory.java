/*
 * Builds login tokens. It tries the authorization-code form first and falls back to username and
 * password when the request body has no usable authorization code.
 */
package org.zennoren.plugins.security.authservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;

import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.ActorAwareUsernamePasswordTokenFactory;

public class DelegatingAuthTokenFactory implements ActorAwareAuthenticationTokenFactory {
    private final NodeId nodeId;

    @Inject
    public DelegatingAuthTokenFactory(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ActorAwareAuthenticationToken forRequestBody(final JsonNode jsonBody) {
        // Both factories are created on every call. The authorization-code factory needs nodeId to
        // mark its tokens with this node's system actor.
        final OktaAuthCodeTokenFactory oktaAuthCodeTokenFactory = new OktaAuthCodeTokenFactory(nodeId);
        final ActorAwareUsernamePasswordTokenFactory usernamePasswordTokenFactory = new ActorAwareUsernamePasswordTokenFactory();
        try{
            return oktaAuthCodeTokenFactory.forRequestBody(jsonBody);
        } catch (IllegalArgumentException e) {
           // Only IllegalArgumentException triggers the fallback. OktaAuthCodeTokenFactory throws
           // it when authorization_code is absent or empty; any other failure propagates.
           return usernamePasswordTokenFactory.forRequestBody(jsonBody);
        }
    }
}
