/*
 * Builds the JSON body that describes a session, extending the default factory by adding the Okta
 * id token stored on the session.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import javax.inject.Inject;

import org.apache.shiro.session.Session;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaSessionResponseFactory extends DefaultSessionResponseFactory {
    private static final Logger log = LoggerFactory.getLogger(OktaSessionResponseFactory.class);

    @Inject
    public OktaSessionResponseFactory(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public JsonNode forSession(Session session) {
        final Date validUntil = getValidUntil(session);
        final String id = session.getId().toString();
        // String.valueOf turns a missing username attribute into the text "null", so the non-null
        // check in OktaSessionResponse never fails here.
        final String username = String.valueOf(session.getAttribute("username"));
        final Object idToken = session.getAttribute("id-token");
        // The token, by contrast, stays a real null when it is absent, since that field is
        // optional.
        final String idTokenString = (null == idToken) ? null : String.valueOf(idToken);
        return toJsonNode(OktaSessionResponse.create(validUntil, id, username, idTokenString));
    }
}
