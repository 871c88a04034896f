/*
 * Turns the configured excluded streams into the set of streams to archive.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.graylog2.streams.StreamService;

/**
 * Turns the excluded streams into the streams to archive.
 */
public class IncludedStreamsBuilder {
    private final StreamService streamService;

    @Inject
    public IncludedStreamsBuilder(StreamService streamService) {
        this.streamService = streamService;
    }

    /**
     * Nothing excluded gives an empty Optional (no filtering); else all other streams.
     */
    public Optional<Set<String>> fromExcludedStreams(Set<String> excludedStreams) {
        if (excludedStreams.isEmpty()) {
            return Optional.empty();
        }
        // With streams a, b and c and b excluded this gives a and c; unknown excluded ids are
        // ignored, and the copy keeps later stream changes out of the result.
        return Optional.of(Sets.difference(streamService.loadAllIds(), excludedStreams).immutableCopy());
    }
}
