/*
 * Immutable name and value pair, read from and written to JSON through the annotated create
 * factory.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One metric value that a forwarder reported.
 */
@AutoValue
public abstract class MetricDto {
    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("value")
    public abstract double value();

    @JsonCreator
    public static MetricDto create(@JsonProperty("name") String name, @JsonProperty("value") double value) {
        // A null name makes AutoValue's constructor throw NullPointerException, so such JSON fails
        // to read.
        return new AutoValue_MetricDto(name, value);
    }
}
