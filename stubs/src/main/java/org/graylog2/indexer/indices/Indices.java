// Stand-in for the host's Indices: index administration on the search engine.
package org.graylog2.indexer.indices;

import javax.inject.Inject;

import org.graylog2.indexer.SearchEngine;

public class Indices {
    private final SearchEngine searchEngine;

    @Inject
    public Indices(SearchEngine searchEngine) {
        this.searchEngine = searchEngine;
    }

    public void close(String indexName) {
        searchEngine.close(indexName);
    }

    public void delete(String indexName) {
        searchEngine.delete(indexName);
    }
}
