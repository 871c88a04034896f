/*
 * Immutable value naming a forwarder, one of its inputs and the IOState type it should move to,
 * created only through its AutoValue builder. It carries no Jackson or MongoJack annotations, so
 * neither maps it here.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.google.auto.value.AutoValue;

import org.graylog2.plugin.IOState;

/**
 * A request to bring an input on a forwarder into another state.
 */
@AutoValue
public abstract class ForwarderInputStateChangeRequestDto {
    public abstract String forwarderId();

    public abstract String inputId();

    public abstract IOState.Type requestedState();

    public static Builder builder() {
        return new AutoValue_ForwarderInputStateChangeRequestDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder forwarderId(String forwarderId);

        public abstract Builder inputId(String inputId);

        public abstract Builder requestedState(IOState.Type requestedState);

        /**
         * All three fields are required; build throws if one is missing.
         */
        public abstract ForwarderInputStateChangeRequestDto build();
    }
}
