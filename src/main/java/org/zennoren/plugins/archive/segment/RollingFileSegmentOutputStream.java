package org.zennoren.plugins.archive.segment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressedCountingOutputStream;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rolling output stream that splits compressed output into multiple files
 * of independent compression contexts, called archive segments.
 * <p>
 * When a write would make the current segment exceed {@code maxSegmentSize} (minus some overhead),
 * the current segment file is closed and a new one is created in the root path.
 * Subsequent writes are handled by the new segment and so on.
 */
public class RollingFileSegmentOutputStream extends OutputStream {

    private static final Logger LOG = LoggerFactory.getLogger(RollingFileSegmentOutputStream.class);

    protected final String segmentFilenamePrefix;
    protected Consumer<SegmentMetadataCollector.Metadata> postSegmentHook;
    protected final Path rootPath;
    protected final SegmentMetadataCollector metadataCollector;
    protected final AtomicInteger segmentNumber;
    protected final long maxSegmentSize;
    protected final CompressionStreamFactory compressionStreamFactory;

    protected CompressedCountingOutputStream currentStream = null;

    protected final Checksum.Type checksumType;

    public RollingFileSegmentOutputStream(Path rootPath,
                                          ArchiveConfig config,
                                          SegmentMetadataCollector metadataCollector,
                                          Consumer<SegmentMetadataCollector.Metadata> postSegmentHook) {
        this.rootPath = rootPath;
        this.metadataCollector = metadataCollector;

        this.segmentFilenamePrefix = config.segmentFilenamePrefix();
        this.maxSegmentSize = config.maxSegmentSize();
        this.postSegmentHook = postSegmentHook;
        // Starts at -1 so the first incrementAndGet yields segment 0.
        this.segmentNumber = new AtomicInteger(-1);
        this.compressionStreamFactory = new CompressionStreamFactory(config);
        this.checksumType = config.segmentChecksumType();
    }

    @Override
    public void write(byte[] b) throws IOException {
        ensureSegment(b.length).write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureSegment(len).write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        ensureSegment(1).write(b);
    }

    @Override
    public void close() throws IOException {
        // If nothing has been written, no segment exists and there is nothing to close.
        if(this.currentStream != null) {
            this.currentStream.close();
            this.postSegmentHook.accept(metadataCollector.getCurrentSegment());
        }
    }

    @Override
    public void flush() throws IOException {
        // there is no point in flushing a stream we haven't created
        if (currentStream != null) {
            this.currentStream.flush();
        }
    }

    private OutputStream ensureSegment(int len) throws IOException {
        // The compressed size so far plus the uncompressed write length is compared with the limit
        // minus 102400 bytes. Example: a 1048576 byte limit rolls past 946176. A single write
        // larger than this still goes whole into a fresh segment, which can then exceed the limit.
        if (this.currentStream == null || this.currentStream.getCountCompressed() + len > this.maxSegmentSize - 100 * 1024 /* approximately 100 kB of overhead */) {
            if (this.currentStream != null) {
                // Must run before createSegment: close passes metadataCollector's current segment
                // to the hook, and newSegment replaces it.
                close();
            }

            this.currentStream = createSegment(this.segmentNumber.incrementAndGet());
        }
        return this.currentStream;
    }

    private CompressedCountingOutputStream createSegment(int segmentNumber) throws IOException {
        final String segmentName = this.compressionStreamFactory.createSegmentName(this.segmentFilenamePrefix, segmentNumber);

        final Path path = this.rootPath.resolve(segmentName);

        LOG.info("Creating new segment: {}", path);

        // The file stream is opened first and closed if wrapping fails, so the handle does not
        // leak. The empty file stays on disk.
        final OutputStream outputStream = Files.newOutputStream(path);
        try {
            final SegmentMetadataCollector.Metadata segmentMetadata = this.metadataCollector.newSegment(segmentName);
            // The checksum wraps the file stream beneath compression, so it covers the compressed
            // bytes as stored.
            final OutputStream hashingOutputStream = this.checksumType.wrapStream(outputStream, segmentMetadata);
            return this.compressionStreamFactory.createOutputStream(hashingOutputStream, segmentMetadata);
        } catch (IOException e) {
            outputStream.close();
            throw e;
        }
    }
}
