/*
 * Cluster-wide archive settings: which backend receives archives, which streams are left out, and
 * how segments are named, sized, compressed and checksummed. createDefault gives the values used
 * while nothing is stored.
 */
package org.zennoren.plugins.archive.config;

import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

/**
 * The cluster-wide archive settings.
 */
@AutoValue
public abstract class ArchiveConfig {
    /**
     * The id of the archive backend that new archives go to.
     */
    @Nullable
    public abstract String backendId();

    /**
     * Empty means every stream is archived; IncludedStreamsBuilder turns this set into the streams
     * to keep.
     */
    public abstract Set<String> excludedStreams();

    public abstract int restoreIndexBatchSize();

    public abstract String segmentFilenamePrefix();

    public abstract long maxSegmentSize();

    public abstract CompressionStreamFactory.Type segmentCompressionType();

    public abstract Checksum.Type segmentChecksumType();

    public abstract String metadataFilename();

    /**
     * backendId stays unset and so null, which ArchiveBackendFactory rejects until a backend is
     * chosen; maxSegmentSize is 500 * 1024 * 1024 = 524288000, which still fits the int arithmetic
     * before it widens to long.
     */
    public static ArchiveConfig createDefault() {
        return builder()
                .excludedStreams(Set.of())
                .restoreIndexBatchSize(1000)
                .segmentFilenamePrefix("archive-segment-")
                .maxSegmentSize(500 * 1024 * 1024)
                .segmentCompressionType(CompressionStreamFactory.Type.GZIP)
                .segmentChecksumType(Checksum.Type.CRC32)
                .metadataFilename("archive-metadata.json")
                .build();
    }

    public static Builder builder() {
        return new AutoValue_ArchiveConfig.Builder();
    }

    /**
     * toBuilder starts from every current value, so one setting can be changed without restating
     * the rest.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder backendId(String backendId);

        public abstract Builder excludedStreams(Set<String> excludedStreams);

        public abstract Builder restoreIndexBatchSize(int restoreIndexBatchSize);

        public abstract Builder segmentFilenamePrefix(String segmentFilenamePrefix);

        public abstract Builder maxSegmentSize(long maxSegmentSize);

        public abstract Builder segmentCompressionType(CompressionStreamFactory.Type segmentCompressionType);

        public abstract Builder segmentChecksumType(Checksum.Type segmentChecksumType);

        public abstract Builder metadataFilename(String metadataFilename);

        /**
         * Throws IllegalStateException if any property other than backendId was not set.
         */
        public abstract ArchiveConfig build();
    }
}
