package com.fentalix.catalog.api;

/**
 * Stand-in for the host platform's paging and search parameters.
 */
public class PaginatedSearchParams {
}
