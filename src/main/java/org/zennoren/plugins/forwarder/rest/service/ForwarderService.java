/*
 * Contract for forwarder management behind the REST layer. Its paged searches take the same query,
 * page, order, sort field and filter that DBForwarderService.allFiltered accepts, one of them with
 * an extra state argument, while single lookups come wrapped in ForwarderResponse and changes are
 * driven by the request bodies.
 */
package org.zennoren.plugins.forwarder.rest.service;

import java.util.function.Predicate;

import org.graylog2.rest.models.PaginatedResponse;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;

public interface ForwarderService {
    ForwarderResponse get(String id);

    PaginatedResponse<ForwarderDto> findPaginated(String query, int page, int perPage, String order, String sortBy, Predicate<ForwarderDto> filter);

    PaginatedResponse<ForwarderDto> findPaginatedWithState(String query, int page, int perPage, String order, String sortBy, Predicate<ForwarderDto> filter, String state);

    ForwarderDto create(CreateForwarderRequest request);

    ForwarderDto update(String id, UpdateForwarderRequest request);

    void delete(String id);
}
