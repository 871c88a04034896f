/*
 * Reads the compression type once from the config and derives from it the segment file names and
 * the streams that write and read segments. Writer and reader must see the same configured type,
 * because a segment is never inspected to find out how it was written.
 */
package org.zennoren.plugins.archive.segment.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;

/**
 * Names segment files and opens their compressing and decompressing streams for the configured
 * compression type.
 */
public class CompressionStreamFactory {
    public enum Type {
        GZIP(".gz"),
        /**
         * No extension, so segment 7 with the prefix "archive-segment-" is named
         * "archive-segment-0007".
         */
        NONE("");

        private final String fileExtension;

        Type(String fileExtension) {
            this.fileExtension = fileExtension;
        }
    }

    private final Type type;

    public CompressionStreamFactory(ArchiveConfig config) {
        this.type = config.segmentCompressionType();
    }

    /**
     * Segment 7 with prefix "archive-segment-" and GZIP becomes "archive-segment-0007.gz".
     */
    public String createSegmentName(String prefix, int segmentNumber) {
        // Uses at least four digits, and larger numbers widen: 12345 gives
        // "archive-segment-12345.gz".
        return String.format(Locale.ENGLISH, "%s%04d%s", prefix, segmentNumber, type.fileExtension);
    }

    public CompressedCountingOutputStream createOutputStream(OutputStream outputStream, SegmentMetadataCollector.Metadata segment) throws IOException {
        return new CompressedCountingOutputStream(outputStream, type, segment);
    }

    public InputStream createInputStream(InputStream inputStream) throws IOException {
        return type == Type.GZIP ? new GZIPInputStream(inputStream) : inputStream;
    }
}
