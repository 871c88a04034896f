// Stand-in for the host's UserDeletedEvent: posted on the event bus when a user was deleted.
package org.zennoren.security.events;

public class UserDeletedEvent {
    private final String userName;

    public UserDeletedEvent(String userName) {
        this.userName = userName;
    }

    public String userName() {
        return userName;
    }
}
