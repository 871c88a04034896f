// Stand-in for the host server's IOState: the states an input can be in.
package org.graylog2.plugin;

public class IOState {
    public enum Type {
        RUNNING,
        STOPPED
    }
}
