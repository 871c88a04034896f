package org.zennoren.plugins.archive.backends.s3;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
import org.zennoren.plugins.archive.job.UploadingArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataWriter;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonSegmentWriter;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3Backend extends AbstractArchiveBackend {

    private static final Logger LOG = LoggerFactory.getLogger(S3Backend.class);
    private final IndexArchiveMetadata.Converter converter;
    /**
     * Converted once from config.settings() in the constructor, so the bucket, spool directory and
     * credentials stay fixed for the life of this instance.
     */
    private final S3BackendSettings backendSettings;
    /**
     * Number of documents requested per scroll batch from indexTools; it is also reported in the
     * start-of-job log line.
     */
    private final int scrollBatchSize;
    private final IndexTools indexTools;
    private IndexArchiveMetadataGenerator metadataGenerator;
    private EncryptedValueService encryptedValueService;
    /**
     * Stays null until the first call to s3BackendClient().
     */
    private S3BackendClient s3BackendClientInstance;

    /**
     * Assisted-injection factory: only the backend config is supplied at create time, and every
     * other constructor argument is injected.
     */
    public interface Factory {
        S3Backend create(ArchiveBackendConfig config);
    }

    @Inject
    public S3Backend(@Assisted final ArchiveBackendConfig config,
                     S3BackendSettings.Converter settingsConverter,
                     ArchiveConfigProvider archiveConfigProvider,
                     OutputTemplate.Factory outputTemplateFactory,
                     IndexArchiveMetadata.Converter converter,
                     ArchiveObjectMapperProvider objectMapperProvider,
                     @Named("archive_scroll_batch_size") final int scrollBatchSize,
                     IndexTools indexTools,
                     Messages messages,
                     ActivityWriter activityWriter,
                     NotificationService notificationService,
                     NodeId nodeId,
                     ArchiveMetadataService archiveMetadataService,
                     IndexArchiveMetadataGenerator metadataGenerator,
                     EncryptedValueService encryptedValueService) {
        super(config, outputTemplateFactory, messages, objectMapperProvider, archiveConfigProvider, activityWriter, notificationService, nodeId, archiveMetadataService);
        this.converter = converter;
        this.scrollBatchSize = scrollBatchSize;
        this.indexTools = indexTools;
        this.metadataGenerator = metadataGenerator;
        this.encryptedValueService = encryptedValueService;
        backendSettings = settingsConverter.fromDto(config.settings());
    }

    /**
     * Every S3 operation in this class goes through here, so uploads, listings, deletes and
     * cleanup share one client built from backendSettings.
     */
    public S3BackendClient s3BackendClient() {
        if (s3BackendClientInstance == null) {
            s3BackendClientInstance = new S3BackendClient(backendSettings);
        }
        return s3BackendClientInstance;
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(final String indexName) {
        // This monitor also counts uploaded documents, and createArchive compares that count with
        // the processed count before accepting an archive.
        return new UploadingArchivingProgressMonitor(indexName);
    }

    @Override
    public void createArchive(final String archiveId,
                              final String indexName,
                              final Optional<Set<String>> includedStreams,
                              final ArchivingProgressMonitor monitor,
                              final DateTime archiveCreationDate,
                              final long totalDocuments) throws ArchivingException {
        // Local and remote layouts mirror each other: segments are spooled under
        // spoolDirectory/outputPath and uploaded under outputPath.
        final Path outputPath = outputPath(archiveId, archiveCreationDate);
        final ArchiveJobParameters jobParameters = ArchiveJobParameters.create(
                indexName,
                includedStreams,
                archiveId,
                outputPath,
                totalDocuments,
                archiveCreationDate
        );
        final Path spoolDirectory = getSpoolDirectory(outputPath);

        // Runs before the stopwatch starts, so the recorded creation duration excludes the
        // existence check, bucket creation and spool directory setup.
        prepareForArchive(jobParameters, spoolDirectory);
        SegmentMetadataCollector segmentMetadataCollector = new SegmentMetadataCollector();
        Stopwatch stopwatch = Stopwatch.createStarted();
        // try-with-resources closes the uploader even when archiveIntoSegments throws. Any
        // exception here, including an ArchivingException from inside, is logged and replaced by a
        // new ArchivingException without a cause.
        try (
                S3Uploader s3Uploader = new S3Uploader(s3BackendClient())
        ) {
            archiveIntoSegments(jobParameters, monitor, s3Uploader, segmentMetadataCollector);
        } catch (Exception e) {
            LOG.warn("Exception in S3Uploader AutoClose", e);
            throw new ArchivingException();
        }

        // Processed documents are those written to segment files; a count above the total still
        // passes the check below. Only segments that were uploaded count as uploaded documents.
        final long processedDocuments = monitor.getProcessedDocuments();

        // The written count appears only in log and notification text; the completeness decision
        // uses the processed and uploaded counts.
        final long writtenDocuments = monitor.getWrittenDocuments();
        final long uploadedDocuments = monitor.getUploadedDocuments();
        // A cancelled job removes its partial data and returns without throwing, and no metadata
        // is written.
        if (monitor.isCancelled()) {
            LOG.warn("Archiving job has been cancelled. Spooled {} and uploaded {} out of {} documents.", writtenDocuments, uploadedDocuments, totalDocuments);
            s3BackendClient().cleanup();
            deleteIncompleteArchive(spoolDirectory, outputPath);

            return;
        } else if (processedDocuments < totalDocuments || uploadedDocuments < processedDocuments) {
            // we haven't archived all documents
            LOG.error("Aborting incomplete Archive. Spooled {} and uploaded {} out of {} documents of index {}, not deleting/closing index {}", writtenDocuments, uploadedDocuments, totalDocuments, indexName, indexName);
            // Fewer processed than expected means the scroll stopped early or a write failed, and
            // fewer uploaded than processed that a segment was not uploaded; the partial archive is
            // removed, the user notified and the index left untouched.
            deleteIncompleteArchive(spoolDirectory, outputPath);
            // The notification reports uploaded, spooled and total counts; for example, 900
            // uploaded of 1000 processed fails the second condition and lands here.
            urgentUserNotify(String.format(Locale.ENGLISH, "Error archiving index %s", indexName),
                    String.format(Locale.ENGLISH, "Uploaded only %d (spooled %d) out of %d documents of index %s, not deleting/closing index %s", uploadedDocuments, writtenDocuments, totalDocuments, indexName, indexName));
            throw new ArchivingException();
        }

        // Measures segment writing, waiting for uploads and the count check.
        final Duration creationDuration = Duration.millis(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

        // Reached only when every expected document was processed and every processed document was
        // uploaded.
        createArchiveMetaData(jobParameters, monitor, creationDuration, segmentMetadataCollector);

        LOG.info("Archived {} out of {} documents in index {}.", processedDocuments, totalDocuments, indexName);
    }

    /**
     * Starts the uploader, builds a segment writer whose callback queues each finished segment for
     * upload, and scrolls the index into it. The writer is closed in every case, and the method
     * then waits for the uploads to finish.
     */
    private void archiveIntoSegments(final ArchiveJobParameters jobParameters,
                                     final ArchivingProgressMonitor monitor,
                                     final S3Uploader s3Uploader,
                                     SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        ArchiveSegmentWriter segmentWriter;
        final Path spoolDirectory = getSpoolDirectory(jobParameters.outputPath());

        try {
            // Started before the writer exists so that the first segment handed to the callback
            // has a running uploader to accept it.
            s3Uploader.start(monitor);

            Consumer<SegmentMetadataCollector.Metadata> uploadCallback = meta -> queueSegmentUpload(s3Uploader, jobParameters.outputPath(), meta);
            segmentWriter = new JsonSegmentWriter(spoolDirectory, archiveConfig, segmentMetadataCollector, getObjectMapper(), uploadCallback);
        } catch (Exception e) {
            LOG.error("Unable to create JSON segment writer for archive <{}>", jobParameters.archiveId(), e);
            // Creating the writer failed, so whatever exists under the output path and in the
            // spool directory is removed before the error propagates.
            deleteIncompleteArchive(spoolDirectory, jobParameters.outputPath());
            throw new ArchivingException(e);
        }

        LOG.info("Archiving {} documents for index: {} (batch-size={}) to S3 bucket {}",
                jobParameters.totalDocuments(),
                jobParameters.indexName(),
                scrollBatchSize,
                backendSettings.bucket());

        try {
            // A single-index set is scrolled, filtered by the optional stream set, and
            // writeDocuments' boolean result is returned to scrollIndices for each batch.
            indexTools.scrollIndices(Sets.newHashSet(jobParameters.indexName()),
                    jobParameters.includedStreams(),
                    scrollBatchSize,
                    indexDocuments -> writeDocuments(indexDocuments, segmentWriter, monitor));
        } catch (Exception e) {
            LOG.error("Error while reading from index " + jobParameters.indexName(), e);
            // The monitor is marked cancelled before cleanup.
            monitor.setCancelled();
            s3BackendClient().cleanup();
            deleteIncompleteArchive(spoolDirectory, jobParameters.outputPath());
            throw new ArchivingException(e);
        } finally {
            // Closing is attempted on success and failure alike, and a close error is only logged,
            // so missing documents are caught later by the count check in createArchive.
            try {
                segmentWriter.close();
            } catch (IOException e) {
                LOG.error("Unable to close segment writer", e);
            }
        }

        // Reached only when scrolling did not throw; the monitor's uploaded count is read in
        // createArchive after this wait returns.
        s3Uploader.waitForShutdown();
    }

    /**
     * Builds metadata, writes and uploads it, records it in the database, then removes the spool
     * directory. Any failure in these steps removes both remote and local data and sends an urgent
     * notification.
     */
    private void createArchiveMetaData(final ArchiveJobParameters jobParameters,
                                       final ArchivingProgressMonitor monitor,
                                       final Duration creationDuration,
                                       final SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        final Path outputPath = jobParameters.outputPath();
        final Path spoolDirectory = getSpoolDirectory(outputPath);

        try {
            final IndexArchiveMetadata metadata = buildMetadata(
                    jobParameters,
                    segmentMetadataCollector,
                    creationDuration,
                    monitor.getTimestampMin(),
                    monitor.getTimestampMax()
            );

            writeMetadata(metadata, spoolDirectory);
            deleteSpoolDirectory(spoolDirectory);
        } catch (Exception e) {
            LOG.error("Unable to build, write and upload archive metadata <{}>", spoolDirectory.resolve(archiveConfig.metadataFilename()), e);
            deleteIncompleteArchive(spoolDirectory, outputPath);
            urgentUserNotify(String.format(Locale.ENGLISH, "Error archiving index %s", jobParameters.indexName()),
                    "Unable to write archive metadata");
            throw new ArchivingException(e);
        }
    }

    /**
     * Lists every object in the bucket and keeps the keys that start with the segment prefix
     * placed under this job's output path. Each segment name is the key minus the output path and
     * one separator; for example, outputPath "archives/abc" (12 characters) and key
     * "archives/abc/seg-1" give substring(13) = "seg-1". Stored size comes from S3, while raw size
     * and hash come from the collector entry for that name.
     */
    private IndexArchiveMetadata buildMetadata(final ArchiveJobParameters jobParameters,
                                               final SegmentMetadataCollector metadataCollector,
                                               final Duration creationDuration,
                                               final long timestampMin,
                                               final long timestampMax) {
        final List<S3Object> s3Objects = s3BackendClient().listObjects();

        final Set<IndexArchiveSegment> segments = s3Objects.stream()
                .filter(s3Object -> s3Object.key().startsWith(jobParameters.withOutputPath(archiveConfig.segmentFilenamePrefix())))
                .map(s3Object -> {
                    String segmentName = s3Object.key().substring(jobParameters.outputPath().toString().length() + 1);
                    SegmentMetadataCollector.Metadata segmentMetadata = metadataCollector.getSegment(segmentName);

                    return IndexArchiveSegment.builder()
                            .path(segmentName)
                            .size(s3Object.size())
                            .rawSize(segmentMetadata.uncompressedSize())
                            .compressionType(archiveConfig.segmentCompressionType())
                            .checksum(Checksum.of(segmentMetadata.getHash(), archiveConfig.segmentChecksumType()))
                            .build();
                })
                .collect(Collectors.toSet());

        // Minimum and maximum timestamps tracked by the monitor are epoch milliseconds and become
        // UTC DateTimes.
        return metadataGenerator.createMetadata(jobParameters, segments, creationDuration,
                new DateTime(timestampMin, DateTimeZone.UTC),
                new DateTime(timestampMax, DateTimeZone.UTC)
        );
    }

    /**
     * Refuses to run when the output path already holds a metadata file, then ensures the bucket
     * and the local spool directory exist.
     */
    private void prepareForArchive(final ArchiveJobParameters jobParameters, final Path spoolDirectory) throws ArchivingException {
        try {
            if (s3BackendClient().doesFileExist(jobParameters.withOutputPath(archiveConfig.metadataFilename()))) {
                LOG.warn("Archive \"{}\" for index \"{}\" already exists, not running archive job!",
                        jobParameters.archiveId(),
                        jobParameters.indexName());

                // This exception falls into the generic catch below and is rethrown wrapped in a
                // new ArchivingException.
                throw new ArchivingException();
            }

            // The bucket is created before the local directory, so an S3 failure leaves no spool
            // directory behind.
            s3BackendClient().createBucket();
            Files.createDirectories(spoolDirectory);

        } catch (SdkClientException | S3Exception | IOException e) {
            // SDK, S3 and IO errors are logged by their toString only and rethrown without a
            // cause.
            LOG.error("Unable to set up archiving bucket or spool directory {}", e.toString());
            throw new ArchivingException();

        } catch (Exception e) {
            LOG.error("Unable to set up archiving bucket or spool directory", e);
            throw new ArchivingException(e);
        }
    }

    /**
     * Maps a finished segment to its spool file and remote key under the same name. For example,
     * spool "/var/spool", outputPath "archives/abc" and segment "seg-1" give the local file
     * "/var/spool/archives/abc/seg-1" and the key "archives/abc/seg-1". The segment's document
     * count travels with the request.
     */
    private void queueSegmentUpload(final S3Uploader s3Uploader,
                                    final Path outputPath,
                                    final SegmentMetadataCollector.Metadata segment) {
        final Path spoolDirectory = getSpoolDirectory(outputPath);
        final String segmentName = segment.getSegmentName();
        final File localFile = spoolDirectory.resolve(segmentName).toFile();
        final String s3FilePath = outputPath.resolve(segmentName).toString();
        final long segmentDocCount = segment.getDocumentCounter().getCount();

        s3Uploader.queueUpload(new S3Uploader.UploadRequest(localFile, s3FilePath, segmentDocCount));
    }

    /**
     * Uploads synchronously through the client rather than the uploader queue; it is used for the
     * metadata file after all segments are done.
     */
    private void uploadFileFromSpoolDir(final Path localFile) throws InterruptedException, ExecutionException, IOException {
        final Path uploadPath = getUploadPathFromSpoolFile(localFile);

        s3BackendClient().uploadFile(localFile.toFile(), uploadPath.toString());
    }

    /**
     * Rejects catalog entries owned by another backend, then removes every object under the
     * entry's output path; the catalog entry itself is not touched here.
     */
    @Override
    public void deleteArchive(final CatalogEntryDTO entry) {
        if (!this.id().equals(entry.backendId())) {
            throw new IllegalArgumentException("Catalog entry <" + entry.id() + "> does not belong to backend <" + id() + ">");
        }

        final Path outputPath = outputPath(entry.archiveId(), entry.createdAt());
        deleteObjectsFromPath(outputPath);
    }

    @Override
    protected InputStream getSegmentInputStream(final Path segmentPath) throws Exception {
        // The segment path string is used directly as the object key.
        return s3BackendClient().openRemoteFile(segmentPath.toString());
    }

    /**
     * Order matters: the local file is written first, then uploaded, and the database record is
     * saved only after the upload succeeded, so a failed upload leaves no catalog entry.
     */
    private void writeMetadata(final IndexArchiveMetadata metadata, final Path spoolDirectory) throws IOException, ExecutionException, InterruptedException {
        final Path metadataFile = spoolDirectory.resolve(archiveConfig.metadataFilename());

        JsonMetadataWriter.write(metadataFile, metadata, getObjectMapper());
        uploadFileFromSpoolDir(metadataFile);
        archiveMetadataService.save(DtoConverter.toDbDto(metadata, id()));
    }

    /**
     * Checks cancellation before each document, so a cancel stops mid-batch. The processed count
     * and timestamp range change only after a successful write. Returns false on cancel or on the
     * first write error, and true after the whole batch is written.
     */
    private boolean writeDocuments(Collection<IndexDocument> indexDocuments, ArchiveSegmentWriter segmentWriter, ArchivingProgressMonitor monitor) {
        for (IndexDocument indexDocument : indexDocuments) {
            if (monitor.isCancelled()) {
                return false;
            }

            try {
                segmentWriter.write(indexDocument);
                monitor.addProcessedDocuments(1L);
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
     * Removes remote objects first and then the local spool directory; a failure deleting the
     * spool directory is logged, not thrown.
     */
    public void deleteIncompleteArchive(final Path spoolDirectory, final Path outputPath) {
        deleteObjectsFromPath(outputPath);
        deleteSpoolDirectory(spoolDirectory);
    }

    /**
     * A failure here is logged and swallowed, so callers continue even when spool files remain on
     * disk.
     */
    private void deleteSpoolDirectory(Path spoolDirectory) {
        try {
            LOG.debug("Deleting incomplete archive in spoolDirectory <{}>", spoolDirectory);
            FileUtils.deleteDirectory(spoolDirectory.toFile());
        } catch (IOException e) {
            LOG.error("Couldn't delete incomplete archive in path <{}>", spoolDirectory, e);
        }
    }

    private void deleteObjectsFromPath(Path outputPath) {
        // Removes every key under the output path, segments and metadata alike. The trailing "/"
        // keeps ".../abc" from taking the keys of ".../abcd".
        final Set<String> incompleteArchiveFiles = s3BackendClient().listObjects().stream()
                .map(S3Object::key)
                .filter(key -> key.startsWith(outputPath + "/"))
                .collect(Collectors.toSet());

        // Receives an empty set when nothing lies under the path.
        s3BackendClient().deleteObjects(incompleteArchiveFiles);
    }

    @Override
    public Optional<IndexArchiveMetadata> load(final CatalogEntryDTO catalogEntry) {
        final String metadataFilename = archiveConfig.metadataFilename();
        final String path = outputPath(catalogEntry.archiveId(), catalogEntry.createdAt()).resolve(metadataFilename).toString();

        return Optional.ofNullable(readMetadataFile(path));
    }

    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() {
        final String metadataFilename = archiveConfig.metadataFilename();
        final List<String> metaDataFilePaths = s3BackendClient().listObjects().stream()
                .map(S3Object::key)
                .filter(key -> key.endsWith("/" + metadataFilename))
                .collect(Collectors.toList());

        final ImmutableSet.Builder<IndexArchiveMetadata> builder = ImmutableSet.builder();

        metaDataFilePaths.forEach(metadataPath -> {
            final IndexArchiveMetadata metadata = readMetadataFile(metadataPath);

            if (metadata == null) {
                return;
            }

            // Check if the archive is also in the correct path. if not, skip it.
            final String outputPath = outputPath(metadata.archiveId(), metadata.createdAt()).toString();
            // For example, metadata that resolves to "archives/abc" is accepted from
            // "archives/abc/meta.json" but skipped when found at "old/archives/abc/meta.json".
            if (metadataPath.startsWith(outputPath + "/")) {
                builder.add(metadata);
            } else {
                LOG.warn("Skipping archive <{}> - it doesn't belong to path <{}> of backend <{}>", metadata.archiveId(), metadataPath, this.title());
            }
        });

        return builder.build();
    }

    /**
     * Resolves the output path against the configured spool root, so the local layout mirrors the
     * bucket layout.
     */
    private Path getSpoolDirectory(final Path outputPath) {
        return Paths.get(backendSettings.spoolDirectory()).resolve(outputPath);
    }

    private Path getUploadPathFromSpoolFile(final Path spoolPath) {
        // Assumes the path starts with the spoolDirectory string followed by one separator; for
        // example, "/var/spool" (10 characters) and "/var/spool/archives/abc/meta.json" give
        // substring(11) = "archives/abc/meta.json".
        final String uploadPath = spoolPath.toString().substring(backendSettings.spoolDirectory().length() + 1);

        return Paths.get(uploadPath);
    }

    private IndexArchiveMetadata readMetadataFile(final String path) {
        // Any failure, including a missing object or a JSON mapping error, is logged at debug
        // level and turned into null, which callers treat as absent metadata.
        try (InputStream inputStream = s3BackendClient().openRemoteFile(path)) {
            return converter.fromDto(getObjectMapper().readValue(inputStream, converter.dtoClass()));
        } catch (Exception e) {
            LOG.debug("Could not load metadata file {}", path, e);
            return null;
        }
    }

    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig) {
        if (!(newConfig.settings() instanceof S3BackendSettingsDTOV1)) {
            throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + newConfig.settings() + ">");
        }
        final S3BackendSettingsDTOV1 newSettings = (S3BackendSettingsDTOV1) newConfig.settings();

        if (!newSettings.awsSecretAccessKey().isPresent()) {
            // early exit. if there is no secret key present, nothing will need to be updated
            return newConfig;
        }

        final EncryptedValue awsSecret = newSettings.awsSecretAccessKey().get();

        if (awsSecret.isDeleteValue()) {
            // Handle the case that the input type tells us to delete the empty value
            // Set encrypted value as unset
            return newConfig.toBuilder()
                    .settings(
                            newSettings.toBuilder()
                                    .awsSecretAccessKey(EncryptedValue.createUnset())
                                    .build()
                    ).build();

        } else if (awsSecret.isKeepValue()) {
            // Handle the case that the input type tells us not to change the value
            // Use old encrypted secret
            if (!(getConfig().settings() instanceof S3BackendSettingsDTOV1)) {
                // Keeping the old secret requires the current settings to be of the same DTO type,
                // or there is nothing to copy from.
                throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + getConfig().settings() + ">");
            }

            // When the old settings hold no secret, orElse(null) passes null to the builder as the
            // secret.
            final S3BackendSettingsDTOV1 oldSettings = (S3BackendSettingsDTOV1) getConfig().settings();

            return newConfig.toBuilder()
                    .settings(
                            newSettings.toBuilder()
                                    .awsSecretAccessKey(oldSettings.awsSecretAccessKey().orElse(null))
                                    .build()
                    ).build();

        } else {
            // Handle the other case that we received a new password or no password.
            // Keep the new encrypted secret
            return newConfig;
        }
    }
}
