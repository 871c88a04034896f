// Stand-in for the host's ActorAwareUsernamePasswordToken: a username and password login.
package org.graylog2.shared.security;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.graylog2.audit.AuditActor;

public class ActorAwareUsernamePasswordToken extends UsernamePasswordToken implements ActorAwareAuthenticationToken {
    private final AuditActor actor;

    public ActorAwareUsernamePasswordToken(String username, String password, AuditActor actor) {
        super(username, password);
        this.actor = actor;
    }

    @Override
    public AuditActor getActor() {
        return actor;
    }
}
