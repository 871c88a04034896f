/*
 * Wraps a blocking and an async S3 client bound to one bucket, and offers bucket creation, upload,
 * read, existence check, listing and deletion. Uploads branch on size: files up to
 * UPLOAD_CHUNK_SIZE go in one blocking put, while larger ones become an async multipart upload.
 * For those, each part is read from disk and sent through runUpload, with at most
 * MAX_CONCURRENT_UPLOADS in flight under a semaphore. While a multipart upload is open, its abort
 * request is kept in a field so cleanup can cancel it, and it is cleared once the upload
 * completes. Progress goes to an optional monitor as documents per finished part or per whole
 * file.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

/**
 * This class is not thread-safe.
 */
@NotThreadSafe
public class S3BackendClient {

    private static final Logger LOG = LoggerFactory.getLogger(S3BackendClient.class);
    /**
     * Serves both as the size above which a file is split and as the part size; every part but the
     * last is exactly this long.
     */
    public static final int UPLOAD_CHUNK_SIZE = 10 * 1024 * 1024; // 10 MB
    /**
     * Number of semaphore permits: at most this many parts are buffered and in flight at once,
     * which is up to 50 MB of part data held in memory.
     */
    public static final int MAX_CONCURRENT_UPLOADS = 5;
    private static final int MAX_KEYS_PER_DELETE = 1000;
    /**
     * Used only when an endpoint override is set but no region is configured.
     */
    private static final String DEFAULT_FALLBACK_AWS_REGION = Region.US_EAST_1.id();

    /**
     * Abort request of the multipart upload in progress. It is set once the parts are planned and
     * reset to null after completion or after a successful abort; cleanup does nothing while it is
     * null.
     */
    private volatile AbortMultipartUploadRequest multipartUploadAbortRequest = null;
    private final S3Client s3Client;
    private final S3AsyncClient s3AsyncClient;
    private final String bucket;
    /**
     * Permits count parts whose upload has started but not settled; runUpload takes one per part,
     * and one is given back when the part's future settles or its start fails.
     */
    private final Semaphore concurrentUploadLimiter;

    public S3BackendClient(S3BackendSettings settings) {
        // Both clients below get this region and the same credentials provider, so they act as one
        // identity in one region.
        final String regionOrFallbackOrNull = getRegionOrFallbackOrNull(settings);

        final AwsCredentialsProvider credentialsProvider = AWSAuthFactory.create(
                regionOrFallbackOrNull,
                settings.awsAccessKeyId().orElse(null),
                settings.awsSecretAccessKey().orElse(null),
                settings.awsAssumeRoleArn().orElse(null));

        S3AsyncClientBuilder asyncClientBuilder = S3AsyncClient.builder();
        asyncClientBuilder.credentialsProvider(credentialsProvider);
        // Without a region the builder is left unset, so the SDK's default region lookup decides.
        if (regionOrFallbackOrNull != null) {
            asyncClientBuilder.region(Region.of(regionOrFallbackOrNull));
        }
        // applies the endpoint override only if one is configured
        settings.endpointUri().map(asyncClientBuilder::endpointOverride);
        this.s3AsyncClient = asyncClientBuilder.build();

        S3ClientBuilder clientBuilder = S3Client.builder();
        clientBuilder.credentialsProvider(credentialsProvider);
        if (regionOrFallbackOrNull != null) {
            clientBuilder.region(Region.of(regionOrFallbackOrNull));
        }
        // applies the endpoint override only if one is configured
        settings.endpointUri().map(clientBuilder::endpointOverride);
        s3Client = clientBuilder.build();

        this.bucket = settings.bucket();
        this.concurrentUploadLimiter = new Semaphore(MAX_CONCURRENT_UPLOADS);
    }

    /**
     * A configured region wins. With no region but an endpoint override the fallback is used, and
     * with neither the result is null; for example, region unset and endpoint set gives us-east-1.
     */
    private static String getRegionOrFallbackOrNull(S3BackendSettings settings) {
        return settings.awsRegion()
                .orElseGet(() -> settings.endpointUri().isPresent() ? DEFAULT_FALLBACK_AWS_REGION : null);
    }

    /**
     * Repeat calls are harmless: a bucket that already exists is only logged, and any other SDK
     * error propagates.
     */
    public void createBucket() {
        try {
            s3Client.createBucket(CreateBucketRequest.builder()
                                          .bucket(bucket)
                                          .build());
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            LOG.debug("Bucket <{}> already existent", bucket);
        }
    }

