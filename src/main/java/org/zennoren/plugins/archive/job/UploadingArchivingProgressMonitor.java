/*
 * Progress monitor that counts uploads separately, while written documents still equal processed
 * ones through the base class.
 */
package org.zennoren.plugins.archive.job;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The progress of archiving one index through a spool directory: documents are uploaded after
 * they were written, and the uploads are counted on their own.
 */
public class UploadingArchivingProgressMonitor extends ArchivingProgressMonitor {
    private final AtomicLong uploadedDocuments = new AtomicLong();

    public UploadingArchivingProgressMonitor(String indexName) {
        super(indexName);
    }

    @Override
    public void addUploadedDocuments(long count) {
        uploadedDocuments.addAndGet(count);
    }

    @Override
    public long getUploadedDocuments() {
        return uploadedDocuments.get();
    }
}
