/*
 * Makes an archive id from the index name, a hyphen and a lowercased ULID; for example,
 * "messages_3" gives "messages_3-" followed by 26 characters.
 */
package org.zennoren.plugins.archive.metadata.id;

import de.huxhorn.sulky.ulid.ULID;

import java.util.Locale;

/**
 * Gives each archive a unique id: the index name and a ULID.
 */
public class ArchiveIdGenerator {
    private final ULID ulid = new ULID();

    public String generate(String indexName) {
        return indexName + "-" + ulid.nextULID().toLowerCase(Locale.ENGLISH);
    }
}
