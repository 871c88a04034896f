/*
 * JSON body for creating a forwarder input: title, input type and configuration map, read by
 * Jackson through the create factory into an immutable AutoValue. The input profile is not in the
 * body; ForwarderInputService.create takes its id separately.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class CreateForwarderInputRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("configuration")
    public abstract Map<String, Object> configuration();

    @JsonCreator
    public static CreateForwarderInputRequest create(@JsonProperty("title") String title,
                                                     @JsonProperty("type") String type,
                                                     @JsonProperty("configuration") Map<String, Object> configuration) {
        // AutoValue rejects a null title, type or configuration with NullPointerException, so a
        // body lacking one fails to deserialize.
        return new AutoValue_CreateForwarderInputRequest(title, type, configuration);
    }
}
