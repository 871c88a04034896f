/*
 * Runs the archive backend against an in-process S3 endpoint: an S3Proxy server backed by a
 * transient jclouds blob store, started once for the class next to a shared test Host that
 * supplies the injector. Each test builds an S3 backend through FSArchiveTest's static helpers,
 * using settings() to point at the proxy's port, so start() must finish before any helper runs.
 * Tests index documents, archive them, and then check the bucket directly, either through the
 * backend's own client or the raw blob store. They also cover the metadata catalog, restore and
 * delete. All tests share one bucket, spool and host, so each uses its own archive id and index
 * name.
 */
package org.zennoren.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.graylog2.bootstrap.Host;
import org.graylog2.indexer.SearchEngine;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.s3.S3Backend;
import org.zennoren.plugins.archive.backends.s3.S3BackendClient;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsDTOV1;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

import software.amazon.awssdk.services.s3.model.S3Object;

class S3ArchiveTest {
    /**
     * Fixed creation time passed to every createArchive call; its year fills the ${year}
     * placeholder of outputPath, which is where the year folder in the expected object keys comes
     * from.
     */
    private static final DateTime CREATED = new DateTime(2024, 6, 1, 0, 0, DateTimeZone.UTC);

    private static Host host;
    private static Injector injector;
    private static S3Proxy s3Proxy;
    /**
     * This is the same store that S3Proxy serves, so tests can write blobs straight into the
     * bucket behind the backend, as the delete check does.
     */
    private static BlobStore blobStore;

    /**
     * Static, so JUnit creates one directory for the whole class; the spool lives under it, and
     * tests look there for leftover per-archive folders.
     */
    @TempDir
    static Path spool;

