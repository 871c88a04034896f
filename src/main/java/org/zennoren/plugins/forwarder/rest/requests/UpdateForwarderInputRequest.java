/*
 * JSON body for changing a forwarder input; it carries only title and configuration, so type and
 * profile are not part of it.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class UpdateForwarderInputRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("configuration")
    public abstract Map<String, Object> configuration();

    @JsonCreator
    public static UpdateForwarderInputRequest create(@JsonProperty("title") String title,
                                                     @JsonProperty("configuration") Map<String, Object> configuration) {
        // Both values must be non-null; AutoValue throws NullPointerException otherwise.
        return new AutoValue_UpdateForwarderInputRequest(title, configuration);
    }
}