    /**
     * Same as the full uploadFile without metadata; documentCount is credited to monitor as the
     * upload proceeds.
     */
    public void uploadFileWithProgress(File uploadFile, String fileName, long documentCount, ArchivingProgressMonitor monitor)
            throws IOException, ExecutionException, InterruptedException, SdkException {
        uploadFile(uploadFile, fileName, null, monitor, documentCount);
    }

    public void uploadFile(File uploadFile, String fileName)
            throws IOException, ExecutionException, InterruptedException, SdkException {
        uploadFile(uploadFile, fileName, null, null, 0);
    }

    /**
     * A file of exactly UPLOAD_CHUNK_SIZE bytes or less takes the single-request path, and
     * anything larger takes the multipart path. The small path credits the whole documentCount
     * only after the put returns, while the big path credits it part by part.
     */
    public void uploadFile(File uploadFile, String fileName, @Nullable Map<String, String> metadata,
                           @Nullable ArchivingProgressMonitor monitor, long documentCount)
            throws IOException, ExecutionException, InterruptedException, SdkException {
        final long fileSize = uploadFile.length();
        LOG.debug("Uploading file <{}> of size {} containing {} documents", fileName, fileSize, documentCount);

        if (fileSize > UPLOAD_CHUNK_SIZE) {
            uploadBigFile(uploadFile, fileName, metadata, monitor, documentCount);
        } else {
            uploadSmallFile(uploadFile, fileName, metadata);
            if (monitor != null) {
                monitor.addUploadedDocuments(documentCount);
            }
        }
    }

    /**
     * Blocking single put; the SDK reads the request body from the file path.
     */
    private void uploadSmallFile(File uploadFile, String fileName, @Nullable Map<String, String> metadata) throws SdkException {
        PutObjectRequest.Builder putRequest = PutObjectRequest.builder()
                .bucket(bucket)
                .key(fileName)
                .metadata(metadata);
        s3Client.putObject(putRequest.build(), uploadFile.toPath());
    }

    /**
     * Creates the upload, plans the parts, spreads the document count over them and starts each
     * part in order through runUpload. It then waits for all parts and completes the upload with
     * the collected part numbers and ETags. A cancelled monitor stops further parts from starting,
     * aborts through cleanup and returns without completing.
     */
    private void uploadBigFile(File uploadFile, String fileName, @Nullable Map<String, String> metadata,
                               @Nullable ArchivingProgressMonitor monitor, long documentCount) throws IOException, ExecutionException, InterruptedException {
        final long fileSize = uploadFile.length();
        CreateMultipartUploadRequest request = CreateMultipartUploadRequest.builder()
                .bucket(bucket)
                .metadata(metadata)
                .key(fileName).build();
        // Blocks until S3 returns the upload id that every part and the completion request must
        // carry.
        final CreateMultipartUploadResponse multipartUpload = s3AsyncClient.createMultipartUpload(request).get();
        final String multipartUploadId = multipartUpload.uploadId();

        final List<UploadChunk> chunkList = new ArrayList<>();
        int partNumber = 1;
        // Example for a 25 MB file: offsets 0, 10 MB and 20 MB give parts of 10, 10 and 5 MB, the
        // last length being fileSize - offset.
        for (long offset = 0; offset < fileSize; offset += UPLOAD_CHUNK_SIZE) {
            long chunkLength = (offset + UPLOAD_CHUNK_SIZE) > fileSize ? fileSize - offset : UPLOAD_CHUNK_SIZE;
            // Part numbers start at 1 and rise in file order; toIntExact cannot overflow because
            // each length is at most UPLOAD_CHUNK_SIZE.
            chunkList.add(new UploadChunk(uploadFile, fileName, multipartUploadId, partNumber++, offset, Math.toIntExact(chunkLength)));
        }

        // From here on, cleanup can abort this upload.
        multipartUploadAbortRequest = AbortMultipartUploadRequest.builder()
                .bucket(bucket)
                .uploadId(multipartUploadId)
                .key(fileName).build();

        // chunkList has at least two entries because fileSize exceeds one chunk, so there is no
        // division by zero. Example: 25 documents over 4 parts gives 6 each with remainder 1, so
        // part 1 gets 7 and the total stays 25.
        long docsPerChunk = documentCount / chunkList.size();
        long remainder = documentCount % chunkList.size();

        // add docs per chunk to all, add remainder to the first
        chunkList.forEach((c) -> c.setChunkDocumentCount(docsPerChunk));
        // Must run after the forEach, since it overwrites the first part's share.
        chunkList.stream().findFirst().ifPresent(c -> c.setChunkDocumentCount(docsPerChunk + remainder));

        List<CompletedPart> completedParts = new ArrayList<>();
        List<CompletableFuture<CompletedPart>> uploadFutures = new ArrayList<>();
        // runUpload blocks this loop whenever all permits are taken, so cancellation is checked
        // between part starts, not while waiting for a permit.
        for (UploadChunk chunk : chunkList) {
            if (monitor != null && monitor.isCancelled()) {
                // Aborts the open upload; no completion request is sent.
                cleanup();
                return;
            }

            final CompletableFuture<CompletedPart> future = runUpload(chunk, monitor);
            uploadFutures.add(future);
        }

        // Waits in start order, so completedParts is sorted by ascending part number as the
        // completion request requires. A failed part throws ExecutionException here, and the
        // upload stays recorded for cleanup.
        for (CompletableFuture<CompletedPart> future : uploadFutures) {
            completedParts.add(future.get());
        }

        final CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload
                .builder()
                .parts(completedParts)
                .build();

        CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest.builder()
                .bucket(bucket)
                .key(fileName)
                .multipartUpload(completedMultipartUpload)
                .uploadId(multipartUpload.uploadId()).build();

        s3AsyncClient.completeMultipartUpload(completeMultipartUploadRequest).get();
        // The upload is complete, so cleanup has nothing to abort.
        multipartUploadAbortRequest = null;
    }

