/*
 * Wraps the list of inputs a forwarder must run, serialized under forwarder_inputs, and is built
 * only through its builder.
 */
package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The configuration a forwarder receives as JSON: the inputs it has to run.
 */
@AutoValue
public abstract class RemoteConfiguration {
    @JsonProperty("forwarder_inputs")
    public abstract List<ForwarderInput> forwarderInputs();

    public static Builder builder() {
        return new AutoValue_RemoteConfiguration.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder forwarderInputs(List<ForwarderInput> forwarderInputs);

        /**
         * Throws IllegalStateException when forwarderInputs was never set, since AutoValue
         * requires every non-nullable property.
         */
        public abstract RemoteConfiguration build();
    }
}
