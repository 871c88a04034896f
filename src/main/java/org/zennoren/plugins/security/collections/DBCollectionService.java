/*
 * Builds three indexes as soon as Guice constructs the service, sharing one unique option for the
 * two where a duplicate must be refused.
 */
package org.zennoren.plugins.security.collections;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import javax.inject.Inject;

import org.graylog2.database.MongoConnection;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;

/**
 * Creates the indexes of the security collections at start: one team per remote group of a
 * backend, one team sync setting per backend, and members looked up by username.
 */
public class DBCollectionService {
    @Inject
    public DBCollectionService(MongoConnection mongoConnection) {
        final DB db = mongoConnection.getDatabase();
        final BasicDBObject unique = new BasicDBObject("unique", true);
        // Unique on the pair: saving a second team for the same backend and remote group fails,
        // which is why upsertFromRemoteGroup looks the team up first.
        db.getCollection(TeamsService.COLLECTION_NAME).createIndex(new BasicDBObject(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, 1)
                .append(TeamDTO.FIELD_REMOTE_GROUP_ID, 1), unique);
        // Serves removeUserFromAllTeams, which queries teams by a username in users.
        db.getCollection(TeamsService.COLLECTION_NAME).createIndex(new BasicDBObject(TeamDTO.FIELD_USERS, 1));
        // Unique per backend, so DBTeamSyncBackendService.save reuses the stored id to replace the
        // settings instead of inserting another document.
        db.getCollection(DBTeamSyncBackendService.COLLECTION_NAME).createIndex(
                new BasicDBObject(TeamSyncBackendDTO.FIELD_AUTH_SERVICE_BACKEND_ID, 1), unique);
    }
}
