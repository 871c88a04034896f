/*
 * Archives a list of indices one at a time through a single backend, then closes, deletes or keeps
 * each archived index and sends audit events for each step. The constructor subscribes the job to
 * the event bus so that a HALTING lifecycle event cancels it, and run unsubscribes it when it
 * returns. Each started index gets a progress monitor in a shared list. The archiving thread
 * appends to that list, while cancel and the progress getters may read it from other threads.
 * Adding a monitor and cancelling both lock the list, so no index can start after a cancel has
 * been seen.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.TooManyAliasesException;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnstableApiUsage")
public class ArchiveCreateJob {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveCreateJob.class);

    private final IndexTools indexTools;
    private final ArchiveLicenseCheck licenseCheck;
    private final EventBus eventBus;
    private final ArchiveIdGenerator idGenerator;
    private final IncludedStreamsBuilder includedStreamsBuilder;
    private final ArchiveBackendFactory backendFactory;
    private final ArchiveConfig config;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final IndexSetRegistry indexSetRegistry;
    private final Indices indices;

    /**
     * Set by cancel, possibly from the shutdown handler's thread, and read by the archiving loop
     * after each index, hence volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Stays 0 if the upfront count fails, so progress is then reported against a total of zero.
     */
    private volatile long totalDocuments = 0;
    /**
     * Holds one monitor per index whose archiving has started, in start order, so the last entry
     * is the newest index. Copy-on-write lets the getters iterate while the archiving thread
     * appends.
     */
    private final List<ArchivingProgressMonitor> progressMonitors = new CopyOnWriteArrayList<>();
    private ArchiveBackendService backendService;

    @Inject
    public ArchiveCreateJob(IndexTools indexTools,
                            ArchiveLicenseCheck licenseCheck,
                            EventBus eventBus,
                            IncludedStreamsBuilder includedStreamsBuilder,
                            ArchiveBackendFactory backendFactory,
                            @Assisted ArchiveConfig config,
                            @Assisted ArchiveIdGenerator idGenerator,
                            AuditEventSender auditEventSender,
                            NodeId nodeId,
                            IndexSetRegistry indexSetRegistry,
                            Indices indices,
                            ArchiveBackendService backendService) {
        this.indexTools = indexTools;
        this.licenseCheck = licenseCheck;
        this.eventBus = eventBus;
        this.includedStreamsBuilder = includedStreamsBuilder;
        this.backendFactory = backendFactory;
        this.config = config;
        this.idGenerator = idGenerator;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.indexSetRegistry = indexSetRegistry;
        this.indices = indices;
        this.backendService = backendService;

        // From here until run's finally block, a server shutdown reaches handleServerShutdown.
        eventBus.register(this);
    }

    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current archiving process!");
            cancel();
        }
    }

    /**
     * Checks the license once, before any index is touched. With no valid license, nothing is
     * archived and only an error is logged.
     */
    public void run(List<String> indexNames, IndexAction indexAction) {
        try {
            if (licenseCheck.isValid()) {
                archiveIndices(indexNames, indexAction);
            } else {
                LOG.error("Unable to archive indices <{}> because there is no valid license.",
                        String.join(", ", indexNames));
            }
        } catch (TooManyAliasesException e) {
            LOG.error("Error running archive job", e);
        } finally {
            // Unsubscribing in finally means the job stops receiving lifecycle events even after a
            // license failure or an exception.
            eventBus.unregister(this);
        }
    }

    private void archiveIndices(List<String> indexNames, IndexAction indexAction) throws TooManyAliasesException {
        // An empty Optional means no stream filtering at all. A present but empty set means every
        // stream is excluded, so archiving would produce nothing.
        Optional<Set<String>> includedStreams = includedStreamsBuilder.fromExcludedStreams(config.excludedStreams());
        if (includedStreams.isPresent() && includedStreams.get().isEmpty()) {
            LOG.warn("Stream filtering has been enabled but all streams are excluded, not doing anything!");
            return;
        }

        try {
            // Counts across all indices only to report progress. A failure is logged but does not
            // stop archiving.
            totalDocuments = indexTools.countDocuments(new HashSet<>(indexNames), includedStreams);
        } catch (Exception e) {
            LOG.warn("Failed calculating documents in indices. Progress information will be unreliable.", e);
        }

        // One backend instance is reused for every index in this run.
        final ArchiveBackend backend = backendFactory.create(backendService, config);

        for (String indexName : indexNames) {
            archiveIndex(backend, indexName, indexAction, includedStreams);
            // Checked after each index, so an index that was in progress when cancel arrived is
            // allowed to return before the loop stops.
            if (cancelRequested) {
                // Counts only uncancelled monitors. For example, with three indices and a cancel
                // during the second, the monitors are [first, second (cancelled)], so the log
                // reads 1 out of 3.
                long completed = progressMonitors.stream()
                        .filter(m -> !m.isCancelled())
                        .count();
                LOG.warn("Archiving job has been cancelled. Completed archiving for {} out of {} indices.",
                        completed, indexNames.size());
                return;
            }
        }
    }

    private void archiveIndex(ArchiveBackend backend, String indexName, IndexAction indexAction, Optional<Set<String>> includedStreams) {
        final ArchivingProgressMonitor monitor;
        // Shares a lock with cancel. Either cancel sees this new monitor and cancels it, or this
        // block sees the flag and skips the index. Without the lock, a monitor added just after
        // cancel would run uncancelled.
        synchronized (progressMonitors) {
            if (cancelRequested) {
                return;
            }
            monitor = backend.createProgressMonitor(indexName);
            progressMonitors.add(monitor);
        }

        final String archiveId = idGenerator.generate(indexName);
        final DateTime archiveCreationDate = DateTime.now(DateTimeZone.UTC);
        // The output path is resolved before counting, so every audit event, including a count
        // failure, carries it.
        final Path outputPath = backend.outputPath(archiveId, archiveCreationDate);

        final ImmutableMap.Builder<String, Object> auditContext = ImmutableMap.<String, Object>builder()
                .put("archiveId", archiveId)
                .put("indexName", indexName)
                .put("indexAction", indexAction.toString())
                .put("outputPath", outputPath.toAbsolutePath().toString());

        try {
            // A per-index count, separate from the total. Any failure here surfaces as an
            // ArchivingException and produces a failure audit.
            final long documentCount = countDocuments(indexName, includedStreams);

            // An index that is empty, or whose documents all belong to excluded streams, produces
            // no archive but still gets the index action, so it may be closed or deleted.
            if (documentCount <= 0) {
                LOG.warn("No documents in index \"{}\", not running archiving process.", indexName);
                postArchiveIndexAction(indexName, indexAction, archiveId);
                return;
            }

            backend.createArchive(archiveId, indexName, includedStreams, monitor, archiveCreationDate, documentCount);

            // On a cancelled archive the index action is skipped, so the source index is kept
            // intact.
            if (monitor.isCancelled()) {
                // Send audit event if creation was cancelled
                auditEventSender.success(AuditActor.system(nodeId), "archive:archive_create_job:stop", auditContext.build());
            } else {
                auditEventSender.success(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
                postArchiveIndexAction(indexName, indexAction, archiveId);
            }
        } catch (ArchivingException e) {
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
        } catch (Throwable e) {
            LOG.warn("Archiving Job failed unexpectedly", e);
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
        }
    }

    /**
     * Logs the original error and rethrows a cause-less ArchivingException, so callers only see
     * that the count failed.
     */
    private long countDocuments(String indexName, Optional<Set<String>> includedStreams) throws ArchivingException {
        try {
            return indexTools.countDocuments(Sets.newHashSet(indexName), includedStreams);
        } catch (Exception e) {
            LOG.error("Error while counting documents in index " + indexName, e);
            throw new ArchivingException();
        }
    }

    private void postArchiveIndexAction(String indexName, IndexAction indexAction, String archiveId) throws TooManyAliasesException {
        // Ensure we never close or delete the current write index
        if (indexSetRegistry.isCurrentWriteIndex(indexName)) {
            LOG.info("Not executing index action {} on current write index: {}", indexAction, indexName);
            return;
        }

        final ImmutableMap<String, Object> auditContext = ImmutableMap.of("indexName", indexName, "archiveId", archiveId);
        // NONE leaves the index open and sends no audit event.
        switch (indexAction) {
            case CLOSE:
                LOG.info("Closing index: {}", indexName);
                indices.close(indexName);
                auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:close", auditContext);
                break;
            case DELETE:
                LOG.info("Deleting index: {}", indexName);
                indices.delete(indexName);
                auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:delete", auditContext);
                break;
            case NONE:
                LOG.info("Keeping index open: {}", indexName);
                break;
        }
    }

    /**
     * If this is called before any index has started, only the flag is set, and the next
     * archiveIndex call returns without creating a monitor.
     */
    public void cancel() {
        synchronized (progressMonitors) {
            this.cancelRequested = true;
            // Archiving is done one index at a time, so only the last monitor can be in progress
            if (!progressMonitors.isEmpty()) {
                Iterables.getLast(progressMonitors).setCancelled();
            }
        }
    }

    public long getTotalDocuments() {
        return this.totalDocuments;
    }

    /**
     * Sums finished and in-progress monitors alike. For example, 1000 documents from a finished
     * index plus 250 from the current one gives 1250.
     */
    public long getProcessedDocuments() {
        return progressMonitors.stream()
                .mapToLong(ArchivingProgressMonitor::getProcessedDocuments)
                .sum();
    }

    /**
     * Returns the most recently started index even after it has finished, and null before the
     * first index starts.
     */
    public String getCurrentIndexInProgress() {
        if (progressMonitors.isEmpty()) {
            return null;
        }

        return Iterables.getLast(progressMonitors).getIndexName();
    }

    /**
     * Assisted-injection factory: config and idGenerator are supplied per job, while the other
     * constructor arguments come from the injector.
     */
    public interface Factory {
        ArchiveCreateJob create(ArchiveConfig config, ArchiveIdGenerator idGenerator);
    }

}
