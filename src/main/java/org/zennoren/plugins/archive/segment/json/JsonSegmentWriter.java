/*
 * Serialises each document with Jackson and hands it, ending in a newline, to a stream that rolls
 * over into new segment files. The rolling stream receives the collector and the post-segment
 * hook. Documents are counted on the segment being written, and closing this writer closes that
 * stream.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.RollingFileSegmentOutputStream;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;

/**
 * Writes one JSON document a line. Each line is a single write, so a segment never ends inside a
 * document.
 */
public class JsonSegmentWriter implements ArchiveSegmentWriter {
    private final RollingFileSegmentOutputStream outputStream;
    private final SegmentMetadataCollector metadataCollector;
    private final ObjectMapper objectMapper;

    public JsonSegmentWriter(Path rootPath,
                             ArchiveConfig config,
                             SegmentMetadataCollector metadataCollector,
                             ObjectMapper objectMapper,
                             Consumer<SegmentMetadataCollector.Metadata> postSegmentHook) throws IOException {
        this.outputStream = new RollingFileSegmentOutputStream(rootPath, config, metadataCollector, postSegmentHook);
        this.metadataCollector = metadataCollector;
        this.objectMapper = objectMapper;
    }

    @Override
    public void write(IndexDocument document) throws IOException {
        final byte[] json = objectMapper.writeValueAsBytes(document);
        // Copying the JSON into one array with the newline appended makes the document and its
        // terminator a single write call.
        final byte[] line = new byte[json.length + 1];
        System.arraycopy(json, 0, line, 0, json.length);
        line[json.length] = '\n';
        outputStream.write(line);
        // The document is counted after the write returns, on whichever segment is current at that
        // point. A failed write counts nothing.
        metadataCollector.getCurrentSegment().getDocumentCounter().inc();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
