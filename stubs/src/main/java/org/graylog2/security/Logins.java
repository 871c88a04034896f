// Stand-in for the host's login: the login body becomes a token, the active login backend
// authenticates and provisions the user, and the session it starts is answered with the session
// response.
package org.graylog2.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.graylog2.rest.models.system.sessions.responses.SessionResponseFactory;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.zennoren.security.authservice.ProvisionerService;

public class Logins {
    private final ActorAwareAuthenticationTokenFactory tokenFactory;
    private final GlobalAuthServiceConfig authServiceConfig;
    private final Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories;
    private final ProvisionerService provisionerService;
    private final SessionResponseFactory sessionResponseFactory;

    @Inject
    public Logins(ActorAwareAuthenticationTokenFactory tokenFactory,
                  GlobalAuthServiceConfig authServiceConfig,
                  Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories,
                  ProvisionerService provisionerService,
                  SessionResponseFactory sessionResponseFactory) {
        this.tokenFactory = tokenFactory;
        this.authServiceConfig = authServiceConfig;
        this.backendFactories = backendFactories;
        this.provisionerService = provisionerService;
        this.sessionResponseFactory = sessionResponseFactory;
    }

    /**
     * The session response, or empty when the body logs in nobody. A body without credentials is
     * an IllegalArgumentException.
     */
    public Optional<JsonNode> login(JsonNode body) {
        final ActorAwareAuthenticationToken token = tokenFactory.forRequestBody(body);
        final Optional<AuthServiceBackendDTO> active = authServiceConfig.getActiveBackendConfig();
        if (active.isEmpty() || !backendFactories.containsKey(active.get().config().type())) {
            return Optional.empty();
        }
        return backendFactories.get(active.get().config().type()).create(active.get())
                .authenticateAndProvision(token, provisionerService)
                .map(details -> {
                    final Session session = new SimpleSession("127.0.0.1");
                    ((SimpleSession) session).setId(UUID.randomUUID().toString());
                    session.setAttribute("username", details.userDetails().username());
                    details.sessionAttributes().forEach(session::setAttribute);
                    return sessionResponseFactory.forSession(session);
                });
    }
}
