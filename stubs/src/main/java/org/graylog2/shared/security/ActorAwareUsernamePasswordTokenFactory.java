// Stand-in for the host's ActorAwareUsernamePasswordTokenFactory: username and password from the body.
package org.graylog2.shared.security;

import com.fasterxml.jackson.databind.JsonNode;

import org.graylog2.audit.AuditActor;

public class ActorAwareUsernamePasswordTokenFactory implements ActorAwareAuthenticationTokenFactory {
    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        final String username = jsonBody.path("username").asText();
        final String password = jsonBody.path("password").asText();
        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Required properties 'username' and 'password' are missing.");
        }
        return new ActorAwareUsernamePasswordToken(username, password, AuditActor.user(username));
    }
}
