/*
 * Callers hand documents over one at a time and, because the writer extends Closeable, must close
 * it when they are done.
 */
package org.zennoren.plugins.archive.segment;

import java.io.Closeable;
import java.io.IOException;

import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * Writes the documents of an archive into its segments.
 */
public interface ArchiveSegmentWriter extends Closeable {
    void write(IndexDocument document) throws IOException;
}
