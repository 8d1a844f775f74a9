package com.nortanix.comparator.lifesteal;

/**
 * Mutable per-player heart balance. Operations on a single account are synchronised on the object so
 * concurrent mutations from different threads stay consistent without a global lock.
 */
public final class HeartAccount {

    /**
     * Both balances are read and written only through the synchronized accessors below.
     */
    private double activeHearts;
    private double bankedHearts;

    HeartAccount(double activeHearts) {
        this.activeHearts = activeHearts;
    }

    /** Hearts currently active and contributing to the player's maximum health. */
    public synchronized double activeHearts() {
        return activeHearts;
    }

    /** Hearts stored safely outside of death exposure. */
    public synchronized double bankedHearts() {
        return bankedHearts;
    }

    /**
     * The package-private setters do not clamp; callers in this package apply limits under the
     * account lock.
     */
    synchronized void activeHearts(double value) {
        this.activeHearts = value;
    }

    synchronized void bankedHearts(double value) {
        this.bankedHearts = value;
    }
}
