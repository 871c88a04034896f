/*
 * Defines what every archive backend offers: its name and description, the paths archives are
 * written under, creating and restoring an index archive while reporting to a progress monitor,
 * deleting one by its catalog entry, and reading archive metadata back. ArchiveBackendFactory
 * picks the implementation from the stored settings type.
 */
package org.zennoren.plugins.archive.backends;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;

/**
 * A place where index archives are written to, found, restored from and deleted.
 */
public interface ArchiveBackend {
    String id();

    String title();

    String description();

    Path outputPath(String archiveId, DateTime creationDate);

    Path outputRootPath();

    ArchivingProgressMonitor createProgressMonitor(String indexName);

    /**
     * An empty includedStreams means every document is archived, which is what
     * IncludedStreamsBuilder returns when no stream is excluded.
     */
    void createArchive(String archiveId, String indexName, Optional<Set<String>> includedStreams,
                       ArchivingProgressMonitor monitor, DateTime archiveCreationDate, long totalDocuments) throws ArchivingException;

    /**
     * The wrapper's write alias is the target index name, so restored documents go to that one
     * index.
     */
    void restoreArchive(IndexArchiveMetadata metadata, ArchiveIndexSetWrapper indexSet, ArchivingProgressMonitor monitor) throws ArchivingException;

    void deleteArchive(CatalogEntryDTO entry);

    Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException;

    Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException;

    ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig);
}
