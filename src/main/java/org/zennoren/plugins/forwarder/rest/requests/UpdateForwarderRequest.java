/*
 * JSON body for changing a forwarder: a required title plus Optional description, hostname and
 * input profile id, read by Jackson through create into an immutable AutoValue. Unlike the create
 * request it has no node id; the forwarder is chosen by the id argument of
 * ForwarderService.update.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

@AutoValue
public abstract class UpdateForwarderRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract Optional<String> description();

    @JsonProperty("hostname")
    public abstract Optional<String> hostname();

    @JsonProperty("input_profile_id")
    public abstract Optional<String> inputProfileId();

    @JsonCreator
    public static UpdateForwarderRequest create(@JsonProperty("title") String title,
                                                @JsonProperty("description") Optional<String> description,
                                                @JsonProperty("hostname") Optional<String> hostname,
                                                @JsonProperty("input_profile_id") Optional<String> inputProfileId) {
        // A null title or a null Optional throws NullPointerException from the generated
        // constructor.
        return new AutoValue_UpdateForwarderRequest(title, description, hostname, inputProfileId);
    }
}