    /**
     * Takes a permit first, waiting if none is free. It then reads the part's bytes from the file
     * at its offset into a fresh buffer and hands them to the async client, returning a future for
     * the CompletedPart.
     */
    private CompletableFuture<CompletedPart> runUpload(UploadChunk chunk, ArchivingProgressMonitor monitor) throws IOException, InterruptedException {
        // this reserves an upload slot, and will wait until one is available
        concurrentUploadLimiter.acquire();

        LOG.debug("Starting upload for chunk #{}", chunk.partNumber);
        final ByteBuffer chunkData;
        final CompletableFuture<UploadPartResponse> uploadFuture;
        try (FileInputStream stream = new FileInputStream(chunk.file)) {
            // skip may move fewer bytes than asked; in that case the part would hold the wrong
            // bytes, so the part is rejected instead.
            long skipped = stream.skip(chunk.offset);
            if (skipped != chunk.offset) {
                throw new IllegalStateException("Unexpected skip result " + skipped + " vs " + chunk.offset);
            }
            // One heap buffer of exactly the part's length for each pending part.
            chunkData = ByteBuffer.allocate(chunk.length);
            stream.getChannel().read(chunkData);

            uploadFuture = s3AsyncClient.uploadPart(chunk.toUploadPartRequest(),
                    AsyncRequestBody.fromByteBuffer(chunkData));
        } catch (IOException | RuntimeException e) {
            // No future will give the slot back, so it is released here.
            concurrentUploadLimiter.release();
            throw e;
        }

        // whenComplete releases the permit on success and failure alike. The later stages run only
        // on success, so a failed part credits no documents and surfaces from get as
        // ExecutionException. The part number and ETag form the entry that the completion request
        // needs.
        return uploadFuture.whenComplete((res, ex) -> {
            // this will release an upload slot, and notify any waiting threads
            concurrentUploadLimiter.release();
        }).thenApply(uploadPartResponse -> {
            if (monitor != null) {
                monitor.addUploadedDocuments(chunk.chunkDocumentCount);
            }
            return uploadPartResponse;
        }).thenApply(uploadPartResponse -> CompletedPart.builder()
                .partNumber(chunk.partNumber)
                .eTag(uploadPartResponse.eTag())
                .build());
    }

