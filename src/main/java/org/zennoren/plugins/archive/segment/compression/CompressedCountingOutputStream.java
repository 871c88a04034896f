/*
 * Compresses when the type is GZIP and passes bytes through unchanged otherwise. It counts the
 * bytes coming in and the bytes leaving toward the wrapped stream. Writes flow through the
 * compressor into a counter and then into the target. Closing records the uncompressed count on
 * the segment.
 */
package org.zennoren.plugins.archive.segment.compression;

import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;

/**
 * Compresses what is written to it, counting the bytes before and after compression. On close the
 * segment gets its uncompressed size.
 */
public class CompressedCountingOutputStream extends OutputStream {
    private final CountingOutputStream compressedCounter;
    private final OutputStream compressor;
    private final SegmentMetadataCollector.Metadata segment;
    private long countUncompressed = 0;

    public CompressedCountingOutputStream(OutputStream outputStream, CompressionStreamFactory.Type type, SegmentMetadataCollector.Metadata segment) throws IOException {
        this.compressedCounter = new CountingOutputStream(outputStream);
        // For NONE the compressor is the counter itself, so both counts stay equal.
        this.compressor = type == CompressionStreamFactory.Type.GZIP ? new GZIPOutputStream(compressedCounter) : compressedCounter;
        this.segment = segment;
    }

    @Override
    public void write(int b) throws IOException {
        compressor.write(b);
        countUncompressed++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        compressor.write(b, off, len);
        countUncompressed += len;
    }

    @Override
    public void flush() throws IOException {
        // With GZIP this does not force out data still held by the deflater, because the stream is
        // created without sync flush.
        compressor.flush();
    }

    @Override
    public void close() throws IOException {
        compressor.close();
        segment.setUncompressedSize(countUncompressed);
    }

    /**
     * Counts only bytes already passed on. Until close, the GZIP trailer and any buffered output
     * are not included.
     */
    public long getCountCompressed() {
        return compressedCounter.getCount();
    }
}
