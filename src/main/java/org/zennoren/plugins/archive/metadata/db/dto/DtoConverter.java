/*
 * Maps archive metadata plus a backend id onto a catalog entry, copying each field and converting
 * every segment to its catalog form.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import java.util.Comparator;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;

/**
 * Turns an archive's metadata into its catalog entry.
 */
public class DtoConverter {
    public static CatalogEntryDTO toDbDto(IndexArchiveMetadata metadata, String backendId) {
        // The segments come from a set, so they are sorted by path to give the stored list a fixed
        // order. This is plain string order: "a-0009" comes before "a-0010" only because both
        // numbers have the same width.
        return CatalogEntryDTO.builder()
                .backendId(backendId)
                .archiveId(metadata.archiveId())
                .indexName(metadata.indexName())
                .createdAt(metadata.createdAt())
                .documentCount(metadata.documentCount())
                .timestampMin(metadata.timestampMin())
                .timestampMax(metadata.timestampMax())
                .segments(metadata.segments().stream()
                        .sorted(Comparator.comparing(IndexArchiveSegment::path))
                        .map(s -> SegmentDTO.create(s.path(), s.size(), s.rawSize(), s.compressionType(), s.checksum()))
                        .collect(Collectors.toList()))
                .build();
    }
}
