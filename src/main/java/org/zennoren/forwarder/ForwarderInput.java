/*
 * Holds one input of a forwarder's configuration as an immutable value whose accessors map to the
 * JSON keys id, title, type, version and configuration; create is the only way to build one.
 */
package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

/**
 * One input as a forwarder receives it in its configuration.
 */
@AutoValue
public abstract class ForwarderInput {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("version")
    public abstract int version();

    @JsonProperty("configuration")
    public abstract Map<String, Object> configuration();

    /**
     * AutoValue rejects a null id, title, type or configuration here; version is a primitive and
     * cannot be null.
     */
    public static ForwarderInput create(String id, String title, String type, int version, Map<String, Object> configuration) {
        return new AutoValue_ForwarderInput(id, title, type, version, configuration);
    }
}
