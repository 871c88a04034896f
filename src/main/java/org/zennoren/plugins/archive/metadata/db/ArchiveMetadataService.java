/*
 * Stores and looks up catalog entries in a MongoDB collection through MongoJack, mapping documents
 * with a copy of the injected Jackson mapper. Entries are found by archive id, not by their
 * database id.
 */
package org.zennoren.plugins.archive.metadata.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;

/**
 * The catalog of archives.
 */
public class ArchiveMetadataService {
    public static final String COLLECTION_NAME = "archive_catalog";

    private final JacksonDBCollection<CatalogEntryDTO, ObjectId> db;

    @Inject
    public ArchiveMetadataService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        // Configuring a copy keeps the MongoJack module off the shared mapper.
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                CatalogEntryDTO.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public CatalogEntryDTO save(CatalogEntryDTO entry) {
        return db.save(entry).getSavedObject();
    }

    public Optional<CatalogEntryDTO> getByArchiveId(String archiveId) {
        // No match gives an empty Optional, and the query does not narrow the search to any one
        // backend.
        return Optional.ofNullable(db.findOne(DBQuery.is(CatalogEntryDTO.FIELD_ARCHIVE_ID, archiveId)));
    }
}
