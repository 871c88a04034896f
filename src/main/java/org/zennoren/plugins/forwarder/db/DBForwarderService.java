/*
 * Stores forwarder records in a MongoDB collection through MongoJack and offers lookup by object
 * id or node id, filtered paging sorted on any field, deletion and a last-seen stamp. The
 * constructor wraps the collection and ensures a unique index on the node id before any other
 * call, which is what makes a duplicate node id fail on save. Ids arrive as strings and are
 * checked before conversion, so a malformed id reads as absent instead of throwing.
 */
package org.zennoren.plugins.forwarder.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;

import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.joda.time.DateTime;
import org.mongojack.DBQuery;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

/**
 * The stored forwarders. A node id belongs to one forwarder only: saving a second one with the same
 * node id throws {@link com.mongodb.DuplicateKeyException}.
 */
public class DBForwarderService {
    public static final String COLLECTION_NAME = "forwarders";

    private final JacksonDBCollection<ForwarderDto, ObjectId> db;

    @Inject
    public DBForwarderService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        // The MongoJack module is configured on a copy of the mapper, so the injected ObjectMapper
        // used elsewhere stays unchanged.
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ForwarderDto.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
        // Runs on every construction; MongoDB leaves an existing identical index as it is.
        db.createIndex(new BasicDBObject(ForwarderDto.NODE_ID, 1), new BasicDBObject("unique", true));
    }

    public ForwarderDto save(ForwarderDto forwarder) {
        // Saving inserts when the id is null and replaces the document with that id otherwise; the
        // returned object carries the id MongoDB assigned.
        return db.save(forwarder).getSavedObject();
    }

    public Optional<ForwarderDto> get(String id) {
        // An id that is not a valid ObjectId string, e.g. "abc", gives empty instead of the
        // IllegalArgumentException the ObjectId constructor would throw.
        return ObjectId.isValid(id) ? Optional.ofNullable(db.findOneById(new ObjectId(id))) : Optional.empty();
    }

    public Optional<ForwarderDto> getForNodeId(String nodeId) {
        return Optional.ofNullable(db.findOne(DBQuery.is(ForwarderDto.NODE_ID, nodeId)));
    }

    /**
     * Forwarders whose title contains the query and that pass the filter, sorted by the sortBy field
     * ("desc" order descending, anything else ascending).
     */
    public PaginatedList<ForwarderDto> allFiltered(String query, int page, int perPage, String order, String sortBy, Predicate<ForwarderDto> filter) {
        // Example: order "DESC" sorts sortBy descending (-1); null, "asc" or any other value sorts
        // ascending (1).
        final BasicDBObject sort = new BasicDBObject(sortBy, "desc".equalsIgnoreCase(order) ? -1 : 1);
        // The filter runs in DBQueries.page before slicing, so page counts and totals reflect only
        // forwarders the filter accepts.
        return DBQueries.page(db.find(DBQueries.withTitleQuery(DBQuery.empty(), query)).sort(sort), filter, page, perPage);
    }

    public int delete(String id) {
        // Returns the number of documents removed: 1 when found, 0 for a missing or malformed id.
        return ObjectId.isValid(id) ? db.removeById(new ObjectId(id)).getN() : 0;
    }

    /**
     * Records that the forwarder with this node id was in contact just now.
     */
    public void updateLastSeen(String nodeId) {
        // Matches by node id; when no forwarder has that node id nothing changes and no error is
        // raised. The time comes from this server's clock.
        db.update(DBQuery.is(ForwarderDto.NODE_ID, nodeId), DBUpdate.set(ForwarderDto.LAST_SEEN_AT, DateTime.now()));
    }
}
