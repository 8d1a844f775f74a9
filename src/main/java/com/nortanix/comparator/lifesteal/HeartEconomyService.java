/*
 * Keeps each player's heart balance and applies the Lifesteal rules and the max-health display.
 * Accounts are created lazily in a concurrent map with the configured starting hearts. Every
 * mutating method locks the affected account, changes it with the result clamped to the configured
 * minimum and maximum, and then, if the player is online, calls apply to schedule a max-health
 * update on the player's entity. start and the join listener make sure online players have
 * accounts and a current max health.
 */
package com.nortanix.comparator.lifesteal;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Player heart economy and Lifesteal rules.
 *
 * <p>Every operation mutates a {@link HeartAccount} under the account lock; transfers lock both
 * accounts in a stable order so concurrent transfers between players never deadlock. The player's
 * hearts are shown by scaling the {@code max_health} attribute to two health points per heart.
 */
public final class HeartEconomyService implements ComparatorService, Listener {

    private final Plugin plugin;
    private final ComparatorConfig config;
    private final SchedulerService scheduler;
    /**
     * One account per UUID. No code in this class removes an entry, so a balance stays in memory
     * after the player leaves and is reused when they rejoin.
     */
    private final ConcurrentMap<UUID, HeartAccount> accounts = new ConcurrentHashMap<>();

    public HeartEconomyService(Plugin plugin, ComparatorConfig config, SchedulerService scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = scheduler;
    }

    @Override
    public String name() {
        return "heart-economy";
    }

