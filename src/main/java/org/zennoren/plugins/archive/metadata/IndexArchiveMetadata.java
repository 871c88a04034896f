/*
 * Describes a finished archive in two forms: the IndexArchiveMetadata value used in code, and
 * FileDTO, the versioned JSON layout of its metadata file. Converter maps between them, turning
 * the creation duration into milliseconds and stamping version 1 on write. Reading a file means
 * deserializing into dtoClass() and then calling fromDto.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * What an archive holds: the index it was made of, when and how long it took, the time range and
 * count of its documents, and its segments.
 */
@AutoValue
public abstract class IndexArchiveMetadata {
    public abstract String archiveId();

    public abstract String indexName();

    public abstract DateTime createdAt();

    public abstract Duration creationDuration();

    public abstract long documentCount();

    public abstract DateTime timestampMin();

    public abstract DateTime timestampMax();

    /**
     * An empty Optional means the archive was not filtered by stream, as when
     * IncludedStreamsBuilder finds nothing excluded.
     */
    public abstract Optional<Set<String>> includedStreams();

    public abstract Set<IndexArchiveSegment> segments();

    /**
     * AutoValue rejects null for every argument except the primitive documentCount.
     */
    public static IndexArchiveMetadata create(String archiveId, String indexName, DateTime createdAt, Duration creationDuration,
                                              long documentCount, DateTime timestampMin, DateTime timestampMax,
                                              Optional<Set<String>> includedStreams, Set<IndexArchiveSegment> segments) {
        return new AutoValue_IndexArchiveMetadata(archiveId, indexName, createdAt, creationDuration, documentCount,
                timestampMin, timestampMax, includedStreams, segments);
    }

    /**
     * The form of the metadata in the archive's JSON file (version 1).
     */
    @AutoValue
    public abstract static class FileDTO {
        /**
         * Converter.toDto always writes 1; fromDto never reads it, so files of any version are
         * read with this same layout.
         */
        @JsonProperty("version")
        public abstract int version();

        @JsonProperty("archive_id")
        public abstract String archiveId();

        @JsonProperty("index_name")
        public abstract String indexName();

        @JsonProperty("created_at")
        public abstract DateTime createdAt();

        /**
         * Kept as plain milliseconds: a 90 second run is stored as 90000.
         */
        @JsonProperty("creation_duration_ms")
        public abstract long creationDurationMillis();

        @JsonProperty("document_count")
        public abstract long documentCount();

        @JsonProperty("timestamp_min")
        public abstract DateTime timestampMin();

        @JsonProperty("timestamp_max")
        public abstract DateTime timestampMax();

        @JsonProperty("included_streams")
        public abstract Optional<Set<String>> includedStreams();

        @JsonProperty("segments")
        public abstract Set<IndexArchiveSegment> segments();

        /**
         * Jackson builds the DTO only through this creator, mapping each JSON key to its argument.
         */
        @JsonCreator
        public static FileDTO create(@JsonProperty("version") int version,
                                     @JsonProperty("archive_id") String archiveId,
                                     @JsonProperty("index_name") String indexName,
                                     @JsonProperty("created_at") DateTime createdAt,
                                     @JsonProperty("creation_duration_ms") long creationDurationMillis,
                                     @JsonProperty("document_count") long documentCount,
                                     @JsonProperty("timestamp_min") DateTime timestampMin,
                                     @JsonProperty("timestamp_max") DateTime timestampMax,
                                     @JsonProperty("included_streams") Optional<Set<String>> includedStreams,
                                     @JsonProperty("segments") Set<IndexArchiveSegment> segments) {
            return new AutoValue_IndexArchiveMetadata_FileDTO(version, archiveId, indexName, createdAt, creationDurationMillis,
                    documentCount, timestampMin, timestampMax, includedStreams, segments);
        }
    }

    /**
     * Converts the metadata to and from its JSON file form.
     */
    public static class Converter {
        /**
         * Gives the class to deserialize the metadata file into, before the result is passed to
         * fromDto.
         */
        public Class<FileDTO> dtoClass() {
            return FileDTO.class;
        }

        public FileDTO toDto(IndexArchiveMetadata metadata) {
            // Only the duration changes form here; the other values are handed over without
            // conversion, so toDto followed by fromDto gives back equal metadata.
            return FileDTO.create(1, metadata.archiveId(), metadata.indexName(), metadata.createdAt(),
                    metadata.creationDuration().getMillis(), metadata.documentCount(), metadata.timestampMin(),
                    metadata.timestampMax(), metadata.includedStreams(), metadata.segments());
        }

        public IndexArchiveMetadata fromDto(FileDTO dto) {
            // Duration.millis rebuilds the duration from the stored milliseconds, and the version
            // value is dropped.
            return create(dto.archiveId(), dto.indexName(), dto.createdAt(), Duration.millis(dto.creationDurationMillis()),
                    dto.documentCount(), dto.timestampMin(), dto.timestampMax(), dto.includedStreams(), dto.segments());
        }
    }
}
