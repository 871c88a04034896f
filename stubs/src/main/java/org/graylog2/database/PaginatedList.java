// Stand-in for the host server's PaginatedList: one page of entities and the total they come from.
package org.graylog2.database;

import java.util.ArrayList;
import java.util.List;

public class PaginatedList<E> extends ArrayList<E> {
    private final long total;

    public PaginatedList(List<E> delegate, long total) {
        super(delegate);
        this.total = total;
    }

    /**
     * Cuts page {@code page} (1-based) of {@code perPage} entries out of all matching entities.
     */
    public static <E> PaginatedList<E> of(List<E> all, int page, int perPage) {
        final int from = Math.min(all.size(), Math.max(0, (page - 1) * perPage));
        final int to = perPage > 0 ? Math.min(all.size(), from + perPage) : all.size();
        return new PaginatedList<>(all.subList(from, to), all.size());
    }

    public long total() {
        return total;
    }
}
