/*
 * Writes one index into an archive directory on the local filesystem and manages those archives
 * afterwards. createArchive refuses an existing directory, creates it, and has indexTools scroll
 * the index in batches. Each batch goes through writeDocuments into a JSON segment writer, which
 * reports per-segment data to a SegmentMetadataCollector while the monitor counts documents and
 * tracks timestamps. Only a complete, uncancelled run gets a metadata file and a database record,
 * built from the segment files found in the directory; every failure path removes the whole
 * directory. deleteArchive, load and loadAllMetadata find archives again through the same archive
 * id and creation date path scheme.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.archive.backends.AbstractArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveJobParameters;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataWriter;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonSegmentWriter;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem based backend for storing segmented archives.
 */
public class FSBackend extends AbstractArchiveBackend {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackend.class);

    /**
     * Settings are read through get() at each use, so the metadata filename, segment prefix,
     * compression and checksum type are not cached in this object.
     */
    private final ArchiveConfigProvider archiveConfigProvider;
    private final IndexTools indexTools;
    /**
     * Number of documents requested per scroll batch, injected by name; it is also how many
     * documents writeDocuments receives per call.
     */
    private final int scrollBatchSize;
    /**
     * Turns the DTO parsed from a metadata JSON file into IndexArchiveMetadata in readFile.
     */
    private final IndexArchiveMetadata.Converter converter;
    private final IndexArchiveMetadataGenerator metadataGenerator;

    /**
     * Assisted-inject factory: callers pass only the backend config, and the injector supplies the
     * other constructor arguments.
     */
    public interface Factory {
        FSBackend create(ArchiveBackendConfig config);
    }

    @Inject
    public FSBackend(@Assisted final ArchiveBackendConfig config,
                     final ArchiveConfigProvider archiveConfigProvider,
                     final OutputTemplate.Factory outputTemplateFactory,
                     final IndexTools indexTools,
                     final NodeId nodeId,
                     final ArchiveObjectMapperProvider objectMapperProvider,
                     @Named("archive_scroll_batch_size") final int scrollBatchSize,
                     final ArchiveMetadataService archiveMetadataService,
                     final ActivityWriter activityWriter,
                     final NotificationService notificationService,
                     final IndexArchiveMetadataGenerator metadataGenerator,
                     final Messages messages) {
        // The superclass keeps the shared collaborators; archiveConfig, archiveMetadataService,
        // id(), title(), outputPath, outputRootPath and getObjectMapper used below come from it.
        super(config, outputTemplateFactory, messages, objectMapperProvider, archiveConfigProvider, activityWriter, notificationService, nodeId,
                archiveMetadataService);
        this.archiveConfigProvider = archiveConfigProvider;
        this.indexTools = indexTools;
        this.scrollBatchSize = scrollBatchSize;
        this.converter = new IndexArchiveMetadata.Converter();
        this.metadataGenerator = metadataGenerator;
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(final String indexName) {
        // A fresh monitor per index run; createArchive later reads its processed count,
        // cancellation flag and min/max timestamps.
        return new ArchivingProgressMonitor(indexName);
    }

    @Override
    public void createArchive(final String archiveId,
                              final String indexName,
                              final Optional<Set<String>> includedStreams,
                              final ArchivingProgressMonitor monitor,
                              final DateTime archiveCreationDate,
                              final long totalDocuments) throws ArchivingException {
        // The directory is derived from the archive id and creation date, and deleteArchive, load
        // and loadAllMetadata recompute it from the same pair, so both values must match what the
        // catalog stores.
        final Path outputPath = outputPath(archiveId, archiveCreationDate);
        final ArchiveJobParameters jobParameters = ArchiveJobParameters.create(indexName, includedStreams, archiveId, outputPath, totalDocuments, archiveCreationDate);

        // Thrown before anything is created, so an existing archive is neither overwritten nor
        // deleted, and no segments get mixed into it.
        if (Files.exists(outputPath)) {
            LOG.warn("Archive \"{}\" for index \"{}\" already exists, not running archive job!", archiveId, indexName);
            throw new ArchivingException();
        }

        try {
            Files.createDirectories(outputPath);
        } catch (IOException e) {
            LOG.error("Unable to create archive path: " + outputPath, e);
            throw new ArchivingException();
        }

        // Started after the directory exists, so the recorded creation duration covers segment
        // writing but not metadata writing.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final SegmentMetadataCollector segmentMetadataCollector = new SegmentMetadataCollector();
        // On a writer or scroll failure this deletes the directory itself and throws, so the
        // checks below only run after the scroll has returned.
        archiveIntoSegments(jobParameters, monitor, segmentMetadataCollector);
        final long processedDocuments = monitor.getProcessedDocuments();

        // Cancellation deletes the partial output and returns normally, without an exception and
        // without metadata or a database record.
        if (monitor.isCancelled()) {
            LOG.warn("Archiving job has been cancelled. Wrote {} out of {} documents.", processedDocuments, totalDocuments);
            deleteIncompleteArchive(outputPath);
            return;
        }
        // A write error or an early stop makes the count fall short; for example 998 processed of
        // 1000 expected deletes the directory, notifies the user and throws, so callers keep the
        // index. A count above the total passes this check.
        if (processedDocuments < totalDocuments) {
            LOG.error("Archived only {} out of {} documents of index {}, not deleting/closing index {}",
                    processedDocuments, totalDocuments, indexName, indexName);
            deleteIncompleteArchive(outputPath);
            urgentUserNotify(
                    String.format(Locale.ENGLISH, "Error archiving index %s", indexName),
                    String.format(Locale.ENGLISH, "Archived only %d out of %d documents of index %s, not deleting/closing index %s",
                            processedDocuments, totalDocuments, indexName, indexName)
            );
            throw new ArchivingException();
        }

        final Duration creationDuration = Duration.millis(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        // Runs only when every expected document was written, so a metadata file in a directory
        // marks a complete archive.
        createArchiveMetaData(jobParameters, monitor, creationDuration, segmentMetadataCollector);
        LOG.info("Archived {} out of {} documents in index {}.", processedDocuments, totalDocuments, indexName);
    }

    private void createArchiveMetaData(final ArchiveJobParameters jobParameters,
                                       final ArchivingProgressMonitor monitor,
                                       final Duration creationDuration,
                                       final SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        final Path outputPath = jobParameters.outputPath();
        // Catches any exception, including runtime ones from building the segment list, so every
        // failure here removes the whole directory, even one whose metadata file was already
        // written.
        try {
            final IndexArchiveMetadata metadata = buildMetadata(jobParameters, segmentMetadataCollector, creationDuration, monitor.getTimestampMin(), monitor.getTimestampMax());
            writeMetadata(metadata, outputPath);
        } catch (Exception e) {
            LOG.error("Unable to write archive metadata to file: {}", outputPath.resolve(archiveConfigProvider.get().metadataFilename()), e);
            deleteIncompleteArchive(outputPath);
            urgentUserNotify(
                    String.format(Locale.ENGLISH, "Error archiving index %s", jobParameters.indexName()),
                    "Unable to write archive metadata"
            );
            throw new ArchivingException(e);
        }
    }

    private void archiveIntoSegments(final ArchiveJobParameters jobParameters,
                                     final ArchivingProgressMonitor monitor,
                                     final SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        final ArchiveSegmentWriter segmentWriter;
        try {
            // Writes segment files into the output directory and reports each segment's size and
            // hash to the collector that buildMetadata reads later; the listener argument does
            // nothing.
            segmentWriter = new JsonSegmentWriter(jobParameters.outputPath(),
                    archiveConfig,
                    segmentMetadataCollector,
                    getObjectMapper(),
                    listener -> {});
        } catch (IOException e) {
            LOG.error("Unable to create JSON segment writer for archive", e);
            deleteIncompleteArchive(jobParameters.outputPath());
            throw new ArchivingException(e);
        }

        LOG.info("Archiving {} documents for index: {} (batch-size={})",
                jobParameters.totalDocuments(),
                jobParameters.indexName(),
                scrollBatchSize);

        try {
            // Scrolls just this one index, optionally limited to the included streams; the
            // callback's boolean result, false on cancellation or write error, is returned to
            // scrollIndices.
            indexTools.scrollIndices(Sets.newHashSet(jobParameters.indexName()),
                    jobParameters.includedStreams(),
                    scrollBatchSize,
                    (indexDocuments) -> writeDocuments(indexDocuments, segmentWriter, monitor));
        } catch (final Exception e) {
            LOG.error("Error while reading from index " + jobParameters.indexName(), e);
            deleteIncompleteArchive(jobParameters.outputPath());
            throw new ArchivingException(e);
        } finally {
            // The writer is closed on both success and failure; a close error is only logged, so
            // it changes neither the outcome nor the exception thrown.
            try {
                segmentWriter.close();
            } catch (IOException e) {
                LOG.error("Unable to close segment writer", e);
            }
        }

    }

    @Override
    public void deleteArchive(final CatalogEntryDTO entry) {
        // Guards against deleting files of an archive recorded for a different backend, since both
        // could compute paths from the same id and date.
        if (!this.id().equals(entry.backendId())) {
            throw new IllegalArgumentException("Catalog entry <" + entry.id() + "> does not belong to backend <" + this.id() + ">");
        }

        final Path path = outputPath(entry.archiveId(), entry.createdAt());
        try {
            // A missing path, or a regular file in its place, counts as already deleted and
            // returns silently.
            if (!Files.exists(path) || !Files.isDirectory(path)) {
                return;
            }
            // Only segments listed in the catalog entry are removed; any other file stays and
            // later keeps the directory from being deleted.
            for (SegmentDTO segment : entry.segments()) {
                final Path segmentFile = path.resolve(segment.path());
                if (Files.exists(segmentFile)) {
                    LOG.debug("Deleting archive segment <{}>", segmentFile);
                    Files.delete(segmentFile);
                }
            }

            final Path metadataFile = path.resolve(archiveConfigProvider.get().metadataFilename());
            if (Files.exists(metadataFile)) {
                LOG.debug("Deleting archive metadata <{}>", metadataFile);
                Files.delete(metadataFile);
            }

            // The directory is removed only when nothing is left in it; the try-with-resources
            // closes the directory listing.
            try (final Stream<Path> stream = Files.list(path)) {
                if (stream.count() == 0) {
                    LOG.debug("Deleting archive directory <{}>", path);
                    Files.delete(path);
                } else {
                    LOG.warn("Skipping deletion of <{}> because the directory is not empty!", path);
                }
            }
        } catch (IOException e) {
            LOG.error("Error deleting archive <{}>", path, e);
        }
    }

    /**
     * Removes the directory recursively with all its contents; failure is only logged, so callers
     * continue with their own error handling.
     */
    public void deleteIncompleteArchive(final Path path) {
        try {
            LOG.info("Deleting incomplete archive in path <{}>", path);
            FileUtils.deleteDirectory(path.toFile());
        } catch (IOException e) {
            LOG.error("Couldn't delete incomplete archive in path <{}>", path, e);
        }
    }

    @Override
    public Optional<IndexArchiveMetadata> load(final CatalogEntryDTO catalogEntry) throws IOException {
        // The metadata filename is read at call time, so it must match the one used when the
        // archive was written.
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();
        final Path path = outputPath(catalogEntry.archiveId(), catalogEntry.createdAt()).resolve(metadataFilename);

        if (!Files.exists(path)) {
            LOG.debug("Archive metadata does not exist: {}", path);
            return Optional.empty();
        }

        // readFile returns null when parsing fails, which this reports the same way as a missing
        // file: as an empty Optional.
        return Optional.ofNullable(readFile(path));
    }

    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException {
        final ImmutableSet.Builder<IndexArchiveMetadata> builder = ImmutableSet.builder();
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();
        // preVisitDirectory runs for every directory under the root, the root included;
        // directories with no metadata file are only descended into.
        Files.walkFileTree(outputRootPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                final Path metadataFile = dir.resolve(metadataFilename);
                if (!Files.exists(metadataFile)) {
                    // Not an archive directory
                    return FileVisitResult.CONTINUE;
                }
                final IndexArchiveMetadata metadata = readFile(metadataFile);
                // Unparseable metadata was already logged by readFile and is skipped so one
                // damaged archive does not stop the scan.
                if (metadata == null) {
                    return FileVisitResult.CONTINUE;
                }
                // Only accept archives located at this backend's output path
                final Path path = outputPath(metadata.archiveId(), metadata.createdAt());
                // This checks only that the path derived from the metadata exists, not that it
                // equals dir, so metadata found elsewhere is accepted whenever such a directory is
                // present.
                if (Files.exists(path)) {
                    builder.add(metadata);
                } else {
                    LOG.warn("Skipping archive <{}> - it doesn't belong to backend <{}>", metadata.archiveId(), title());
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Being a set, equal metadata found in more than one directory appears only once in the
        // result.
        return builder.build();
    }

    @Override
    protected InputStream getSegmentInputStream(Path segmentPath) throws IOException {
        // The caller owns the returned stream and must close it.
        return Files.newInputStream(segmentPath);
    }

    @Nullable
    private IndexArchiveMetadata readFile(final Path path) {
        try (final InputStream inputStream = Files.newInputStream(path)) {
            return converter.fromDto(getObjectMapper().readValue(inputStream, converter.dtoClass()));
        } catch (IOException e) {
            LOG.error("Unable to parse JSON file: " + path, e);
        }
        return null;
    }

    private IndexArchiveMetadata buildMetadata(final ArchiveJobParameters jobParameters,
                                               final SegmentMetadataCollector metadataCollector,
                                               final Duration creationDuration,
                                               final long timestampMin, final long timestampMax) throws IOException {
        // Segments are taken from the files actually in the directory rather than from the
        // collector alone; a file counts as a segment only when its name starts with the
        // configured prefix.
        try (final Stream<Path> stream = Files.list(jobParameters.outputPath())) {
            final Set<IndexArchiveSegment> segments = stream
                    .filter(path -> path.getFileName().toString().startsWith(archiveConfigProvider.get().segmentFilenamePrefix()))
                    .map(path -> {
                        final String segmentName = path.getFileName().toString();
                        final SegmentMetadataCollector.Metadata segmentMetadata = metadataCollector.getSegment(segmentName);
                        // size is the on-disk file size, while rawSize and the checksum hash come
                        // from what the collector recorded while writing, looked up by file name.
                        return IndexArchiveSegment.builder()
                                .path(segmentName)
                                .size(getFileSize(path))
                                .rawSize(segmentMetadata.uncompressedSize())
                                .compressionType(archiveConfigProvider.get().segmentCompressionType())
                                .checksum(Checksum.of(segmentMetadata.getHash(), archiveConfigProvider.get().segmentChecksumType()))
                                .build();
                    })
                    .collect(Collectors.toSet());
            // The monitor's epoch-millisecond minimum and maximum are turned into UTC DateTimes
            // for the metadata's time range.
            return metadataGenerator.createMetadata(jobParameters, segments, creationDuration, new DateTime(timestampMin, DateTimeZone.UTC), new DateTime(timestampMax, DateTimeZone.UTC));
        }
    }

    private void writeMetadata(IndexArchiveMetadata metadata, Path outputPath) throws IOException {
        // The file is written before the database record, so a failed save leaves a file that
        // createArchiveMetaData then deletes along with the directory.
        Path metadataFile = outputPath.resolve(archiveConfigProvider.get().metadataFilename());
        JsonMetadataWriter.write(metadataFile, metadata, getObjectMapper());
        this.archiveMetadataService.save(DtoConverter.toDbDto(metadata, this.id()));
    }
    
    /**
     * Handles one scroll batch, checking cancellation before each document so a cancel stops
     * inside a batch; for example, a cancel after 200 of 500 documents leaves 200 counted and
     * returns false.
     */
    private boolean writeDocuments(final Collection<IndexDocument> indexDocuments,
                                   final ArchiveSegmentWriter segmentWriter,
                                   final ArchivingProgressMonitor monitor) {

        for (IndexDocument indexDocument : indexDocuments) {
            if (monitor.isCancelled()) {
                return false;
            }
            try {
                segmentWriter.write(indexDocument);
                // Counted only after a successful write, which makes the processed count the
                // number of documents actually in segments; createArchive compares that count with
                // the total.
                monitor.addProcessedDocuments(1);
                // Feeds the running minimum and maximum that become the archive's time range in
                // buildMetadata.
                monitor.trackTimestamp(indexDocument.getTimestamp().getMillis());
            } catch (IOException e) {
                LOG.error("Unable to write index document to segment: {}", indexDocument, e);
                return false;
            }
        }
        LOG.debug("Documents written successfully: {}", indexDocuments.size());
        return true;
    }

    /**
     * Returns -1 instead of throwing, so one unreadable file still yields a segment entry, with -1
     * recorded as its size.
     */
    private long getFileSize(final Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            LOG.error("Error getting file size for " + path, e);
        }
        return -1L;
    }

}
