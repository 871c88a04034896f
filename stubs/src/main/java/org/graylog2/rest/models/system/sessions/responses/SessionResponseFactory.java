// Stand-in for the host's SessionResponseFactory: the body the host answers a login with.
package org.graylog2.rest.models.system.sessions.responses;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.shiro.session.Session;

public interface SessionResponseFactory {
    JsonNode forSession(Session session);
}
