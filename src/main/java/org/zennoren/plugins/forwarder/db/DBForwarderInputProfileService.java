/*
 * Saves and loads input profiles in a MongoDB collection through MongoJack, using a copy of the
 * injected Jackson mapper so the shared mapper is not reconfigured.
 */
package org.zennoren.plugins.forwarder.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;

/**
 * The stored input profiles.
 */
public class DBForwarderInputProfileService {
    public static final String COLLECTION_NAME = "forwarder_input_profiles";

    private final JacksonDBCollection<ForwarderInputProfileDto, ObjectId> db;

    @Inject
    public DBForwarderInputProfileService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ForwarderInputProfileDto.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public ForwarderInputProfileDto save(ForwarderInputProfileDto inputProfile) {
        // Returns the object as MongoJack reports it saved, rather than the argument.
        return db.save(inputProfile).getSavedObject();
    }

    public Optional<ForwarderInputProfileDto> get(String id) {
        // An id that is not a valid ObjectId hex string gives an empty Optional instead of the
        // IllegalArgumentException the ObjectId constructor would throw.
        return ObjectId.isValid(id) ? Optional.ofNullable(db.findOneById(new ObjectId(id))) : Optional.empty();
    }
}
