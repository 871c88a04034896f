/*
 * Converts the metadata to its JSON transfer form and writes it pretty-printed to the given file,
 * replacing any earlier content. Failures surface as IOException.
 */
package org.zennoren.plugins.archive.metadata.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;

/**
 * Writes an archive's metadata file.
 */
public class JsonMetadataWriter {
    public static void write(Path metadataFile, IndexArchiveMetadata metadata, ObjectMapper objectMapper) throws IOException {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(metadataFile.toFile(), new IndexArchiveMetadata.Converter().toDto(metadata));
    }
}
