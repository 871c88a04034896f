/*
 * Stores one state document per pair of input and forwarder in MongoDB through MongoJack. States
 * are found by that pair, listed per forwarder or all together, and removed per forwarder. A state
 * change request updates only the requested-state field of the pair's document.
 */
package org.zennoren.plugins.forwarder.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBQuery;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateChangeRequestDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;

/**
 * The stored states of the inputs on each forwarder.
 */
public class DBForwarderInputStatesService {
    public static final String COLLECTION_NAME = "forwarder_input_states";

    private final JacksonDBCollection<ForwarderInputStateDto, ObjectId> db;

    @Inject
    public DBForwarderInputStatesService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ForwarderInputStateDto.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public ForwarderInputStateDto save(ForwarderInputStateDto state) {
        return db.save(state).getSavedObject();
    }

    public List<ForwarderInputStateDto> getAll() {
        // Loads the whole collection into a list before the cursor is closed.
        try (var cursor = db.find()) {
            return cursor.toArray();
        }
    }

    public List<ForwarderInputStateDto> getAllForForwarder(String forwarderId) {
        try (var cursor = db.find(DBQuery.is(ForwarderInputStateDto.FORWARDER_ID, forwarderId))) {
            return cursor.toArray();
        }
    }

    public Optional<ForwarderInputStateDto> get(String inputId, String forwarderId) {
        // If several documents match the pair, one of them is returned; if none match, the
        // Optional is empty.
        return Optional.ofNullable(db.findOne(forInput(inputId, forwarderId)));
    }

    /**
     * Stores the requested state beside the input's state; the forwarder gets it with its next
     * configuration.
     */
    public void handleStateChangeRequest(ForwarderInputStateChangeRequestDto request) {
        // This update does not insert: if no state exists yet for the pair, nothing is stored, and
        // only the first matching document changes.
        db.update(forInput(request.inputId(), request.forwarderId()),
                DBUpdate.set(ForwarderInputStateDto.REQUESTED_STATE, Optional.of(request.requestedState())));
    }

    public void clearAllStatesForForwarder(String forwarderId) {
        // Removes every state of the forwarder at once, so a later getAllForForwarder returns an
        // empty list.
        db.remove(DBQuery.is(ForwarderInputStateDto.FORWARDER_ID, forwarderId));
    }

    private static DBQuery.Query forInput(String inputId, String forwarderId) {
        // Both equalities must hold, so the input's states on other forwarders are not touched.
        return DBQuery.is(ForwarderInputStateDto.INPUT_ID, inputId).is(ForwarderInputStateDto.FORWARDER_ID, forwarderId);
    }
}
