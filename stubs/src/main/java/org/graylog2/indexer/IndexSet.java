// Stand-in for the host's IndexSet: a set of indices that messages are written to.
package org.graylog2.indexer;

public interface IndexSet {
    String getWriteIndexAlias();
}
