/*
 * Decides from a forwarder's last-seen time whether it counts as connected, and builds state
 * filters and per-forwarder context maps from that check. The current time is read on every call,
 * so the same forwarder can change state between calls.
 */
package org.zennoren.plugins.forwarder;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

/**
 * A forwarder is connected while its last contact is no older than the connection timeout.
 */
public class ForwarderContextService {
    private final int connectionTimeoutSeconds;

    @Inject
    public ForwarderContextService(@Named("forwarder_connection_timeout_seconds") int connectionTimeoutSeconds) {
        this.connectionTimeoutSeconds = connectionTimeoutSeconds;
    }

    public boolean isConnected(ForwarderDto forwarder) {
        // The comparison is strictly after the cutoff. With a 60-second timeout, a forwarder last
        // seen 59 seconds ago is connected, and one last seen exactly 60 seconds ago is not.
        return forwarder.lastSeenAt().isAfter(DateTime.now().minusSeconds(connectionTimeoutSeconds));
    }

    /**
     * "connected" keeps the connected forwarders, "disconnected" the others, any other state all.
     */
    public Predicate<ForwarderDto> filterByState(String state) {
        // Case is ignored, and a null state falls through to the match-all filter.
        if ("connected".equalsIgnoreCase(state)) {
            return this::isConnected;
        }
        if ("disconnected".equalsIgnoreCase(state)) {
            return forwarder -> !isConnected(forwarder);
        }
        return forwarder -> true;
    }

    /**
     * Per forwarder id, whether that forwarder is connected.
     */
    public Map<String, Map<String, Object>> contextFor(Collection<ForwarderDto> forwarders) {
        // If two forwarders share an id, the entry of the first one is kept.
        return forwarders.stream().collect(Collectors.toMap(ForwarderDto::id,
                forwarder -> ImmutableMap.of("is_connected", isConnected(forwarder)), (a, b) -> a));
    }
}
