/*
 * Exercises the file system archive backend end to end against a host started once for the class:
 * documents are bulk indexed into named indices, archived into segment files under a temporary
 * directory, listed, restored into new indices and deleted. All tests share the one injector, so
 * stored backends, cluster config, indices, notifications and audit events carry over between
 * tests, which is why each test uses its own index names, archive ids and output subdirectory. The
 * last test checks that the archive job hears HALTING on the event bus while it exists.
 */
package org.zennoren.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Maps;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.audit.AuditEventSender;
import org.graylog2.bootstrap.Host;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.SearchEngine;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

class FSArchiveTest {
    /**
     * Passed to every createArchive; the year, month and day placeholders of output path templates
     * are filled from it.
     */
    private static final DateTime CREATED = new DateTime(2024, 3, 5, 7, 9, 11, DateTimeZone.UTC);

    /**
     * Started in start and closed in stop; the injector is read by every helper and test.
     */
    private static Host host;
    static Injector injector;

    /**
     * One temporary directory for the whole class, removed by JUnit after the last test; tests
     * keep apart by writing to separate subdirectories.
     */
    @TempDir
    static Path archives;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("forwarder_grpc_port", "0"));
        injector = host.injector();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Indexes the documents of two streams, one a line of "stream:complete?", through the host.
     */
    static void index(String indexName, String... documents) {
        // Document i becomes a message with id indexName-i, text padded with 300 x characters, a
        // timestamp whose seconds field is i, and the single stream named before the colon;
        // "s1:incomplete" at index 3 of logs_1 yields logs_1-3 in stream s1 without a source
        // field. The two-digit seconds field limits a call to 60 documents.
        final IndexSet indexSet = new ArchiveIndexSetWrapper(indexName);
        final List<Map.Entry<IndexSet, Message>> messages = new ArrayList<>();
        for (int i = 0; i < documents.length; i++) {
            // Copied into a HashMap because Map.of is immutable and the source field may be added
            // below.
            final Map<String, Object> fields = new HashMap<>(Map.of(
                    "_id", indexName + "-" + i,
                    "message", "message " + i + " " + "x".repeat(300),
                    "timestamp", String.format("2024-01-02 03:04:%02d.000", i),
                    "streams", List.of(documents[i].split(":")[0])));
            if (documents[i].endsWith(":complete")) {
                fields.put("source", "host-" + i);
            }
            messages.add(Maps.immutableEntry(indexSet, new Message(fields)));
        }
        // Goes through the host's Messages so the documents land in the search engine the
        // assertions read; false marks them as not system traffic.
        injector.getInstance(Messages.class).bulkIndex(messages, false);
    }

    /**
     * Stores a file system backend with the output path template and makes it the configured one.
     */
    static ArchiveBackend backend(String outputPath, ArchiveConfig.Builder config) {
        return backend(FSBackendSettingsDTOV1.create(outputPath), config);
    }

    /**
     * Each call saves a new backend config titled with the settings type, points the
     * ArchiveConfig's backendId at it and writes that config to cluster config before the factory
     * builds the backend.
     */
    static ArchiveBackend backend(ArchiveBackendSettingsDTO settings, ArchiveConfig.Builder config) {
        final ArchiveBackendConfig backendConfig = injector.getInstance(ArchiveBackendService.class).save(ArchiveBackendConfig.builder()
                .title(settings.type()).settings(settings).build());
        final ArchiveConfig archiveConfig = config.backendId(backendConfig.id()).build();
        injector.getInstance(ClusterConfigService.class).write(ArchiveConfig.class, archiveConfig);
        return injector.getInstance(ArchiveBackendFactory.class).create(injector.getInstance(ArchiveBackendService.class), archiveConfig);
    }

    @Test
    void indexIsArchivedIntoRollingSegmentsFoundRestoredAndDeleted() throws Exception {
        // Stream s1 holds documents 0, 2, 3, 4 and 6, five in all, and only document 3 lacks a
        // source field; s2 holds 1 and 5.
        index("logs_1", "s1:complete", "s2:complete", "s1:complete", "s1:incomplete", "s1:complete", "s2:complete", "s1:complete");
        // Without compression segment files get no suffix; the maximum segment size is 100 * 1024
        // + 1000 = 103400 bytes, and three segments are expected with it.
        final ArchiveBackend backend = backend(archives.resolve("${year}/${month}-${day}").toString(), ArchiveConfig.createDefault().toBuilder()
                .maxSegmentSize(100 * 1024 + 1000).segmentCompressionType(CompressionStreamFactory.Type.NONE));

        // Only s1 is archived; the last argument, 5, equals the number of s1 documents, and the
        // second test shows that a number above what the index holds makes creation fail.
        backend.createArchive("archive-1", "logs_1", Optional.of(Set.of("s1")), backend.createProgressMonitor("logs_1"), CREATED, 5);

        // The template expanded with CREATED, followed by the archive id.
        final Path archiveDir = archives.resolve("2024/03-05/archive-1");
        assertTrue(Files.exists(archiveDir.resolve("archive-metadata.json")));
        final CatalogEntryDTO entry = injector.getInstance(ArchiveMetadataService.class).getByArchiveId("archive-1").orElseThrow();
        assertEquals(5, entry.documentCount());
        assertEquals(List.of("archive-segment-0000", "archive-segment-0001", "archive-segment-0002"),
                entry.segments().stream().map(s -> s.path()).collect(Collectors.toList()));
        assertTrue(Files.exists(archiveDir.resolve("archive-segment-0002")));
        // The minimum and maximum are the timestamps of documents 0 and 6, the first and last s1
        // documents, at seconds 0 and 6.
        assertEquals(new DateTime(2024, 1, 2, 3, 4, 0, DateTimeZone.UTC), entry.timestampMin());
        assertEquals(new DateTime(2024, 1, 2, 3, 4, 6, DateTimeZone.UTC), entry.timestampMax());

        final IndexArchiveMetadata metadata = backend.load(entry).orElseThrow();
        assertEquals(3, metadata.segments().size());
        // Listing all metadata must find exactly this archive.
        assertEquals(Set.of(metadata), Set.copyOf(backend.loadAllMetadata()));

        final ArchivingProgressMonitor restore = new ArchivingProgressMonitor("logs_1");
        backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("restored_1"), restore);
        // logs_1-3, the s1 document without a source field, is among the five archived documents
        // but is not restored, so four ids arrive in restored_1 and the monitor counts four.
        assertEquals(Set.of("logs_1-0", "logs_1-2", "logs_1-4", "logs_1-6"),
                injector.getInstance(SearchEngine.class).documents("restored_1").keySet());
        assertEquals(4, restore.getProcessedDocuments());

        // Reusing the id archive-1 fails even with another stream selection and count.
        assertThrows(ArchivingException.class, () -> backend.createArchive("archive-1", "logs_1", Optional.empty(),
                backend.createProgressMonitor("logs_1"), CREATED, 7));
        // A catalog entry naming another backend is refused, and the archive files stay.
        assertThrows(IllegalArgumentException.class, () -> backend.deleteArchive(entry.toBuilder().backendId("another").build()));
        assertTrue(Files.exists(archiveDir));

        // Deleting removes the directory, after which load finds nothing.
        backend.deleteArchive(entry);
        assertFalse(Files.exists(archiveDir));
        assertEquals(Optional.empty(), backend.load(entry));
    }

    @Test
    void gzipSegmentsAreReadBackAndShortOrCancelledArchivesAreRemoved() throws Exception {
        index("logs_2", "s1:complete", "s2:complete");
        // The default configuration writes gzip segments, as the .gz suffix of the only segment
        // shows.
        final ArchiveBackend backend = backend(archives.resolve("gz").toString(), ArchiveConfig.createDefault().toBuilder());

        backend.createArchive("archive-2", "logs_2", Optional.empty(), backend.createProgressMonitor("logs_2"), CREATED, 2);
        final IndexArchiveMetadata metadata = backend.load(injector.getInstance(ArchiveMetadataService.class).getByArchiveId("archive-2").orElseThrow()).orElseThrow();
        assertEquals("archive-segment-0000.gz", metadata.segments().iterator().next().path());
        backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("restored_2"), new ArchivingProgressMonitor("logs_2"));
        assertEquals(2, injector.getInstance(SearchEngine.class).documents("restored_2").size());

        // Asking for three documents from the two in logs_2 fails, removes archive-3's directory
        // and publishes one notification.
        assertThrows(ArchivingException.class, () -> backend.createArchive("archive-3", "logs_2", Optional.empty(),
                backend.createProgressMonitor("logs_2"), CREATED, 3));
        assertFalse(Files.exists(archives.resolve("gz/archive-3")));
        assertEquals(1, injector.getInstance(NotificationService.class).published().size());

        // A monitor cancelled before creation makes createArchive return without error, writing
        // neither a directory nor catalog metadata.
        final ArchivingProgressMonitor cancelled = backend.createProgressMonitor("logs_2");
        cancelled.setCancelled();
        backend.createArchive("archive-4", "logs_2", Optional.empty(), cancelled, CREATED, 2);
        assertFalse(Files.exists(archives.resolve("gz/archive-4")));
        assertEquals(Optional.empty(), injector.getInstance(ArchiveMetadataService.class).getByArchiveId("archive-4"));
    }

    @Test
    void restoreSendsOnlyFailedMessagesAgainAndFailsWhenSomeAreNeverIndexed() throws Exception {
        index("logs_4", "s1:complete", "s1:complete", "s1:complete");
        // A batch size of 2 splits the three documents into restore batches, which the sent list
        // makes visible.
        final ArchiveBackend stored = backend(archives.resolve("retry").toString(), ArchiveConfig.createDefault().toBuilder().restoreIndexBatchSize(2));
        stored.createArchive("archive-6", "logs_4", Optional.empty(), stored.createProgressMonitor("logs_4"), CREATED, 3);
        final IndexArchiveMetadata metadata = stored.load(injector.getInstance(ArchiveMetadataService.class).getByArchiveId("archive-6").orElseThrow()).orElseThrow();

        final List<String> sent = new ArrayList<>();
        // Copied into a HashSet because Set.of is immutable and bulkIndex removes from it; only
        // the first send of logs_4-0 fails.
        final Set<String> failingOnce = new HashSet<>(Set.of("logs_4-0"));
        // Empty at first and filled later so that logs_4-1 fails on every send.
        final Set<String> failingAlways = new HashSet<>();
        // Records every id sent, returns the failing ids as bulkIndex's result and indexes the
        // others one at a time through the real implementation.
        final Messages messages = new Messages(injector.getInstance(SearchEngine.class)) {
            @Override
            public List<String> bulkIndex(List<Map.Entry<IndexSet, Message>> messageList, boolean isSystemTraffic) {
                final List<String> failed = new ArrayList<>();
                for (Map.Entry<IndexSet, Message> entry : messageList) {
                    sent.add(entry.getValue().getId());
                    if (failingAlways.contains(entry.getValue().getId()) || failingOnce.remove(entry.getValue().getId())) {
                        failed.add(entry.getValue().getId());
                    } else {
                        super.bulkIndex(List.of(entry), isSystemTraffic);
                    }
                }
                return failed;
            }
        };
        // Built by hand so restore goes through the recording Messages, using the backend config
        // stored by the call above.
        final ArchiveBackend backend = new FSBackend(injector.getInstance(ArchiveBackendService.class).find(stored.id()).orElseThrow(),
                injector.getInstance(ArchiveConfigProvider.class), injector.getInstance(OutputTemplate.Factory.class),
                injector.getInstance(IndexTools.class), injector.getInstance(NodeId.class),
                injector.getInstance(ArchiveObjectMapperProvider.class), 500, injector.getInstance(ArchiveMetadataService.class),
                injector.getInstance(ActivityWriter.class), injector.getInstance(NotificationService.class),
                injector.getInstance(IndexArchiveMetadataGenerator.class), messages);

        final ArchivingProgressMonitor restore = new ArchivingProgressMonitor("logs_4");
        backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("restored_4"), restore);
        // logs_4-0 fails in the first batch and is the only id sent twice, before logs_4-2; all
        // three documents end up indexed.
        assertEquals(List.of("logs_4-0", "logs_4-1", "logs_4-0", "logs_4-2"), sent);
        assertEquals(3, restore.getProcessedDocuments());
        assertEquals(3, injector.getInstance(SearchEngine.class).documents("restored_4").size());

        failingAlways.add("logs_4-1");
        // A message that never gets indexed makes restore end with an ArchivingException.
        assertThrows(ArchivingException.class, () -> backend.restoreArchive(metadata, new ArchiveIndexSetWrapper("restored_5"), new ArchivingProgressMonitor("logs_4")));
    }

    @Test
    void invalidOutputPathTemplatesAreRefused() {
        // One template with ${week}, one with an unclosed placeholder; saving the backend
        // succeeds, only outputPath refuses the template, and the template is the assertion
        // message.
        for (String template : List.of("/tmp/${year}/${week}", "/tmp/${year")) {
            final ArchiveBackend backend = backend(template, ArchiveConfig.createDefault().toBuilder());
            assertThrows(IllegalArgumentException.class, () -> backend.outputPath("archive-5", CREATED), template);
        }
    }

    @Test
    void archiveJobStopsAtTheLicenceCheckAndListensForHalting() {
        index("logs_3", "s1:complete");
        // Called for its side effects of saving a backend and writing the ArchiveConfig; the
        // returned backend is not needed.
        backend(archives.resolve("job").toString(), ArchiveConfig.createDefault().toBuilder());
        final EventBus eventBus = injector.getInstance(EventBus.class);
        final List<Object> unheard = new ArrayList<>();
        // Guava's EventBus wraps events that no other subscriber receives in DeadEvent, so this
        // collects exactly those.
        final Object deadEvents = new Object() {
            @Subscribe
            public void dead(DeadEvent event) {
                unheard.add(event.getEvent());
            }
        };
        eventBus.register(deadEvents);
        final ArchiveCreateJob job = injector.getInstance(ArchiveCreateJob.Factory.class)
                .create(injector.getInstance(ArchiveConfigProvider.class).get(), new ArchiveIdGenerator());

        // With the job created, HALTING reaches a subscriber and nothing is dead.
        eventBus.post(Lifecycle.HALTING);
        assertEquals(List.of(), unheard);
        // Even with DELETE, the run leaves the document in logs_3, creates no archive directory
        // and sends no audit event containing "archive:".
        job.run(List.of("logs_3"), IndexAction.DELETE);

        assertEquals(1, injector.getInstance(SearchEngine.class).documents("logs_3").size());
        assertFalse(Files.exists(archives.resolve("job")));
        assertTrue(injector.getInstance(AuditEventSender.class).events().stream().noneMatch(e -> e.contains("archive:")));
        // After run, HALTING finds no subscriber and arrives as a dead event, so the job stops
        // listening once it finishes.
        eventBus.post(Lifecycle.HALTING);
        assertEquals(List.of(Lifecycle.HALTING), unheard);
        // Keeps this subscriber from collecting events that other tests post on the shared bus.
        eventBus.unregister(deadEvents);
    }
}
