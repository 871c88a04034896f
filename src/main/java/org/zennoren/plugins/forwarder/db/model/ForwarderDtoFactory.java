package org.zennoren.plugins.forwarder.db.model;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.forwarder.ConfigurationRequest;
import org.joda.time.DateTime;

/**
 * Creates a new, unsaved ForwarderDto from a configuration request. It has no id, both timestamps
 * are set to now, and the title is derived from the sender id.
 */
public abstract class ForwarderDtoFactory {

    public static ForwarderDto create(ConfigurationRequest request) {
        // A null, empty or whitespace-only sender id gives an IllegalArgumentException before
        // anything is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(request.getSenderId()),
                "A sender Forwarder node ID is required.");

        ForwarderDto.Builder builder = ForwarderDto.builder();

        // The two now() calls can differ slightly. Sender id "n1" gives the title "Forwarder
        // [n1]". Optional.of throws if getHostname() returns null. Metrics keep the empty set from
        // builder().
        builder
                .createdAt(DateTime.now())
                .lastSeenAt(DateTime.now())
                .nodeId(request.getSenderId())
                .title(String.format("Forwarder [%s]", request.getSenderId()))
                .hostname(Optional.of(request.getHostname()));

        return builder.build();
    }
}
