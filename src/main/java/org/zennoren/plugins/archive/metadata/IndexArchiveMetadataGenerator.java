/*
 * Assembles an archive's metadata from the job parameters and from results the caller measured
 * while writing: the segment set, how long creation took, and the earliest and latest document
 * timestamps. The id, index name, creation time, document count and included streams all come from
 * the job parameters.
 */
package org.zennoren.plugins.archive.metadata;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.zennoren.plugins.archive.backends.ArchiveJobParameters;

/**
 * Builds the metadata of a finished archive.
 */
public class IndexArchiveMetadataGenerator {
    public IndexArchiveMetadata createMetadata(ArchiveJobParameters jobParameters,
                                               Set<IndexArchiveSegment> segments,
                                               Duration creationDuration,
                                               DateTime timestampMin,
                                               DateTime timestampMax) {
        return IndexArchiveMetadata.create(jobParameters.archiveId(), jobParameters.indexName(), jobParameters.createdAt(),
                creationDuration, jobParameters.totalDocuments(), timestampMin, timestampMax,
                jobParameters.includedStreams(), segments);
    }
}
