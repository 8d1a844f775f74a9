// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: bedrock at y=-64, dirt at -63 and -62, grass at -61, air above, with a map of
 * changed blocks over it. Sounds and particles are accepted and ignored.
 */
public final class StandInWorld implements World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final int GROUND = -61;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, TreeMap<Integer, Material>> changed = new HashMap<>();
    private final ConcurrentSkipListMap<Integer, StandInEntity> entities = new ConcurrentSkipListMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>(Map.of(GameRules.IMMEDIATE_RESPAWN, false));
    private final Border border = new Border();
    private volatile boolean pvp = true;
    private volatile boolean storm;
    private volatile long time;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private final class Border implements WorldBorder {
        private double from = 59999968;
        private double to = 59999968;
        private double centerX;
        private double centerZ;
        private long start;
        private long ticks;

        @Override
        public synchronized double getSize() {
            long done = server.scheduler.currentTick() - start;
            return done >= ticks ? to : from + (to - from) * done / ticks;
        }

        @Override
        public synchronized void changeSize(double newSize, long ticks) {
            from = getSize();
            to = newSize;
            start = server.scheduler.currentTick();
            this.ticks = Math.max(0, ticks);
        }

        @Override
        public synchronized void setCenter(double x, double z) {
            centerX = x;
            centerZ = z;
        }

        @Override public synchronized Location getCenter() { return new Location(StandInWorld.this, centerX, 0, centerZ); }

        synchronized String describe() {
            return "border: size " + StandInServer.num(getSize()) + ", target " + StandInServer.num(to) + ", centre "
                    + StandInServer.num(centerX) + ", " + StandInServer.num(centerZ);
        }
    }

    private record BlockAt(StandInWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.type(x, y, z); }
        @Override public void setType(Material type) { world.set(x, y, z, type); }
        @Override public boolean isPassable() { return !getType().isSolid(); }
        @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
    }

    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private static Material flat(int y) {
        return y == MIN_HEIGHT ? Material.BEDROCK : y < GROUND ? y > MIN_HEIGHT ? Material.DIRT : Material.AIR
                : y == GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    Material type(int x, int y, int z) {
        synchronized (changed) {
            TreeMap<Integer, Material> col = changed.get(column(x, z));
            Material type = col == null ? null : col.get(y);
            return type != null ? type : flat(y);
        }
    }

    void set(int x, int y, int z, Material type) {
        if (!type.isBlock() || y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            throw new IllegalArgumentException("Cannot place " + type + " at y=" + y);
        }
        synchronized (changed) {
            TreeMap<Integer, Material> col = changed.computeIfAbsent(column(x, z), key -> new TreeMap<>());
            if (flat(y) == type) {
                col.remove(y);
            } else {
                col.put(y, type);
            }
        }
    }

    <T extends StandInEntity> T add(T entity) {
        entities.put(entity.id(), entity);
        return entity;
    }

    void remove(StandInEntity entity) { entities.remove(entity.id(), entity); }
    StandInEntity entity(int id) { return entities.get(id); }
    List<StandInEntity> entityList() { return List.copyOf(entities.values()); }

    /** Lines for the world verb. */
    List<String> describe() {
        StringBuilder gameRules = new StringBuilder("gamerules:");
        rules.forEach((rule, value) -> gameRules.append(' ').append(rule.getName()).append('=').append(value));
        return List.of(name + ": time " + time + ", storm " + storm + ", pvp " + pvp, gameRules.toString(), border.describe());
    }

    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return name; }
    /**
     * A fixed spawn one block above the grass at the origin, where Paper returns the world's
     * configured spawn.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }

    /** The highest block that blocks motion or holds a liquid. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        int top;
        synchronized (changed) {
            TreeMap<Integer, Material> col = changed.get(column(x, z));
            top = col == null || col.isEmpty() ? GROUND : Math.max(GROUND, col.lastKey());
        }
        for (int y = top; y > MIN_HEIGHT; y--) {
            Material type = type(x, y, z);
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) return y;
        }
        return MIN_HEIGHT;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new BlockAt(this, x, y, z); }
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public int getMaxHeight() { return MAX_HEIGHT; }
    @Override public void setPVP(boolean pvp) { this.pvp = pvp; }
    @Override public boolean getPVP() { return pvp; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    /**
     * Rules never set here give null, apart from IMMEDIATE_RESPAWN, which starts false; Paper
     * gives the rule's default value instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule); }
    @Override public void setTime(long time) { this.time = time; }
    /**
     * The value comes back exactly as set and never advances with ticks or wraps into a 0 to 23999
     * day, unlike Paper's relative time of day.
     */
    @Override public long getTime() { return time; }
    @Override public void setStorm(boolean storm) { this.storm = storm; }
    @Override public boolean hasStorm() { return storm; }
    @Override public WorldBorder getWorldBorder() { return border; }

    /** Runs function before the entity joins the world, as Paper does. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Only armor stands and block displays can be spawned here, and any other class throws
        // IllegalArgumentException, where Paper spawns any spawnable entity class.
        EntityType type = clazz == ArmorStand.class ? EntityType.ARMOR_STAND : clazz == BlockDisplay.class ? EntityType.BLOCK_DISPLAY : null;
        if (type == null) throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName());
        T entity = clazz.cast(create(location, type));
        if (function != null) function.accept(entity);
        add((StandInEntity) entity);
        return entity;
    }

    /**
     * Only armor stands, block displays and small fireballs are supported, and any other type
     * throws IllegalArgumentException, unlike Paper.
     */
    @Override public Entity spawnEntity(Location location, EntityType type) { return add(create(location, type)); }

    private StandInEntity create(Location location, EntityType type) {
        return switch (type) {
            case ARMOR_STAND -> new StandInEntity.Stand(server, location);
            case BLOCK_DISPLAY -> new StandInEntity.Display(server, location);
            case SMALL_FIREBALL -> new StandInEntity.Fireball(server, location);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    @Override public Item dropItem(Location location, ItemStack item) { return add(new StandInEntity.Drop(server, location, item)); }

    /** Drops at the location itself, without Minecraft's random offset, to stay deterministic. */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location location, int count) {}
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

    @Override
    public List<Player> getPlayers() {
        return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    @Override public List<Entity> getEntities() { return List.copyOf(entities.values()); }
}
