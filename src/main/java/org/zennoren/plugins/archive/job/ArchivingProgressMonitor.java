/*
 * Tracks one index's archiving: a processed count, the smallest and largest tracked timestamps and
 * a cancel flag, all updated atomically so several threads can report.
 */
package org.zennoren.plugins.archive.job;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The progress of archiving one index. Documents are written straight to their destination, so
 * every processed document counts as written and uploaded.
 */
public class ArchivingProgressMonitor {
    private final String indexName;
    private final AtomicLong processedDocuments = new AtomicLong();
    /**
     * These start at the extreme long values so the first tracked timestamp becomes both min and
     * max; with none tracked they stay at Long.MAX_VALUE and Long.MIN_VALUE.
     */
    private final AtomicLong timestampMin = new AtomicLong(Long.MAX_VALUE);
    private final AtomicLong timestampMax = new AtomicLong(Long.MIN_VALUE);
    /**
     * Volatile so a cancel set on one thread is seen by the thread that polls isCancelled.
     */
    private volatile boolean cancelled = false;

    public ArchivingProgressMonitor(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    public void addProcessedDocuments(long count) {
        processedDocuments.addAndGet(count);
    }

    public long getProcessedDocuments() {
        return processedDocuments.get();
    }

    public long getWrittenDocuments() {
        return getProcessedDocuments();
    }

    /**
     * The count is ignored because uploads equal processed documents here; the uploading subclass
     * overrides this.
     */
    public void addUploadedDocuments(long count) {
    }

    public long getUploadedDocuments() {
        return getProcessedDocuments();
    }

    public void trackTimestamp(long timestamp) {
        timestampMin.accumulateAndGet(timestamp, Math::min);
        timestampMax.accumulateAndGet(timestamp, Math::max);
    }

    public long getTimestampMin() {
        return timestampMin.get();
    }

    public long getTimestampMax() {
        return timestampMax.get();
    }
}
