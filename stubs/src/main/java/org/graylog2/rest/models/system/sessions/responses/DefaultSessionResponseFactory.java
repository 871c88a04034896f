// Stand-in for the host's DefaultSessionResponseFactory: session id, username and expiry.
package org.graylog2.rest.models.system.sessions.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.apache.shiro.session.Session;

public class DefaultSessionResponseFactory implements SessionResponseFactory {
    private final ObjectMapper objectMapper;

    @Inject
    public DefaultSessionResponseFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public JsonNode forSession(Session session) {
        return toJsonNode(Map.of("valid_until", getValidUntil(session), "session_id", session.getId().toString(),
                "username", String.valueOf(session.getAttribute("username"))));
    }

    /**
     * The session expires its timeout after its last access.
     */
    protected Date getValidUntil(Session session) {
        return new Date(session.getLastAccessTime().getTime() + session.getTimeout());
    }

    protected JsonNode toJsonNode(Object response) {
        return objectMapper.valueToTree(response);
    }
}
