/*
 * Manages the inputs that belong to an input profile. Each public method first checks that the
 * given input profile exists, then reads, lists, creates, updates or deletes inputs through the
 * database input service. A missing profile or input is reported as a JAX-RS NotFoundException.
 * Create builds a new record stamped with the current time. Update copies the stored record,
 * replaces its title and configuration, and raises its version before saving.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.graylog2.rest.models.PaginatedResponse;
import org.joda.time.DateTime;

public class ForwarderInputServiceImpl implements ForwarderInputService {
    /**
     * Every read and write of input records in this class goes through this service.
     */
    private final DBForwarderInputService dbForwarderInputService;
    private final DBForwarderService dbForwarderService;
    /**
     * Used only to confirm that an input profile id exists before any operation runs.
     */
    private final DBForwarderInputProfileService dbForwarderInputProfileService;

    @Inject
    public ForwarderInputServiceImpl(DBForwarderInputService dbForwarderInputService,
                                     DBForwarderService dbForwarderService,
                                     DBForwarderInputProfileService dbForwarderInputProfileService) {

        this.dbForwarderInputService = dbForwarderInputService;
        this.dbForwarderService = dbForwarderService;
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
    }

    @Override
    public ForwarderInputDto get(String inputProfileId, String id) {
        // Validation runs first, so a missing profile is reported even when the input id is also
        // missing.
        validateInputProfile(inputProfileId);
        // Looks the input up by its own id; an empty result becomes a NotFoundException naming
        // that id.
        return dbForwarderInputService.get(id).orElseThrow(() -> new NotFoundException("Could not find Forwarder Input " + id));
    }

    @Override
    public PaginatedResponse<ForwarderInputDto> findPaginatedForInputProfile(String inputProfileId,
                                                                             String query,
                                                                             int page,
                                                                             int perPage,
                                                                             Predicate<ForwarderInputDto> permissionsCheck,
                                                                             Function<ForwarderInputDto, ForwarderInputDto> forwarderInputMapper) {
        validateInputProfile(inputProfileId);
        // The query, the paging, the permission predicate and the per-entry mapping are all handed
        // to the database service, scoped to this profile id.
        return dbForwarderInputService.paginatedForInputProfile(inputProfileId, query, page, perPage, permissionsCheck, forwarderInputMapper);
    }

    @Override
    public ForwarderInputDto create(String inputProfileId, CreateForwarderInputRequest request) {
        validateInputProfile(inputProfileId);

        // The profile id comes from the path argument rather than the request, so the new input is
        // attached to the profile that was just validated; createdAt takes the server's current
        // time.
        final ForwarderInputDto forwarderInput =
                ForwarderInputDto.builder()
                        .title(request.title())
                        .createdAt(DateTime.now())
                        .inputProfileId(inputProfileId)
                        .configuration(request.configuration())
                        .type(request.type())
                        .build();

        // The value returned is the result of save, not the locally built object.
        return dbForwarderInputService.save(forwarderInput);
    }

    @Override
    public ForwarderInputDto update(String inputProfileId, String id, UpdateForwarderInputRequest request) {
        validateInputProfile(inputProfileId);

        // The stored record is needed so that toBuilder keeps the fields the request does not
        // carry, such as type, inputProfileId and createdAt.
        ForwarderInputDto forwarderInputDto = dbForwarderInputService.get(id).orElseThrow(() -> new NotFoundException("Could not find Forwarder Input " + id));

        // Only title and configuration come from the request, and the version rises by one on each
        // update; for example, a stored version 3 is saved as 4.
        ForwarderInputDto updatedInput =
                forwarderInputDto.toBuilder()
                        .title(request.title())
                        .version(forwarderInputDto.version() + 1)
                        .configuration(request.configuration())
                        .build();

        return dbForwarderInputService.save(updatedInput);
    }

    @Override
    public void delete(String inputProfileId, String id) {
        validateInputProfile(inputProfileId);
        // delete reports how many records it removed; zero means no input had this id, and that
        // case becomes not found instead of passing silently.
        int deleted = dbForwarderInputService.delete(id);

        if (deleted == 0) {
            throw new NotFoundException("Could not find Forwarder Input " + id);
        }
    }

    /**
     * The profile found here is discarded; the lookup exists only so that an absent profile
     * throws.
     */
    private void validateInputProfile(String inputProfileId) {
        dbForwarderInputProfileService.get(inputProfileId).orElseThrow(() -> new NotFoundException("Could not find Input Profile " + inputProfileId));
    }
}
