/*
 * Stores archive backend configs in the MongoDB collection archive_backends, mapping them with
 * Jackson through mongojack and keying them by ObjectId.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;

/**
 * The configured archive backends.
 */
public class ArchiveBackendService {
    public static final String COLLECTION_NAME = "archive_backends";

    private final JacksonDBCollection<ArchiveBackendConfig, ObjectId> db;

    @Inject
    public ArchiveBackendService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        // The mapper is copied before mongojack configures it, so the injected shared mapper is
        // left unchanged.
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ArchiveBackendConfig.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public ArchiveBackendConfig save(ArchiveBackendConfig config) {
        return db.save(config).getSavedObject();
    }

    public Optional<ArchiveBackendConfig> find(String id) {
        // A null or malformed id such as "abc" gives an empty result instead of letting the
        // ObjectId constructor throw.
        return id != null && ObjectId.isValid(id) ? Optional.ofNullable(db.findOneById(new ObjectId(id))) : Optional.empty();
    }
}