    @Override
    public void start() {
        // Players already online when the service starts won't fire a join event, so the loop
        // below gives them accounts and max health directly.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (Player player : Bukkit.getOnlinePlayers()) {
            account(player.getUniqueId());
            apply(player);
        }
    }

    public HeartAccount account(UUID playerId) {
        // computeIfAbsent hands every caller the same object for a UUID, which matters because the
        // methods below synchronise on that object.
        return accounts.computeIfAbsent(playerId, ignored -> new HeartAccount(config.startingHearts()));
    }

    /**
     * Overwrites the active hearts with the clamped value; with minimum 1 and maximum 20, setting
     * 25 stores 20.
     */
    public void setActive(UUID playerId, double hearts) {
        HeartAccount account = account(playerId);
        synchronized (account) {
            account.activeHearts(clamp(hearts));
        }
        // apply runs after the lock is released and only for online players, since
        // Bukkit.getPlayer gives null for offline ones; their new balance is applied on their next
        // join.
        Optional.ofNullable(Bukkit.getPlayer(playerId)).ifPresent(this::apply);
    }

    public void give(UUID playerId, double hearts) {
        HeartAccount account = account(playerId);
        synchronized (account) {
            // Read and write happen under one lock, so two concurrent gives can't lose an update.
            // For example, 19 active plus 3 with maximum 20 stores 20, and the extra heart is not
            // kept anywhere.
            account.activeHearts(clamp(account.activeHearts() + hearts));
        }
        Optional.ofNullable(Bukkit.getPlayer(playerId)).ifPresent(this::apply);
    }

    public void take(UUID playerId, double hearts) {
        HeartAccount account = account(playerId);
        synchronized (account) {
            // A take stops at the minimum: 2 active, take 5 and minimum 1 leaves 1.
            account.activeHearts(clamp(account.activeHearts() - hearts));
        }
        Optional.ofNullable(Bukkit.getPlayer(playerId)).ifPresent(this::apply);
    }

    public void bank(UUID playerId, double hearts) {
        HeartAccount account = account(playerId);
        synchronized (account) {
            // Only hearts above the minimum can be banked. With 10 active and minimum 3, banking
            // 10 moves 7, leaving 3 active and adding 7 to the bank.
            double moved = Math.min(hearts, Math.max(0, account.activeHearts() - config.minimumHearts()));
            account.activeHearts(clamp(account.activeHearts() - moved));
            account.bankedHearts(account.bankedHearts() + moved);
        }
        Optional.ofNullable(Bukkit.getPlayer(playerId)).ifPresent(this::apply);
    }

    public void withdraw(UUID playerId, double hearts) {
        HeartAccount account = account(playerId);
        synchronized (account) {
            // The move is limited by the bank balance, so with 4 banked a withdrawal of 6 moves 4.
            // The active side is still clamped to the maximum.
            double moved = Math.min(hearts, account.bankedHearts());
            account.bankedHearts(account.bankedHearts() - moved);
            account.activeHearts(clamp(account.activeHearts() + moved));
        }
        Optional.ofNullable(Bukkit.getPlayer(playerId)).ifPresent(this::apply);
    }

    /**
     * Maximum hearts actually transferable between two players given sender/receiver limits.
     * Does not mutate either account.
     */
    public double transferable(UUID fromId, UUID toId, double requested) {
        if (requested <= 0 || fromId.equals(toId)) {
            return 0.0;
        }
        HeartAccount from = account(fromId);
        HeartAccount to = account(toId);
        double feasible;
        // Each account is locked on its own, so the result is a snapshot that can be out of date
        // by the time transfer runs; transfer recomputes the same limits under both locks.
        synchronized (from) {
            double senderCanGive = Math.max(0, from.activeHearts() - config.minimumHearts());
            feasible = Math.min(requested, senderCanGive);
        }
        synchronized (to) {
            // Example: a sender with 5 active and minimum 1 can give 4, and a receiver with 18
            // active and maximum 20 can take 2, so a request of 3 yields 2.
            double receiverCanTake = Math.max(0, config.maximumHearts() - to.activeHearts());
            feasible = Math.min(feasible, receiverCanTake);
        }
        return feasible;
    }

    /**
     * Attempts to transfer heart(s) between two players. Locks both accounts in a stable order so two
     * concurrent transfers in opposite directions cannot deadlock.
     *
     * @return whether any hearts were moved
     */
    public boolean transfer(UUID fromId, UUID toId, double amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Transfer amount must be positive.");
        }
        if (fromId.equals(toId)) {
            throw new IllegalArgumentException("Cannot transfer hearts to yourself.");
        }
        HeartAccount from = account(fromId);
        HeartAccount to = account(toId);
        // Ordering the locks by UUID means two transfers between the same pair take the locks in
        // the same order, whichever direction the hearts move.
        Object first = fromId.compareTo(toId) < 0 ? from : to;
        Object second = fromId.compareTo(toId) < 0 ? to : from;
        synchronized (first) {
            synchronized (second) {
                double senderCanGive = Math.max(0, from.activeHearts() - config.minimumHearts());
                double receiverCanTake = Math.max(0, config.maximumHearts() - to.activeHearts());
                // Uses the same limits as transferable, but computed while both accounts are held,
                // so the amount moved can't exceed what either side allows at that moment.
                double moved = Math.min(amount, Math.min(senderCanGive, receiverCanTake));
                // When either side is at its limit nothing changes, false is returned and no
                // max-health update is scheduled.
                if (moved <= 0) {
                    return false;
                }
                from.activeHearts(clamp(from.activeHearts() - moved));
                to.activeHearts(clamp(to.activeHearts() + moved));
            }
        }
        // Both players are updated only after the locks are released, so scheduling never happens
        // while an account lock is held.
        Optional.ofNullable(Bukkit.getPlayer(fromId)).ifPresent(this::apply);
        Optional.ofNullable(Bukkit.getPlayer(toId)).ifPresent(this::apply);
        return true;
    }

    /**
     * Applies Lifesteal semantics when {@code killerId} killed {@code victimId}.
     */
    public void handleKill(UUID victimId, UUID killerId) {
        // A null killer or a self-kill leaves both balances alone.
        if (!config.lifestealEnabled() || killerId == null || victimId.equals(killerId)) {
            return;
        }
        // take and give run as two separate locked steps. The killer gains the configured amount
        // even when the victim's clamp at the minimum meant fewer hearts were taken.
        take(victimId, config.stolenHeartsPerKill());
        give(killerId, config.stolenHeartsPerKill());
    }

    /**
     * Scales the player's max health to match their active heart balance.
     */
    public void apply(Player player) {
        if (!config.applyMaxHealth()) {
            return;
        }
        // The attribute change goes through runAtEntity instead of running on the calling thread.
        // The balance is read inside the task, so it uses the value current when the task runs.
        scheduler.runAtEntity(player, () -> {
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
            if (attribute == null) {
                return;
            }
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                return;
            }
            // Uses two health points per heart with a floor of 2.0, so 7.5 hearts gives 15.0 while
            // 0.5 hearts still gives 2.0.
            double maxHealth = Math.max(2.0, account(player.getUniqueId()).activeHearts() * 2.0);
            instance.setBaseValue(maxHealth);
            // Current health above the new cap is brought down to it.
            if (player.getHealth() > maxHealth) {
                player.setHealth(maxHealth);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        account(event.getPlayer().getUniqueId());
        apply(event.getPlayer());
    }

    private double clamp(double hearts) {
        // Bounds a balance to the configured range; with minimum 1 and maximum 20, 0 becomes 1, 25
        // becomes 20 and 12.5 stays 12.5.
        return Math.max(config.minimumHearts(), Math.min(config.maximumHearts(), hearts));
    }
}
