package org.zennoren.plugins.archive.metadata.id;

import de.huxhorn.sulky.ulid.ULID;

/**
 * Gives each archive a unique id: the index name and a ULID.
 */
public class ArchiveIdGenerator {
    private final ULID ulid = new ULID();

    public String generate(String indexName) {
        return indexName + "-" + ulid.nextULID().toLowerCase(java.util.Locale.ENGLISH);
    }
}
