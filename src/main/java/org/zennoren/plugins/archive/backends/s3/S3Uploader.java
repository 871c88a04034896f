/*
 * Runs queued uploads of spool files on one background thread. Producers call queueUpload, which
 * blocks while CAPACITY requests are waiting, and the worker started by start takes them in FIFO
 * order. It uploads each one through S3BackendClient with progress reporting and deletes the local
 * file after a successful upload. waitForShutdown queues a marker behind the pending work and
 * waits for the worker to reach it. The worker also stops on cancellation, on interruption or at
 * the first failed upload, after which new requests are dropped.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Uploader implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(S3Uploader.class);
    /**
     * With this many requests waiting, queueUpload blocks until the worker takes one.
     */
    public static final int CAPACITY = 10;

    private final BlockingQueue<UploadRequest> uploads;
    private final S3BackendClient s3BackendClient;
    /**
     * Recognized by its flag; because the queue is FIFO, all requests queued before it are handled
     * first.
     */
    private final UploadRequest SHUTDOWN_REQUEST = UploadRequest.shutdownRequest();
    private final ExecutorService executor;
    /**
     * Set once the worker has left its loop; later requests are dropped, as no one would take them.
     */
    private volatile boolean stopped = false;

    public S3Uploader(S3BackendClient s3BackendClient) {
        this.s3BackendClient = s3BackendClient;
        this.uploads = new ArrayBlockingQueue<>(CAPACITY);
        this.executor =
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("S3-Uploader-Task").build());
    }

    /**
     * Returns at once once the worker has stopped. If interrupted while blocked, the request is
     * not queued, the interrupt flag is restored and the method returns normally.
     */
    public void queueUpload(UploadRequest upload) {
        if (stopped) {
            return;
        }
        try {
            this.uploads.put(upload);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during put", e);
            Thread.currentThread().interrupt();
        }

        LOG.debug("Queued new upload. Queue size {}", uploads.size());
    }

    /**
     * The marker lets the worker loop end after earlier requests, and shutdown() then lets the
     * executor terminate once that loop returns. If this takes more than 30 minutes, shutdownNow
     * interrupts the worker, which ends it through its InterruptedException branch.
     */
    public void waitForShutdown() {
        queueUpload(SHUTDOWN_REQUEST);
        executor.shutdown();
        try {
            // wait up to 30 minutes for the queued uploads to finish
            if (!executor.awaitTermination(30, TimeUnit.MINUTES)) {
                LOG.warn("Timeout shutting down S3Uploader after 30 minutes. Trying to enforce with shutdownNow()");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during awaitTermination", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Submits the single worker loop; monitor is dereferenced on every pass, so it must not be
     * null. Cancellation is seen only between requests, not while take() is waiting.
     */
    public void start(ArchivingProgressMonitor monitor) {
        executor.submit(() -> {
            while (true) {
                if (monitor.isCancelled()) {
                    break;
                }

                try {
                    final UploadRequest upload = uploads.take();
                    if (upload.isShutdownRequest) {
                        break;
                    }

                    s3BackendClient.uploadFileWithProgress(upload.localFile, upload.uploadPath, upload.documentCount,
                            monitor);

                    LOG.debug("Finished uploading <{}>. Deleting spool file.", upload.localFile);
                    // Reached only after a successful upload, so a failed upload leaves its spool
                    // file on disk.
                    Files.delete(upload.localFile.toPath());
                } catch (InterruptedException e) {
                    LOG.warn("Interrupted during take or upload", e);
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LOG.warn("Exception during upload", e);
                    break;
                }
            }

            // No worker is left to take from the queue: later requests are dropped, and clearing
            // wakes producers blocked in queueUpload.
            stopped = true;
            uploads.clear();
        });
    }

    @Override
    public void close() throws Exception {
        executor.shutdownNow();
    }

    /**
     * Either one upload job or, when made by shutdownRequest, the end marker, whose file and path
     * are null.
     */
    static class UploadRequest {
        private final File localFile;
        private final String uploadPath;
        private final long documentCount;
        private boolean isShutdownRequest = false;

        public UploadRequest(File localFile, String uploadPath, long documentCount) {
            this.localFile = localFile;
            this.uploadPath = uploadPath;
            this.documentCount = documentCount;
        }

        public static UploadRequest shutdownRequest() {
            UploadRequest shutdownRequest = new UploadRequest(null, null, 0);
            shutdownRequest.isShutdownRequest = true;
            return shutdownRequest;
        }
    }
}