    @BeforeAll
    static void start() throws Exception {
        // A forwarder gRPC port of 0 lets the OS pick a free port, so this host does not clash
        // with ports already in use.
        host = Host.start(Map.of("forwarder_grpc_port", "0"));
        injector = host.injector();
        // Hands this host's injector to FSArchiveTest, so its static helpers called below work
        // against this class's host and services.
        FSArchiveTest.injector = injector;
        blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the proxy choose a free port, which is read later with getPort(). A 64 KiB
        // (65,536-byte) single-part limit makes the proxy refuse any plain PUT larger than that.
        // The access and secret credentials must match the ones in settings().
        s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .maxSinglePartObjectSize(64 * 1024)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
                .build();
        s3Proxy.start();
        // Waits until the proxy reports STARTED, so its port is bound before settings() reads
        // getPort().
        while (!s3Proxy.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        s3Proxy.stop();
        host.close();
    }

    /**
     * Returns the builder rather than a built object, so a test can override a field such as the
     * secret before calling build(). The secret is encrypted with the host's service, matching the
     * proxy's credentials.
     */
    private static S3BackendSettingsDTOV1.Builder settings() {
        return S3BackendSettingsDTOV1.builder()
                .bucket("archives")
                .endpointUri(URI.create("http://127.0.0.1:" + s3Proxy.getPort()))
                .awsAccessKeyId("access")
                .awsSecretAccessKey(injector.getInstance(EncryptedValueService.class).encrypt("secret"))
                .outputPath("logs-archive/${year}")
                .spoolDirectory(spool.resolve("spool").toString());
    }

    private static ArchiveBackend backend(ArchiveConfig.Builder config) {
        // Every backend gets the same S3 settings; only the archive config varies per test.
        return FSArchiveTest.backend(settings().build(), config);
    }

    private static List<S3Object> objects(ArchiveBackend backend) {
        // The cast only holds for backends made by backend(). Listing goes through the backend's
        // own client, so it shows the bucket as the backend sees it.
        return ((S3Backend) backend).s3BackendClient().listObjects();
    }

    @Test
    void indexIsArchivedToS3FoundRestoredAndDeleted() throws Exception {
        FSArchiveTest.index("s3_1", "s1:complete", "s2:complete", "s1:incomplete");
        final ArchiveBackend backend = backend(ArchiveConfig.createDefault().toBuilder());

        // Archives index s3_1 under id s3-archive-1 with no extra option, a monitor for that
        // index, the fixed creation time and a document count of 3.
        backend.createArchive("s3-archive-1", "s3_1", Optional.empty(), backend.createProgressMonitor("s3_1"), CREATED, 3);

        // Exactly two objects are expected under outputPath/archive id: one segment with the .gz
        // suffix of the default compression, and the metadata file.
        assertEquals(Set.of("logs-archive/2024/s3-archive-1/archive-segment-0000.gz", "logs-archive/2024/s3-archive-1/archive-metadata.json"),
                objects(backend).stream().map(S3Object::key).collect(Collectors.toSet()));
        // After a successful upload, the archive's local spool folder must already be removed.
        assertFalse(Files.exists(spool.resolve("spool/logs-archive/2024/s3-archive-1")));
        final CatalogEntryDTO entry = injector.getInstance(ArchiveMetadataService.class).getByArchiveId("s3-archive-1").orElseThrow();
        assertEquals(3, entry.documentCount());

        final IndexArchiveMetadata metadata = backend.load(entry).orElseThrow();
        assertEquals(Set.of(metadata), Set.copyOf(backend.loadAllMetadata()));
        backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("s3_restored"), new ArchivingProgressMonitor("s3_1"));
        // Three documents were indexed and catalogued, but the restore is expected to produce only
        // the ids s3_1-0 and s3_1-1.
        assertEquals(Set.of("s3_1-0", "s3_1-1"), injector.getInstance(SearchEngine.class).documents("s3_restored").keySet());

        // Reusing an existing archive id must fail rather than overwrite.
        assertThrows(ArchivingException.class, () -> backend.createArchive("s3-archive-1", "s3_1", Optional.empty(),
                backend.createProgressMonitor("s3_1"), CREATED, 3));

        // Puts 1,000 extra blobs under the archive's folder, which makes 1,002 keys there, more
        // than one default S3 listing page of 1,000 keys. It also adds a key under s3-archive-10,
        // which shares the "s3-archive-1" text prefix. Deletion therefore has to page through
        // every listing and match the folder, not a bare string prefix.
        for (int i = 0; i < 1000; i++) {
            blobStore.putBlob("archives", blobStore.blobBuilder("logs-archive/2024/s3-archive-1/extra-" + i).payload("x").build());
        }
        blobStore.putBlob("archives", blobStore.blobBuilder("logs-archive/2024/s3-archive-10/archive-metadata.json").payload("{}").build());
        backend.deleteArchive(entry);
        // The contains filter also matches s3-archive-10, so that untouched key is the only
        // survivor expected.
        assertEquals(List.of("logs-archive/2024/s3-archive-10/archive-metadata.json"), objects(backend).stream()
                .map(S3Object::key).filter(key -> key.contains("s3-archive-1")).collect(Collectors.toList()));
        assertEquals(Optional.empty(), backend.load(entry));
    }

    @Test
    @Timeout(60)
    void failedSegmentUploadFailsTheArchive() {
        // Thirty documents, each later given a 70 KiB message.
        final String[] documents = new String[30];
        Arrays.fill(documents, "s1:complete");
        FSArchiveTest.index("s3_failing", documents);
        // 70 × 1024 = 71,680 characters, which alone exceeds the proxy's 65,536-byte single-part
        // limit, so any segment sent as one PUT is refused.
        final String tooBigForOnePut = "z".repeat(70 * 1024);
        injector.getInstance(SearchEngine.class).documents("s3_failing").forEach((id, source) -> source.put("message", tooBigForOnePut));
        // With compression NONE, segment bytes equal the raw document bytes. maxSegmentSize is
        // 103,400 bytes, so each segment holds only about one of these documents.
        final ArchiveBackend backend = backend(ArchiveConfig.createDefault().toBuilder()
                .maxSegmentSize(100 * 1024 + 1000).segmentCompressionType(CompressionStreamFactory.Type.NONE));

        // The refused upload must surface as an ArchivingException from createArchive.
        assertThrows(ArchivingException.class, () -> backend.createArchive("s3-archive-3", "s3_failing", Optional.empty(),
                backend.createProgressMonitor("s3_failing"), CREATED, 30));
        // A failed archive must leave nothing behind: no catalog entry, no bucket objects, and no
        // spool folder.
        assertEquals(Optional.empty(), injector.getInstance(ArchiveMetadataService.class).getByArchiveId("s3-archive-3"));
        assertTrue(objects(backend).stream().noneMatch(o -> o.key().contains("s3-archive-3")));
        assertFalse(Files.exists(spool.resolve("spool/logs-archive/2024/s3-archive-3")));
    }

