/*
 * Immutable catalog record of one archive, read and written as a MongoDB document by MongoJack and
 * Jackson. Jackson builds it through the builder, and toBuilder lets a stored entry be copied with
 * some fields changed. Its segments are a list, so they keep the order in which they were written.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An archive as the catalog stores it, with the backend it was written to.
 */
@AutoValue
@JsonDeserialize(builder = CatalogEntryDTO.Builder.class)
public abstract class CatalogEntryDTO {
    /**
     * The catalog query by archive id uses this same constant, so renaming the property here also
     * changes what that query matches.
     */
    public static final String FIELD_ARCHIVE_ID = "archive_id";

    /**
     * Stored as the document's _id and held here as a string. It is null on an entry that has not
     * been saved yet, which is why it is the only nullable property.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("backend_id")
    public abstract String backendId();

    @JsonProperty(FIELD_ARCHIVE_ID)
    public abstract String archiveId();

    @JsonProperty("index_name")
    public abstract String indexName();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("document_count")
    public abstract long documentCount();

    @JsonProperty("timestamp_min")
    public abstract DateTime timestampMin();

    @JsonProperty("timestamp_max")
    public abstract DateTime timestampMax();

    @JsonProperty("segments")
    public abstract List<SegmentDTO> segments();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Every property except id must be set before build(), which otherwise throws
         * IllegalStateException. This also applies to entries read back from the database.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_CatalogEntryDTO.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("backend_id")
        public abstract Builder backendId(String backendId);

        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String archiveId);

        @JsonProperty("index_name")
        public abstract Builder indexName(String indexName);

        @JsonProperty("created_at")
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty("document_count")
        public abstract Builder documentCount(long documentCount);

        @JsonProperty("timestamp_min")
        public abstract Builder timestampMin(DateTime timestampMin);

        @JsonProperty("timestamp_max")
        public abstract Builder timestampMax(DateTime timestampMax);

        @JsonProperty("segments")
        public abstract Builder segments(List<SegmentDTO> segments);

        public abstract CatalogEntryDTO build();
    }
}
