/*
 * Immutable catalog form of a segment. It has the same fields and JSON names as the archive's own
 * segment type, but it is created through a factory instead of a builder.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

/**
 * A segment of an archive as the catalog stores it.
 */
@AutoValue
public abstract class SegmentDTO {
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

    /**
     * Jackson reads stored segments through this factory. The generated constructor throws
     * NullPointerException if path, compression type or checksum is null. The two sizes are
     * primitives, so Jackson sets them to 0 when they are missing from the JSON.
     */
    @JsonCreator
    public static SegmentDTO create(@JsonProperty("path") String path,
                                    @JsonProperty("size") long size,
                                    @JsonProperty("raw_size") long rawSize,
                                    @JsonProperty("compression_type") CompressionStreamFactory.Type compressionType,
                                    @JsonProperty("checksum") Checksum checksum) {
        return new AutoValue_SegmentDTO(path, size, rawSize, compressionType, checksum);
    }
}
