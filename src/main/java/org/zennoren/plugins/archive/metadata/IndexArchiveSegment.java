/*
 * Immutable value describing one stored segment file. Jackson builds it through the same builder
 * that code uses when it reads the metadata back, so the JSON names on the getters and on the
 * builder setters must stay equal. The catalog's segment record carries the same five fields under
 * the same names.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

/**
 * One segment file of an archive: its path, its size as stored and uncompressed, how it is
 * compressed and its checksum.
 */
@AutoValue
@JsonDeserialize(builder = IndexArchiveSegment.Builder.class)
public abstract class IndexArchiveSegment {
    @JsonProperty("path")
    public abstract String path();

    @JsonProperty("size")
    public abstract long size();

    @JsonProperty("raw_size")
    public abstract long rawSize();

    @JsonProperty("compression_type")
    public abstract CompressionStreamFactory.Type compressionType();

    @JsonProperty("checksum")
    public abstract Checksum checksum();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this to start a builder, then the setters named by the JSON properties,
         * then build(). The generated build() throws IllegalStateException if any of the five
         * properties was never set, and that includes the two longs.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_IndexArchiveSegment.Builder();
        }

        @JsonProperty("path")
        public abstract Builder path(String path);

        @JsonProperty("size")
        public abstract Builder size(long size);

        @JsonProperty("raw_size")
        public abstract Builder rawSize(long rawSize);

        @JsonProperty("compression_type")
        public abstract Builder compressionType(CompressionStreamFactory.Type compressionType);

        @JsonProperty("checksum")
        public abstract Builder checksum(Checksum checksum);

        public abstract IndexArchiveSegment build();
    }
}
