package com.nortanix.comparator.zone;

public enum ZoneType {
    CAPTURE_POINT,
    RESOURCE_AREA,
    TEAM_BASE,
    /**
     * Safe and restricted zones are skipped by presence capture.
     */
    SAFE_ZONE,
    RESTRICTED_ZONE,
    /**
     * Points are awarded periodically to whoever currently owns the zone.
     */
    KING_OF_THE_HILL
}
