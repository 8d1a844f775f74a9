/*
 * Handle for cancelling scheduled work; NOOP stands in when nothing was scheduled.
 */
package com.nortanix.comparator.platform;

@FunctionalInterface
public interface ComparatorTask {
    void cancel();

    ComparatorTask NOOP = () -> {};
}
