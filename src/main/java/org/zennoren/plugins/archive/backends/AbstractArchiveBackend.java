/*
 * Base for archive backends: it holds the backend's configuration and shared services, turns the
 * configured output path template into per-archive directories, and restores archived segments
 * into an index set. Subclasses supply how a segment file's bytes are opened through
 * getSegmentInputStream. restoreArchive reads each segment with a JSON gzip reader, gathers
 * complete messages into one batch list shared across all segments and passes it to flushBatch for
 * bulk indexing. Messages that fail to index stay in that list, and any still there at the end
 * make the restore fail.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.segment.json.JsonGzipSegmentReader;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractArchiveBackend implements ArchiveBackend {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractArchiveBackend.class);

    private final ArchiveBackendConfig config;
    private final OutputTemplate.Factory outputTemplateFactory;
    private final Messages messages;
    protected final ActivityWriter activityWriter;
    protected final NotificationService notificationService;
    protected final NodeId nodeId;
    protected final ArchiveMetadataService archiveMetadataService;
    private final ObjectMapper objectMapper;
    protected final ArchiveConfigProvider archiveConfigProvider;
    /**
     * Snapshot taken once in the constructor; restoreArchive does not use it and asks the provider
     * for the current config instead.
     */
    protected final ArchiveConfig archiveConfig;

    public AbstractArchiveBackend(ArchiveBackendConfig config, OutputTemplate.Factory outputTemplateFactory, Messages messages, ArchiveObjectMapperProvider objectMapperProvider, ArchiveConfigProvider archiveConfigProvider, ActivityWriter activityWriter, NotificationService notificationService, NodeId nodeId, ArchiveMetadataService archiveMetadataService) {
        this.config = config;
        this.outputTemplateFactory = outputTemplateFactory;
        this.messages = messages;
        this.objectMapper = objectMapperProvider.get();
        this.archiveConfigProvider = archiveConfigProvider;
        this.archiveConfig = archiveConfigProvider.get();
        this.activityWriter = activityWriter;
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.archiveMetadataService = archiveMetadataService;
    }

    @Override
    public String id() {
        return getConfig().id();
    }

    @Override
    public String title() {
        return getConfig().title();
    }

    @Override
    public String description() {
        return getConfig().description();
    }

    protected ArchiveBackendConfig getConfig() {
        return config;
    }

    @Override
    public Path outputPath(String archiveId, DateTime creationDate) {
        final OutputTemplate template = outputTemplateFactory.create(archiveId, creationDate);
        // The template is checked before formatting, so a bad template fails fast with
        // IllegalArgumentException. When called from restoreArchive this happens outside its try
        // block, so the exception is not wrapped in ArchivingException.
        if (!template.isValid(config.settings().outputPath())) {
            throw new IllegalArgumentException("Invalid output path template: " + config.settings().outputPath());
        }
        // Each archive gets its own subdirectory named by its id, appended below the formatted
        // path.
        return Paths.get(template.format(config.settings().outputPath())).resolve(archiveId);
    }

    @Override
    public Path outputRootPath() {
        // Everything before the first "${" placeholder is the fixed root. For example,
        // "/archives/${year}" splits into "/archives/" and "year}", giving "/archives/". A path
        // with no placeholder is returned whole.
        final List<String> list = Splitter.on("${").limit(2).splitToList(config.settings().outputPath());
        return Paths.get(list.get(0));
    }

    @Override
    public void restoreArchive(IndexArchiveMetadata metadata, ArchiveIndexSetWrapper indexSet, ArchivingProgressMonitor monitor) throws ArchivingException {
        // Get the latest config
        final ArchiveConfig archiveConfig = archiveConfigProvider.get();
        // The batch size is only an initial capacity here; the list can grow past it when failed
        // messages are carried over.
        final List<Message> batch = new ArrayList<>(archiveConfig.restoreIndexBatchSize());

        // Cancellation is checked before each segment, before opening its reader and before each
        // document. A cancelled restore returns normally without flushing or failing, so messages
        // still in the batch are dropped silently.
        for (IndexArchiveSegment segment : metadata.segments()) {
            if (monitor.isCancelled()) {
                return;
            }
            // Only the file name of the stored segment path is kept. The directory is rebuilt from
            // the current output template and the archive's id and creation date.
            final Path segmentFile = Paths.get(segment.path()).getFileName();
            // getFileName returns null for a path with no name elements, such as a bare root, so
            // such a segment is skipped rather than failing the restore.
            if (segmentFile == null) {
                LOG.debug("Couldn't find file name in {}", segment.path());
                continue;
            }
            // Every segment of one archive resolves against the same directory, computed from
            // metadata.archiveId() and metadata.createdAt().
            final Path segmentPath = outputPath(metadata.archiveId(), metadata.createdAt()).resolve(segmentFile.toString());

            // The segment has to be read with the compression type it was written with
            final ArchiveConfig segmentConfig = archiveConfig.toBuilder()
                    .segmentCompressionType(segment.compressionType())
                    .build();

            try {
                if (monitor.isCancelled()) {
                    return;
                }
                // The reader is closed by try-with-resources even when cancellation returns early
                // or an error is thrown.
                try (JsonGzipSegmentReader reader = new JsonGzipSegmentReader(segmentPath, getSegmentInputStream(segmentPath), segmentConfig, objectMapper)) {
                    for (Optional<IndexDocument> documentOptional : reader) {
                        if (monitor.isCancelled()) {
                            return;
                        }
                        if (!documentOptional.isPresent()) {
                            LOG.debug("Skipping empty segment reader iterator response.");
                            continue;
                        }

                        final Message message = documentOptional.get().toMessage();
                        if (message.isComplete()) {
                            batch.add(message);
                            // The size check includes failed messages left from earlier flushes.
                            // If enough failures pile up, every new message triggers another flush
                            // that retries them.
                            if (batch.size() >= archiveConfig.restoreIndexBatchSize()) {
                                flushBatch(indexSet, batch, monitor);
                            }
                        } else {
                            LOG.warn("Skipping incomplete message: {}", documentOptional.get());
                        }
                    }
                    // Flushes whatever is left once the segment is exhausted. Failures from this
                    // flush carry into the next segment's batch.
                    flushBatch(indexSet, batch, monitor);
                }
            } catch (Exception e) {
                LOG.error("Error restoring segment: {}", segmentPath, e);
                throw new ArchivingException(e);
            }
        }
        // Messages that still failed in the last flush were not restored.
        if (!batch.isEmpty()) {
            // Reached only when the final flush of the last segment still left failed messages in
            // the batch.
            throw new ArchivingException();
        }
    }

    /**
     * Every message goes to the same index set. Indexed messages are counted as processed and leave
     * the batch; failed ones stay in it, so they are sent again with the next flush.
     */
    protected void flushBatch(IndexSet indexSet, List<Message> batch, ArchivingProgressMonitor monitor) {
        LOG.debug("Flushing batch of {} documents", batch.size());
        final List<Map.Entry<IndexSet, Message>> messageList = batch.stream()
                .map(m -> Maps.<IndexSet, Message>immutableEntry(indexSet, m))
                .collect(Collectors.toList());
        // bulkIndex returns the ids of the messages that failed; an empty list means the whole
        // batch was indexed.
        final List<String> failedMessageIds = messages.bulkIndex(messageList, true);
        if (failedMessageIds.isEmpty()) {
            monitor.addProcessedDocuments(batch.size());
            batch.clear();
        } else {
            LOG.error("Flushing {} documents in batch of {} documents failed!", failedMessageIds.size(), batch.size());
            // Example: a batch of 100 with 3 failed ids counts 97 as processed and keeps only the
            // 3 failed messages for the next flush.
            monitor.addProcessedDocuments(batch.size() - failedMessageIds.size());
            // Failed messages are matched by message id, so the batch must hold the same Message
            // objects that were sent.
            batch.removeIf(message -> !failedMessageIds.contains(message.getId()));
        }
    }

    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    protected ArchiveConfigProvider getArchiveConfigProvider() {
        return archiveConfigProvider;
    }

    /**
     * Any exception thrown here is caught by restoreArchive and rethrown as ArchivingException.
     */
    protected abstract InputStream getSegmentInputStream(Path segmentPath) throws Exception;

    protected void urgentUserNotify(String title, String description) {
        // The activity text joins title and description with ": ". For example, "Disk full" and
        // "no space" give "Disk full: no space". The activity is attributed to ArchiveCreateJob.
        activityWriter.write(new Activity(String.join(": ", title, description), ArchiveCreateJob.class));

        // An urgent, generic notification for this node, carrying title and description as
        // details.
        final Notification notification = notificationService.buildNow()
                .addNode(nodeId.toString())
                .addType(Notification.Type.GENERIC)
                .addSeverity(Notification.Severity.URGENT)
                .addDetail("title", title)
                .addDetail("description", description);
        notificationService.publishIfFirst(notification);
    }

    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig) {
        // By default a new config is accepted unchanged; subclasses can override this to adjust
        // the config before it is applied.
        return newConfig;
    }
}
