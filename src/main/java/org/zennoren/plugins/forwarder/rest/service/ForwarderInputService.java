/*
 * Contract for managing the inputs that belong to an input profile: every method takes the profile
 * id next to the input id, so an input is always addressed within its profile. The paged search
 * takes a query, page number and page size, a predicate named as a permission check and an
 * input-to-input function, both over ForwarderInputDto. Create and update take request bodies that
 * omit the profile, which comes from the first argument.
 */
package org.zennoren.plugins.forwarder.rest.service;

import java.util.function.Function;
import java.util.function.Predicate;

import org.graylog2.rest.models.PaginatedResponse;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputRequest;

public interface ForwarderInputService {
    ForwarderInputDto get(String inputProfileId, String id);

    PaginatedResponse<ForwarderInputDto> findPaginatedForInputProfile(String inputProfileId,
                                                                      String query,
                                                                      int page,
                                                                      int perPage,
                                                                      Predicate<ForwarderInputDto> permissionsCheck,
                                                                      Function<ForwarderInputDto, ForwarderInputDto> forwarderInputMapper);

    ForwarderInputDto create(String inputProfileId, CreateForwarderInputRequest request);

    ForwarderInputDto update(String inputProfileId, String id, UpdateForwarderInputRequest request);

    void delete(String inputProfileId, String id);
}
