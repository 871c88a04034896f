/*
 * Provides forwarder operations for the REST layer: single lookup, paged listing with optional
 * connection-state filtering, creation, update and deletion, all backed by the database forwarder
 * service. Single and paged reads attach a context map under the key "forwarder", which the
 * context service builds from the same records being returned. Creation and update check that any
 * referenced input profile exists before saving. Creation turns a duplicate node id into a
 * BadRequestException. Deleting a forwarder also clears its stored input states, but only after
 * the forwarder record has actually been removed.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import com.google.common.collect.ImmutableMap;
import com.mongodb.DuplicateKeyException;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.zennoren.plugins.forwarder.ForwarderContextService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;
import org.zennoren.plugins.forwarder.rest.service.ForwarderService;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.joda.time.DateTime;

public class ForwarderServiceImpl implements ForwarderService {
    /**
     * Every forwarder read, save and delete in this class goes through this service.
     */
    private final DBForwarderService dbForwarderService;
    private final DBForwarderInputProfileService dbForwarderInputProfileService;
    /**
     * Used only by delete, to drop the input states of a removed forwarder.
     */
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    /**
     * Builds the per-forwarder context that goes with responses and supplies the predicate used
     * for state filtering.
     */
    private final ForwarderContextService forwarderContextService;

    @Inject
    public ForwarderServiceImpl(DBForwarderService dbForwarderService,
                                DBForwarderInputProfileService dbForwarderInputProfileService,
                                DBForwarderInputStatesService dbForwarderInputStatesService,
                                ForwarderContextService forwarderContextService) {

        this.dbForwarderService = dbForwarderService;
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.forwarderContextService = forwarderContextService;
    }

    @Override
    public ForwarderResponse get(String id) {
        final ForwarderDto forwarder = findForwarder(id);
        // The context is built from a one-element collection, so a single read carries the same
        // context shape as a page.
        return ForwarderResponse.create(forwarder, createContextMap(Collections.singleton(forwarder)));
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginated(String query, int page, int perPage, String order, String sortBy, Predicate<ForwarderDto> filter) {
        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter);

        // Context is computed only for the forwarders on the returned page, because the
        // PaginatedList itself is passed as the collection.
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginatedWithState(String query, int page, int perPage, String order, String sortBy, Predicate<ForwarderDto> filter, String state) {
        final Predicate<ForwarderDto> filterByState = forwarderContextService.filterByState(state);
        // The state predicate is joined to the caller's filter with and, so a forwarder must pass
        // both; the caller's filter runs first and must not be null.
        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter.and(filterByState));
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    @Override
    public ForwarderDto create(CreateForwarderRequest request) {
        ForwarderDto.Builder builder = ForwarderDto.builder();

        // lastSeenAt and createdAt both start at the current time, but they come from two separate
        // DateTime.now() calls, so they can differ slightly.
        builder
                .title(request.title())
                .description(request.description())
                .nodeId(request.nodeId())
                .hostname(request.hostname())
                .lastSeenAt(DateTime.now())
                .createdAt(DateTime.now());

        // Runs before save, so an unknown input profile id aborts creation with NotFoundException
        // and nothing is stored.
        setInputProfileProps(builder, request.inputProfileId());

        // A MongoDB DuplicateKeyException on save is reported as an already used node_id and
        // rethrown as a 400, with the original exception as the cause.
        try {
            return dbForwarderService.save(builder.build());
        } catch (DuplicateKeyException e) {
            final String message = String.format(Locale.ENGLISH, "A Forwarder already exists with node_id [%s]. Please specify a different node_id.", request.nodeId());
            throw new BadRequestException(message, e);
        }
    }

    /**
     * An empty optional leaves the builder untouched; a present id must name an existing input
     * profile, otherwise NotFoundException is thrown before the id is set.
     */
    private void setInputProfileProps(ForwarderDto.Builder builder, Optional<String> inputProfileIdOptional) {
        inputProfileIdOptional.ifPresent(id -> {
            dbForwarderInputProfileService.get(id).orElseThrow(() -> new NotFoundException("Could not find Input Profile " + id));
            builder.inputProfileId(Optional.of(id));
        });
    }

    @Override
    public ForwarderDto update(String id, UpdateForwarderRequest request) {
        final ForwarderDto forwarderDto = findForwarder(id);

        // toBuilder keeps the stored fields the request does not name, such as nodeId, createdAt
        // and lastSeenAt.
        ForwarderDto.Builder updatedBuilder =
                forwarderDto.toBuilder()
                        .title(request.title())
                        .description(request.description())
                        .hostname(request.hostname())
                        .inputProfileId(request.inputProfileId());

        // Validates the requested profile id, so an unknown id aborts the update before anything
        // is saved.
        setInputProfileProps(updatedBuilder, request.inputProfileId());

        return dbForwarderService.save(updatedBuilder.build());
    }

    @Override
    public void delete(String id) {
        // delete returns how many records it removed; zero means no forwarder had this id.
        int deleted = dbForwarderService.delete(id);

        if (deleted == 0) {
            throw new NotFoundException("Could not find Forwarder " + id);
        }

        // Runs only after a successful delete, so a missing forwarder leaves its states untouched;
        // if this call fails, the forwarder record is already gone.
        this.dbForwarderInputStatesService.clearAllStatesForForwarder(id);
    }

    /**
     * Shared by get and update; an absent record becomes a NotFoundException naming the id.
     */
    private ForwarderDto findForwarder(String id) {
        return dbForwarderService.get(id).orElseThrow(() -> new NotFoundException("Could not find Forwarder " + id));
    }

    private Map<String, Object> createContextMap(Collection<ForwarderDto> forwarders) {
        // ImmutableMap.of yields an unmodifiable single-entry map, so the context for all the
        // given forwarders sits under the one key "forwarder".
        return ImmutableMap.of("forwarder", forwarderContextService.contextFor(forwarders));
    }
}
