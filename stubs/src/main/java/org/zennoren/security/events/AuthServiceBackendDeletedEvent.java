// Stand-in for the host's AuthServiceBackendDeletedEvent: posted on the event bus when a login
// backend was deleted.
package org.zennoren.security.events;

public class AuthServiceBackendDeletedEvent {
    private final String authServiceId;

    public AuthServiceBackendDeletedEvent(String authServiceId) {
        this.authServiceId = authServiceId;
    }

    public String authServiceId() {
        return authServiceId;
    }
}
