// Stand-in for the host's Messages: writes messages into the write index of their index set.
package org.graylog2.indexer.messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.SearchEngine;
import org.graylog2.plugin.Message;

public class Messages {
    private final SearchEngine searchEngine;

    @Inject
    public Messages(SearchEngine searchEngine) {
        this.searchEngine = searchEngine;
    }

    /**
     * Returns the ids of the messages that could not be indexed; none here.
     */
    public List<String> bulkIndex(List<Map.Entry<IndexSet, Message>> messageList, boolean isSystemTraffic) {
        for (Map.Entry<IndexSet, Message> entry : messageList) {
            final Map<String, Object> source = new HashMap<>(entry.getValue().getFields());
            source.remove(Message.FIELD_ID);
            searchEngine.index(entry.getKey().getWriteIndexAlias(), entry.getValue().getId(), source);
        }
        return List.of();
    }
}
