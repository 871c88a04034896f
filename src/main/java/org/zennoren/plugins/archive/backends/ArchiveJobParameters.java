/*
 * Immutable bundle of one archive job's inputs: the index, the optional stream filter, the archive
 * id, the output directory, the document total and the creation time.
 */
package org.zennoren.plugins.archive.backends;

import com.google.auto.value.AutoValue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * What one archive job archives and where to.
 */
@AutoValue
public abstract class ArchiveJobParameters {
    public abstract String indexName();

    public abstract Optional<Set<String>> includedStreams();

    public abstract String archiveId();

    public abstract Path outputPath();

    public abstract long totalDocuments();

    public abstract DateTime createdAt();

    public static ArchiveJobParameters create(String indexName, Optional<Set<String>> includedStreams, String archiveId,
                                              Path outputPath, long totalDocuments, DateTime createdAt) {
        return new AutoValue_ArchiveJobParameters(indexName, includedStreams, archiveId, outputPath, totalDocuments, createdAt);
    }

    /**
     * The path of a file with the given name in the output path.
     */
    public String withOutputPath(String name) {
        // Resolves against the output directory: with output path /archives/a1 and name
        // archive-metadata.json it returns /archives/a1/archive-metadata.json; an absolute name is
        // returned as it is.
        return outputPath().resolve(name).toString();
    }
}
