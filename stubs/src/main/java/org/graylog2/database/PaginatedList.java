// Stand-in for the host server's PaginatedList: one page of entities and the total they come from.
package org.graylog2.database;

import java.util.ArrayList;
import java.util.List;

public class PaginatedList<E> extends ArrayList<E> {
    private final long total;
    private final int page;
    private final int perPage;

    public PaginatedList(List<E> delegate, long total, int page, int perPage) {
        super(delegate);
        this.total = total;
        this.page = page;
        this.perPage = perPage;
    }

    /**
     * Cuts page {@code page} (1-based) of {@code perPage} entries out of all matching entities.
     */
    public static <E> PaginatedList<E> of(List<E> all, int page, int perPage) {
        final int from = Math.min(all.size(), Math.max(0, (page - 1) * perPage));
        final int to = perPage > 0 ? Math.min(all.size(), from + perPage) : all.size();
        return new PaginatedList<>(all.subList(from, to), all.size(), page, perPage);
    }

    public long total() {
        return total;
    }

    public int page() {
        return page;
    }

    public int perPage() {
        return perPage;
    }
}
