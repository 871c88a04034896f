/*
 * Stores teams in MongoDB through a MongoJack collection of TeamDTO keyed by ObjectId. Team sync
 * creates or renames one team per remote group with upsertFromRemoteGroup and then sets a user's
 * memberships across one backend's teams; user deletion clears the user from every team. Every
 * write saves a whole TeamDTO rebuilt from the one just loaded.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;

/**
 * The teams, each made from a remote group of an auth service backend.
 */
public class TeamsService {
    public static final String COLLECTION_NAME = "teams";

    private final JacksonDBCollection<TeamDTO, ObjectId> db;

    @Inject
    public TeamsService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                TeamDTO.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public List<TeamDTO> findAll() {
        // The cursor is closed when the method returns; toArray loads every team into memory.
        try (var cursor = db.find()) {
            return cursor.toArray();
        }
    }

    public Optional<TeamDTO> get(String id) {
        // Checking validity first avoids the exception new ObjectId throws for a malformed string;
        // "abc", for example, yields an empty Optional.
        return ObjectId.isValid(id) ? Optional.ofNullable(db.findOneById(new ObjectId(id))) : Optional.empty();
    }

    /**
     * Creates the team of the remote group, or updates its name and description; members stay.
     */
    public TeamDTO upsertFromRemoteGroup(String authServiceBackendId, RemoteGroup group) {
        final TeamDTO existing = db.findOne(forGroup(authServiceBackendId, group.id()));
        // An existing team keeps its id and members; a new one gets the backend and group ids plus
        // the empty member set from the builder.
        final TeamDTO.Builder team = existing != null ? existing.toBuilder()
                : TeamDTO.builder().authServiceBackendId(authServiceBackendId).remoteGroupId(group.id());
        // Saving with the existing id replaces that document; without one MongoJack inserts, and
        // getSavedObject carries the new id.
        return db.save(team.name(group.name()).description(group.description()).build()).getSavedObject();
    }

    /**
     * Makes the user a member of exactly the teams of the given remote groups among the teams of
     * the auth service backend.
     */
    public void setMemberships(String authServiceBackendId, String username, Set<String> remoteGroupIds) {
        try (var cursor = db.find(DBQuery.is(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId))) {
            for (TeamDTO team : cursor.toArray()) {
                // For user "alice" and groups {g1}: a g1 team with {bob} becomes {alice, bob}, a
                // g2 team with {alice} becomes {}, and a g3 team with {} stays as it is.
                // Sets.union and difference return views, hence the copy on save.
                final Set<String> users = remoteGroupIds.contains(team.remoteGroupId())
                        ? Sets.union(team.users(), Set.of(username)) : Sets.difference(team.users(), Set.of(username));
                // Only teams whose members changed are written, which skips the g3 case above.
                if (!users.equals(team.users())) {
                    db.save(team.toBuilder().users(Set.copyOf(users)).build());
                }
            }
        }
    }

    public void removeUserFromAllTeams(String username) {
        // Matching a username against the users array finds every team listing it; the users index
        // serves this query.
        try (var cursor = db.find(new BasicDBObject(TeamDTO.FIELD_USERS, username))) {
            for (TeamDTO team : cursor.toArray()) {
                db.save(team.toBuilder().users(Set.copyOf(Sets.difference(team.users(), Set.of(username)))).build());
            }
        }
    }

    private static DBQuery.Query forGroup(String authServiceBackendId, String remoteGroupId) {
        return DBQuery.is(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId).is(TeamDTO.FIELD_REMOTE_GROUP_ID, remoteGroupId);
    }
}
