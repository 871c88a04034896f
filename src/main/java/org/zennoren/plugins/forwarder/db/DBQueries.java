/*
 * Adds a case-insensitive title search to a MongoJack query and turns a cursor into one page of
 * results after an in-memory filter; DBForwarderService uses both in that order.
 */
package org.zennoren.plugins.forwarder.db;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.database.PaginatedList;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;

/**
 * The search and paging that the forwarder collections share.
 */
class DBQueries {
    /**
     * A blank query matches everything; any other query must occur in the title, ignoring case.
     */
    static DBQuery.Query withTitleQuery(DBQuery.Query base, String query) {
        if (StringUtils.isBlank(query)) {
            return base;
        }
        // Pattern.quote makes the trimmed query match literally, so " a.b " finds titles
        // containing "a.b" and the dot is no wildcard.
        return DBQuery.and(base, DBQuery.regex("title", Pattern.compile(Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE)));
    }

    /**
     * Pages through the entities that pass the filter, so the total counts only those.
     */
    static <T> PaginatedList<T> page(DBCursor<T> cursor, Predicate<T> filter, int page, int perPage) {
        // try-with-resources closes the cursor even when the filter throws.
        try (cursor) {
            // Every matching document is read into memory before filtering, so the cost grows with
            // the whole result rather than the page size.
            final List<T> all = cursor.toArray().stream().filter(filter).collect(Collectors.toList());
            return PaginatedList.of(all, page, perPage);
        }
    }
}
