/*
 * Turns each line of a segment into a document with Jackson, after undoing the configured
 * compression and decoding UTF-8. A line that fails to parse is logged and yields an empty
 * Optional, and iteration continues. A read failure ends iteration with UncheckedIOException. All
 * iterators share one reader, so closing it ends every iteration.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;

/**
 * Reads the documents of a segment back, one a line, decompressed with the configured compression
 * type. A line that is no document gives an empty Optional.
 */
public class JsonGzipSegmentReader implements Iterable<Optional<IndexDocument>>, Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(JsonGzipSegmentReader.class);

    private final Path segmentPath;
    private final BufferedReader reader;
    private final ObjectMapper objectMapper;

    public JsonGzipSegmentReader(Path segmentPath, InputStream inputStream, ArchiveConfig config, ObjectMapper objectMapper) throws IOException {
        this.segmentPath = segmentPath;
        this.reader = new BufferedReader(new InputStreamReader(
                new CompressionStreamFactory(config).createInputStream(inputStream), StandardCharsets.UTF_8));
        this.objectMapper = objectMapper;
    }

    @Override
    public Iterator<Optional<IndexDocument>> iterator() {
        // Each iterator reads one line ahead as soon as it is created, then continues from
        // wherever the shared reader stands. A second iterator therefore does not restart the
        // segment.
        return new Iterator<>() {
            private String nextLine = readLine();

            @Override
            public boolean hasNext() {
                return nextLine != null;
            }

            @Override
            public Optional<IndexDocument> next() {
                if (nextLine == null) {
                    throw new NoSuchElementException();
                }
                final String line = nextLine;
                // Reading ahead before parsing lets hasNext answer without I/O, and it keeps the
                // position moving even when the current line fails to parse.
                nextLine = readLine();
                try {
                    return Optional.of(objectMapper.readValue(line, IndexDocument.class));
                } catch (IOException e) {
                    LOG.warn("Unable to parse document in segment {}", segmentPath, e);
                    return Optional.empty();
                }
            }
        };
    }

    /**
     * Returns null at end of input, which hasNext treats as exhausted.
     */
    private String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            // Iterator methods cannot throw IOException, so it is wrapped in an unchecked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
