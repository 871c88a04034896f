/*
 * Immutable pair of a stored forwarder and a map of context values, written by Jackson under the
 * keys forwarder and context, and returned by ForwarderService.get. Jackson cannot read it back,
 * as it has no creator.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

/**
 * One forwarder with its context, in the form of the paginated responses.
 */
@AutoValue
public abstract class ForwarderResponse {
    @JsonProperty("forwarder")
    public abstract ForwarderDto forwarder();

    @JsonProperty("context")
    public abstract Map<String, Object> context();

    public static ForwarderResponse create(ForwarderDto forwarder, Map<String, Object> context) {
        return new AutoValue_ForwarderResponse(forwarder, context);
    }
}
