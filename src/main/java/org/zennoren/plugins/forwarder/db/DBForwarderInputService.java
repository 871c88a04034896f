/*
 * Stores the inputs of input profiles in MongoDB through MongoJack and looks them up by id or by
 * profile. Listing queries the database by profile, then applies caller-supplied filters,
 * permission checks and mappings. Invalid ids never reach the database: lookups return empty and
 * deletes report zero.
 */
package org.zennoren.plugins.forwarder.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.internal.MongoJackModule;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;

/**
 * The stored inputs of the input profiles.
 */
public class DBForwarderInputService {
    public static final String COLLECTION_NAME = "forwarder_inputs";

    private final JacksonDBCollection<ForwarderInputDto, ObjectId> db;

    @Inject
    public DBForwarderInputService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ForwarderInputDto.class, ObjectId.class, MongoJackModule.configure(objectMapper.copy()));
    }

    public ForwarderInputDto save(ForwarderInputDto input) {
        return db.save(input).getSavedObject();
    }

    public Optional<ForwarderInputDto> get(String id) {
        return ObjectId.isValid(id) ? Optional.ofNullable(db.findOneById(new ObjectId(id))) : Optional.empty();
    }

    public List<ForwarderInputDto> allForInputProfile(String inputProfileId, Predicate<ForwarderInputDto> filter) {
        // Try-with-resources closes the cursor. Every input of the profile is loaded into memory
        // before the filter runs.
        try (var cursor = db.find(DBQuery.is(ForwarderInputDto.INPUT_PROFILE_ID, inputProfileId))) {
            return cursor.toArray().stream().filter(filter).collect(Collectors.toList());
        }
    }

    /**
     * The inputs of the profile whose title contains the query and that pass the permissions check,
     * each passed through the mapper.
     */
    public PaginatedResponse<ForwarderInputDto> paginatedForInputProfile(String inputProfileId,
                                                                         String query,
                                                                         int page,
                                                                         int perPage,
                                                                         Predicate<ForwarderInputDto> permissionsCheck,
                                                                         Function<ForwarderInputDto, ForwarderInputDto> mapper) {
        // The profile match and the title query are combined by a shared helper.
        final DBQuery.Query dbQuery = DBQueries.withTitleQuery(DBQuery.is(ForwarderInputDto.INPUT_PROFILE_ID, inputProfileId), query);
        // Paging and the permissions check are both left to the helper, which also supplies the
        // total.
        final PaginatedList<ForwarderInputDto> found = DBQueries.page(db.find(dbQuery), permissionsCheck, page, perPage);
        // The mapper runs only on the items of the page, after paging, so it cannot change which
        // items are returned or how many are counted.
        final List<ForwarderInputDto> mapped = found.stream().map(mapper).collect(Collectors.toList());
        // "forwarder_inputs" names the list in the response, and no extra context is sent.
        return PaginatedResponse.create("forwarder_inputs", new PaginatedList<>(mapped, found.total()), Map.of());
    }

    public int delete(String id) {
        // Returns how many documents were removed. It returns 0 without touching the database when
        // the id is not a valid ObjectId.
        return ObjectId.isValid(id) ? db.removeById(new ObjectId(id)).getN() : 0;
    }
}
