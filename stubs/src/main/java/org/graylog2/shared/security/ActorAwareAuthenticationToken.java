// Stand-in for the host's ActorAwareAuthenticationToken: a login token that knows who acts.
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationToken;
import org.graylog2.audit.AuditActor;

public interface ActorAwareAuthenticationToken extends AuthenticationToken {
    AuditActor getActor();
}
