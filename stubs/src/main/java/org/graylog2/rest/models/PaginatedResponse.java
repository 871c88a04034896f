// Stand-in for the host server's PaginatedResponse: a page of entities under a list key, with context.
package org.graylog2.rest.models;

import java.util.List;
import java.util.Map;

import org.graylog2.database.PaginatedList;

public class PaginatedResponse<T> {
    private final String listKey;
    private final PaginatedList<T> paginatedList;
    private final Map<String, Object> context;

    private PaginatedResponse(String listKey, PaginatedList<T> paginatedList, Map<String, Object> context) {
        this.listKey = listKey;
        this.paginatedList = paginatedList;
        this.context = context;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> paginatedList, Map<String, Object> context) {
        return new PaginatedResponse<>(listKey, paginatedList, context);
    }

    public String listKey() {
        return listKey;
    }

    public List<T> entities() {
        return paginatedList;
    }

    public long total() {
        return paginatedList.total();
    }

    public Map<String, Object> context() {
        return context;
    }
}
