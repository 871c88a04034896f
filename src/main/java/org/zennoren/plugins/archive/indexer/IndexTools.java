/*
 * Reads index documents from the search engine, optionally keeping only those in given streams.
 * Both public methods go through documents, which gathers every matching document of all indices
 * into one list before counting or batching.
 */
package org.zennoren.plugins.archive.indexer;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.graylog2.indexer.SearchEngine;

/**
 * Reads the documents of indices from the search engine, optionally only those of some streams.
 */
public class IndexTools {
    public static final String FIELD_STREAMS = "streams";

    private final SearchEngine searchEngine;

    @Inject
    public IndexTools(SearchEngine searchEngine) {
        this.searchEngine = searchEngine;
    }

    public long countDocuments(Set<String> indexNames, Optional<Set<String>> includedStreams) {
        return documents(indexNames, includedStreams).size();
    }

    /**
     * Hands the documents to the consumer in batches of batchSize and stops as soon as it returns
     * false.
     */
    public void scrollIndices(Set<String> indexNames, Optional<Set<String>> includedStreams, int batchSize,
                              Predicate<Collection<IndexDocument>> consumer) {
        // Batches keep list order and the last may be shorter: 2500 documents with batchSize 1000
        // give 1000, 1000 and 500; batchSize must be positive, or Iterables.partition throws.
        for (List<IndexDocument> batch : Iterables.partition(documents(indexNames, includedStreams), batchSize)) {
            if (!consumer.test(batch)) {
                return;
            }
        }
    }

    private List<IndexDocument> documents(Set<String> indexNames, Optional<Set<String>> includedStreams) {
        return indexNames.stream()
                .flatMap(index -> searchEngine.documents(index).entrySet().stream()
                        .map(document -> IndexDocument.create(document.getKey(), index, document.getValue())))
                .filter(document -> includedStreams.map(streams -> inStreams(document, streams)).orElse(true))
                .collect(Collectors.toList());
    }

    private static boolean inStreams(IndexDocument document, Set<String> streams) {
        final Object documentStreams = document.source().get(FIELD_STREAMS);
        // A missing or non-collection streams field never matches.
        return documentStreams instanceof Collection && ((Collection<?>) documentStreams).stream().anyMatch(streams::contains);
    }
}
