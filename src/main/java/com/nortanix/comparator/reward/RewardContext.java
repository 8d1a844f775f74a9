/*
 * Immutable bundle handed to each reward action: the trigger, an optional player id and a string
 * metadata map.
 */
package com.nortanix.comparator.reward;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class RewardContext {

    private final RewardTrigger trigger;
    private final UUID playerId;
    private final Map<String, String> metadata;

    public RewardContext(RewardTrigger trigger, UUID playerId, Map<String, String> metadata) {
        this.trigger = trigger;
        this.playerId = playerId;
        // Copies the map before wrapping it, so later changes by the caller do not reach running
        // actions; a null map throws here.
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public RewardTrigger trigger() {
        return trigger;
    }

    public UUID playerId() {
        return playerId;
    }

    public Optional<Player> player() {
        // Looks the player up at call time, so the result is empty for a null id or when the
        // player is not online.
        return playerId == null ? Optional.empty() : Optional.ofNullable(Bukkit.getPlayer(playerId));
    }

    public Map<String, String> metadata() {
        return metadata;
    }

    public String metadata(String key) {
        return metadata.get(key);
    }
}
