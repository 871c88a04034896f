/*
 * Copies id, title, type, version and configuration from a stored input into the forwarder-side
 * input, in that argument order.
 */
package org.zennoren.plugins.forwarder;

import org.zennoren.forwarder.ForwarderInput;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;

/**
 * Turns a stored input into the form a forwarder receives.
 */
public class ForwarderInputFactory {
    public static ForwarderInput createFromDto(ForwarderInputDto dto) {
        return ForwarderInput.create(dto.id(), dto.title(), dto.type(), dto.version(), dto.configuration());
    }
}
