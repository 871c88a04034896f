/*
 * Minimal IndexSet whose write alias is a fixed index name, so anything that writes through it
 * targets that one index, as restoreArchive needs.
 */
package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

/**
 * The index set that a restored archive is written to: always the given index.
 */
public class ArchiveIndexSetWrapper implements IndexSet {
    private final String indexName;

    public ArchiveIndexSetWrapper(String indexName) {
        this.indexName = indexName;
    }

    @Override
    public String getWriteIndexAlias() {
        return indexName;
    }
}