    @Test
    void segmentOverTenMegabytesGoesUpInParts() throws Exception {
        final String[] documents = new String[40];
        Arrays.fill(documents, "s1:complete");
        FSArchiveTest.index("s3_big", documents);
        final ArchiveBackend backend = backend(ArchiveConfig.createDefault().toBuilder()
                .segmentCompressionType(CompressionStreamFactory.Type.NONE));
        // 300 × 1024 = 307,200 characters per message. Forty such uncompressed documents give a
        // segment of about 12 MB.
        final String bigMessage = "y".repeat(300 * 1024);
        injector.getInstance(SearchEngine.class).documents("s3_big").forEach((id, source) -> source.put("message", bigMessage));

        backend.createArchive("s3-archive-2", "s3_big", Optional.empty(), backend.createProgressMonitor("s3_big"), CREATED, 40);

        // The segment name has no .gz suffix because compression is NONE.
        final S3Object segment = objects(backend).stream().filter(o -> o.key().endsWith("s3-archive-2/archive-segment-0000")).findFirst().orElseThrow();
        assertTrue(segment.size() > S3BackendClient.UPLOAD_CHUNK_SIZE);
        // S3 multipart ETags end in "-N", where N is the part count, so "-2" shows that the
        // segment went up as two parts. A single PUT of this size would also have hit the proxy's
        // 64 KiB limit.
        assertTrue(segment.eTag().contains("-2"), segment.eTag());
        final IndexArchiveMetadata metadata = backend.load(injector.getInstance(ArchiveMetadataService.class).getByArchiveId("s3-archive-2").orElseThrow()).orElseThrow();
        backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("s3_big_restored"), new ArchivingProgressMonitor("s3_big"));
        assertEquals(40, injector.getInstance(SearchEngine.class).documents("s3_big_restored").size());
    }

    @Test
    void configUpdatesKeepDeleteOrTakeTheSecret() {
        final ArchiveBackend backend = backend(ArchiveConfig.createDefault().toBuilder());
        final EncryptedValueService encryption = injector.getInstance(EncryptedValueService.class);
        final ArchiveBackendConfig update = ArchiveBackendConfig.builder().title("s3").settings(settings().build()).build();

        // Applies the given secret to a fresh copy of the settings, runs prepareConfigUpdate, and
        // returns the secret that the prepared config carries.
        final Function<EncryptedValue, Optional<EncryptedValue>> prepared = secret -> ((S3BackendSettingsDTOV1) backend
                .prepareConfigUpdate(update.toBuilder().settings(settings().awsSecretAccessKey(secret).build()).build())
                .settings()).awsSecretAccessKey();

        // A keep marker must yield the stored "secret"; a delete marker must yield an unset value;
        // a new encrypted value must replace the stored one.
        assertEquals("secret", encryption.decrypt(prepared.apply(EncryptedValue.createWithKeepValue()).orElseThrow()));
        assertFalse(prepared.apply(EncryptedValue.createWithDeleteValue()).orElseThrow().isSet());
        assertEquals("new", encryption.decrypt(prepared.apply(encryption.encrypt("new")).orElseThrow()));
        // Settings of a different backend type (filesystem) must be rejected.
        assertThrows(IllegalArgumentException.class, () -> backend.prepareConfigUpdate(
                update.toBuilder().settings(FSBackendSettingsDTOV1.create("/tmp")).build()));
    }
}
