/*
 * Turns a request body that carries an authorization code into a bearer token typed
 * "authorization-code", attributed to this node's system actor.
 */
package org.zennoren.plugins.security.authservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.graylog2.audit.AuditActor;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.TypedBearerToken;

public class OktaAuthCodeTokenFactory implements ActorAwareAuthenticationTokenFactory {
    private final NodeId nodeId;

    @Inject
    public OktaAuthCodeTokenFactory(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        // path() never returns null, so a body without the key yields empty text and reaches the
        // check below instead of failing with a NullPointerException.
        final String authCode = jsonBody.path("authorization_code").asText();

        if (StringUtils.isEmpty(authCode)) {
            // DelegatingAuthTokenFactory catches this exception and falls back to username and
            // password, so this is the expected result for ordinary password logins.
            throw new IllegalArgumentException("Required property 'authorization_code' is missing.");
        }

        return new TypedBearerToken(authCode, AuditActor.system(nodeId), "authorization-code");
    }
}
