// Stand-in for the host's TooManyAliasesException: an alias points at more than one index.
package org.graylog2.indexer.indices;

public class TooManyAliasesException extends Exception {
    public TooManyAliasesException(String message) {
        super(message);
    }
}
