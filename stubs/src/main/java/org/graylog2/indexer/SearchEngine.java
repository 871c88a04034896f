// Stand-in for the host's search engine: keeps the documents of each index in memory.
package org.graylog2.indexer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class SearchEngine {
    private final Map<String, Map<String, Map<String, Object>>> indices = new ConcurrentHashMap<>();
    private final Set<String> closed = ConcurrentHashMap.newKeySet();

    public void index(String indexName, String id, Map<String, Object> source) {
        indices.computeIfAbsent(indexName, name -> new LinkedHashMap<>()).put(id, source);
    }

    /**
     * The documents of an open index as id to source, in the order they were indexed; none for a
     * closed or missing index.
     */
    public Map<String, Map<String, Object>> documents(String indexName) {
        if (closed.contains(indexName)) {
            return Map.of();
        }
        return new LinkedHashMap<>(indices.getOrDefault(indexName, Map.of()));
    }

    public void close(String indexName) {
        closed.add(indexName);
    }

    public void delete(String indexName) {
        indices.remove(indexName);
        closed.remove(indexName);
    }
}
