// Stand-in for the host's StreamService: the ids of the server's streams.
package org.graylog2.streams;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class StreamService {
    /**
     * Ids live only in this set and are lost with the instance, unlike the host's streams, which
     * are stored in MongoDB.
     */
    private final Set<String> streamIds = ConcurrentHashMap.newKeySet();

    public void create(String streamId) {
        streamIds.add(streamId);
    }

    public Set<String> loadAllIds() {
        return Set.copyOf(streamIds);
    }
}
