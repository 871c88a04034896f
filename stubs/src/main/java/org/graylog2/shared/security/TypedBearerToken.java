// Stand-in for the host's TypedBearerToken: a bearer token with the type of login it is for.
package org.graylog2.shared.security;

import org.graylog2.audit.AuditActor;

public class TypedBearerToken implements ActorAwareAuthenticationToken {
    private final String token;
    private final AuditActor actor;
    private final String type;

    public TypedBearerToken(String token, AuditActor actor, String type) {
        this.token = token;
        this.actor = actor;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    @Override
    public AuditActor getActor() {
        return actor;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
