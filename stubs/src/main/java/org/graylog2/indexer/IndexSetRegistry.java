// Stand-in for the host's IndexSetRegistry: knows which index is currently written to.
package org.graylog2.indexer;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.indexer.indices.TooManyAliasesException;

public class IndexSetRegistry {
    private final String currentWriteIndex;

    @Inject
    public IndexSetRegistry(@Named("current_write_index") String currentWriteIndex) {
        this.currentWriteIndex = currentWriteIndex;
    }

    /**
     * Never throws here; the host's version throws when the write alias resolves to several
     * indices.
     */
    public boolean isCurrentWriteIndex(String indexName) throws TooManyAliasesException {
        return currentWriteIndex.equals(indexName);
    }
}
