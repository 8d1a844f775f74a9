package com.nortanix.comparator.event;

/** Lifecycle stages of a managed event. */
public enum EventStatus {
    /**
     * New events begin in DRAFT; transitions are set directly, with no ordering enforced between
     * stages.
     */
    DRAFT,
    READY,
    RUNNING,
    PAUSED,
    COMPLETED
}