    /**
     * Aborts the multipart upload recorded by uploadBigFile, if there is one. The field is cleared
     * only when the abort succeeds, so after a failed abort a later call tries again; failures are
     * logged, not thrown.
     */
    public void cleanup() {
        if (multipartUploadAbortRequest == null) {
            return;
        }

        LOG.info("Aborting incomplete multipart upload for file <{}>",
                multipartUploadAbortRequest.key());

        try {
            s3AsyncClient.abortMultipartUpload(multipartUploadAbortRequest).get();
            multipartUploadAbortRequest = null;
        } catch (InterruptedException | ExecutionException e) {
            LOG.warn("Aborting multipartupload failed", e);
        }

    }

    /**
     * Blocking get; the returned stream reads the object body as it arrives, and the caller owns
     * and closes it.
     */
    public InputStream openRemoteFile(String fileName) throws IOException, ExecutionException, InterruptedException {
        final GetObjectRequest request = GetObjectRequest.builder()
                .bucket(bucket)
                .key(fileName)
                .build();

        return s3Client.getObject(request, ResponseTransformer.toInputStream());
    }

    /**
     * A head request fetches no body. Only NoSuchKeyException maps to false; other SDK errors
     * propagate.
     */
    public boolean doesFileExist(String fileName) {
        HeadObjectRequest request = HeadObjectRequest.builder()
                .bucket(bucket)
                .key(fileName).build();
        try {
            s3Client.headObject(request);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    /**
     * The first request carries no token, and each later one carries the previous page's
     * continuation token, until a page reports it is not truncated. An empty bucket costs one
     * request and gives an empty immutable list.
     */
    public List<S3Object> listObjects() {
        ImmutableList.Builder<S3Object> s3Objects = ImmutableList.builder();

        ListObjectsV2Response listResponse = null;
        do {
            final ListObjectsV2Request.Builder request = ListObjectsV2Request.builder().bucket(bucket);
            if (listResponse != null) {
                request.continuationToken(listResponse.nextContinuationToken());
            }

            listResponse = s3Client.listObjectsV2(request.build());

            s3Objects.addAll(listResponse.contents());
        } while (listResponse.isTruncated());

        return s3Objects.build();
    }

    /**
     * Lists every key, then deletes them in batches; an empty bucket sends no delete request.
     */
    public void emptyBucket() {
        final List<S3Object> s3Objects = listObjects();
        if (s3Objects.isEmpty()) {
            return;
        }

        deleteObjects(s3Objects.stream().map(S3Object::key).collect(Collectors.toSet()));
    }

    /**
     * The keys go in requests of at most MAX_KEYS_PER_DELETE, the most S3 takes in one; an empty
     * set sends none.
     */
    public void deleteObjects(Set<String> objectKeys) {
        if (objectKeys.isEmpty()) {
            return;
        }

        // Example: 2500 keys make batches of 1000, 1000 and 500, sent one after another.
        for (List<String> keys : Iterables.partition(objectKeys, MAX_KEYS_PER_DELETE)) {
            final DeleteObjectsRequest delete = DeleteObjectsRequest.builder()
                    .bucket(bucket)
                    .delete(Delete.builder()
                            .objects(keys.stream()
                                    .map((k) -> ObjectIdentifier.builder().key(k).build())
                                    .collect(Collectors.toList()))
                            .build())
                    .build();

            s3Client.deleteObjects(delete);
        }
    }

    /**
     * One part of a multipart upload: a byte range of the file plus the upload id and part number
     * it is sent under. It is non-static so toUploadPartRequest can read the outer bucket.
     * chunkDocumentCount is set by uploadBigFile before the part starts and is credited when the
     * part finishes.
     */
    class UploadChunk {
        private final File file;
        private final String fileName;
        private final String multipartUploadId;
        private final int partNumber;
        private final long offset;
        private final int length;
        private long chunkDocumentCount = 0;

        UploadChunk(
                File file, String fileName, String multipartUploadId, int partNumber, long offset, int length) {
            this.file = file;
            this.fileName = fileName;
            this.multipartUploadId = multipartUploadId;
            this.partNumber = partNumber;
            this.offset = offset;
            this.length = length;
        }

        public void setChunkDocumentCount(long count) {
            this.chunkDocumentCount = count;
        }

        /**
         * The content length equals the number of bytes runUpload allocates for the body of this
         * part.
         */
        public UploadPartRequest toUploadPartRequest() {
            return UploadPartRequest.builder()
                    .bucket(bucket)
                    .key(fileName)
                    .partNumber(partNumber)
                    .contentLength((long) length)
                    .uploadId(multipartUploadId).build();
        }
    }
}
