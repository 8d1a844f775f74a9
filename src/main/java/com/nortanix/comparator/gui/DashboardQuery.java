/*
 * Search text, sort key, zero-based page index and page size for a dashboard listing.
 */
package com.nortanix.comparator.gui;

public record DashboardQuery(String search, String sort, int page, int pageSize) {

    /**
     * Empty search, sorted by "created", page 0, 28 entries per page.
     */
    public static DashboardQuery firstPage() {
        return new DashboardQuery("", "created", 0, 28);
    }
}
