// Stand-in for the host's Lifecycle: the states the server goes through, posted on the event bus.
package org.graylog2.plugin.lifecycles;

public enum Lifecycle {
    RUNNING,
    HALTING
}
