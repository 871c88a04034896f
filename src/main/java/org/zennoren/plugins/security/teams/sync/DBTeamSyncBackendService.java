/*
 * Stores team sync settings in MongoDB through MongoJack, at most one document per auth service
 * backend. Every lookup and delete goes through the same auth_service_backend_id query, and save
 * reuses the stored document's id, so a second save for a backend replaces its settings rather
 * than inserting.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;

/**
 * The stored team sync settings, one per auth service backend.
 */
public class DBTeamSyncBackendService {
    public static final String COLLECTION_NAME = "team_sync_backends";

    private final JacksonDBCollection<TeamSyncBackendDTO, ObjectId> db;

    @Inject
    public DBTeamSyncBackendService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                TeamSyncBackendDTO.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    /**
     * Replaces the settings stored for the same auth service backend.
     */
    public TeamSyncBackendDTO save(TeamSyncBackendDTO teamSyncBackend) {
        final Optional<TeamSyncBackendDTO> existing = findByAuthServiceBackendId(teamSyncBackend.authServiceBackendId());
        // Example: settings for backend B are stored with id X; saving new settings for B sets id
        // X and replaces that document, discarding any id the new settings carried. With nothing
        // stored the id is null and MongoJack inserts.
        return db.save(teamSyncBackend.toBuilder().id(existing.map(TeamSyncBackendDTO::id).orElse(null)).build()).getSavedObject();
    }

    public Optional<TeamSyncBackendDTO> findByAuthServiceBackendId(String authServiceBackendId) {
        return Optional.ofNullable(db.findOne(forBackend(authServiceBackendId)));
    }

    public int deleteByAuthServiceBackendId(String authServiceBackendId) {
        // Returns the number of removed documents, 0 or 1 given the unique index; TeamSyncResource
        // answers 404 when it is 0.
        return db.remove(forBackend(authServiceBackendId)).getN();
    }

    private static DBQuery.Query forBackend(String authServiceBackendId) {
        return DBQuery.is(TeamSyncBackendDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId);
    }
}
