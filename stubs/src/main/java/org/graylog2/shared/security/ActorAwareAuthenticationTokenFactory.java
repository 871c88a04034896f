// Stand-in for the host's ActorAwareAuthenticationTokenFactory: turns a login body into a token.
package org.graylog2.shared.security;

import com.fasterxml.jackson.databind.JsonNode;

public interface ActorAwareAuthenticationTokenFactory {
    ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody);
}
