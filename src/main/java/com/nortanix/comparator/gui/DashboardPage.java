/*
 * Sections of the dashboard GUI, one constant per page.
 */
package com.nortanix.comparator.gui;

public enum DashboardPage {
    OVERVIEW,
    EVENTS,
    TEAMS,
    ZONES,
    STATISTICS,
    LIFESTEAL,
    TOURNAMENTS
}
