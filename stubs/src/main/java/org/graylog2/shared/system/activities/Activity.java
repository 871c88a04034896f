// Stand-in for the host's Activity: an entry of the system activity log.
package org.graylog2.shared.system.activities;

public class Activity {
    private final String message;
    private final Class<?> caller;

    public Activity(String message, Class<?> caller) {
        this.message = message;
        this.caller = caller;
    }

    @Override
    public String toString() {
        return caller.getSimpleName() + ": " + message;
    }
}
