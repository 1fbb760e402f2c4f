package com.fentalix.catalog.api;

import java.util.List;

/**
 * Stand-in for the host platform's page of search results.
 *
 * @param <T> The type of the results
 */
public interface PaginatedSearchResults<T> {

    /**
     * @return The results on this page
     */
    List<T> page();

    /**
     * @return The number of results on all pages
     */
    int totalSize();

    /**
     * @return The number of results a page holds
     */
    int pageSize();

    /**
     * @return The number of this page, starting at 1
     */
    int pageNumber();
}
