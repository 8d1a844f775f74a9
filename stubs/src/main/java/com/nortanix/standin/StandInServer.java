// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * A plain server for tests and the console: one flat world, offline-mode players driven by console
 * verbs, plug-ins from a class loader. Nothing ticks by itself: tick(n) runs due tasks on the
 * calling thread. Every printed line goes to output() and to the consumer given to start.
 */
public final class StandInServer implements Server, PluginManager, ScoreboardManager {
    private static final List<String> VERBS = List.of("join <name>", "quit <name>", "op <name>", "as <name> <command...>",
            "tab <name> <command...>", "move <name> <x> <y> <z>", "attack <attacker> <player name or entity id> <damage>",
            "heal <name> <amount>",
            "break <name> <x> <y> <z>", "place <name> <x> <y> <z> <material>", "craft <name> <material> <amount>",
            "click <name> <raw slot>", "papi <name> <text>", "show <name>", "entities", "world");

    final Scheduler scheduler = new Scheduler();
    private final Path workDir;
    private final Consumer<String> out;
    private final List<String> output = new ArrayList<>();
    private final StandInScoreboard mainScoreboard = new StandInScoreboard();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public void sendMessage(Component message) { print(plain(message)); }
    };

    private StandInServer(Path workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
    }

    /** A fresh server behind Bukkit with the built-in PlaceholderAPI plug-in; earlier servers' listeners are dropped. */
    public static StandInServer start(Path workDir, Consumer<String> out) {
        HandlerList.unregisterAll();
        StandInServer server = new StandInServer(workDir, out);
        server.plugins.add(new StandInPlaceholderApi(server.folder("PlaceholderAPI"), server.logger("PlaceholderAPI")));
        Bukkit.setServer(server);
        return server;
    }

    /** Reads plugin.yml from the loader, creates and enables the plug-in; a failing enable is printed and leaves it disabled. */
    public Plugin load(ClassLoader loader) {
        PluginDescriptionFile description;
        JavaPlugin plugin;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "no plugin.yml on the class loader")) {
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Dependencies named in plugin.yml are neither checked nor ordered, whereas Bukkit
            // refuses a plug-in whose hard dependency is missing.
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        plugin.init(this, description, folder(description.getName()), logger(description.getName()));
        description.getCommands().forEach((name, spec) -> {
            PluginCommand command = new PluginCommand(name, plugin, text(spec.get("usage")), text(spec.get("permission")));
            // A name that is already taken keeps its first owner, and no plug-in-prefixed form
            // such as "plugin:command" is registered, unlike Bukkit's command map.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            Object aliases = spec.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        plugins.add(plugin);
        try {
            // onLoad runs right before this plug-in's own enable, whereas Bukkit calls onLoad on
            // every plug-in before it enables any of them.
            plugin.onLoad();
            plugin.getLogger().info("Enabling " + description.getFullName());
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName(), t);
            disable(plugin);
        }
        return plugin;
    }

    /** Runs one console line on the calling thread: a verb, else a command run by the console. */
    public void run(String line) {
        String text = line.strip();
        String[] w = text.split("\\s+");
        String usage = VERBS.stream().filter(v -> v.split(" ")[0].equalsIgnoreCase(w[0])).findFirst().orElse(null);
        if (usage == null) {
            if (!text.isEmpty()) dispatchCommand(console, text.startsWith("/") ? text.substring(1) : text);
            return;
        }
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1]);
                case "quit" -> quit(online(w[1]));
                case "op" -> {
                    ops.add(offlineId(w[1]));
                    print("Made " + w[1] + " a server operator");
                }
                case "as" -> dispatchCommand(online(w[1]), text.split("\\s+", 3)[2]);
                case "tab" -> tab(online(w[1]), line.stripLeading().split("\\s+", 3)[2]);
                case "move" -> {
                    StandInPlayer player = online(w[1]);
                    PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(world, d(w[2]), d(w[3]), d(w[4])));
                    if (fire(event, "move")) player.teleport(event.getTo());
                }
                case "attack" -> attack(online(w[1]), w[2], d(w[3]));
                case "heal" -> {
                    StandInPlayer player = online(w[1]);
                    EntityRegainHealthEvent event = new EntityRegainHealthEvent(player, d(w[2]));
                    double max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    if (fire(event, "heal")) player.setHealth(Math.min(max, player.getHealth() + event.getAmount()));
                }
                case "break" -> {
                    Block block = block(w);
                    if (fire(new BlockBreakEvent(block, online(w[1])), "break")) block.setType(Material.AIR);
                }
                case "place" -> {
                    Block block = block(w);
                    Material before = block.getType();
                    block.setType(material(w[5]));
                    if (!fire(new BlockPlaceEvent(block, online(w[1])), "place")) block.setType(before);
                }
                case "craft" -> {
                    StandInPlayer player = online(w[1]);
                    ItemStack result = new ItemStack(material(w[2]), Integer.parseInt(w[3]));
                    if (fire(new CraftItemEvent(result::clone, player), "craft")) give(player, result);
                }
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]));
                case "papi" -> print(PlaceholderAPI.setPlaceholders(known(w[1]), text.split("\\s+", 3)[2]));
                case "show" -> show(known(w[1]));
                case "entities" -> world.entityList().forEach(e -> print("#" + e.id() + " " + e.getType() + e.detail() + " at " + where(e.getLocation())));
                default -> world.describe().forEach(this::print);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            print("Usage: " + usage);
        } catch (RuntimeException e) {
            print("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /** Advances n server ticks, running the due tasks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            // Only online players' effects count down, so effects on other living entities never
            // expire here, unlike on Paper, where every living entity ticks its effects.
            online.forEach(StandInPlayer::tickEffects);
        }
    }

    public void awaitAsync() { scheduler.awaitAsync(); }

    /** Disables the plug-ins, last loaded first, and stops the async pool. */
    public void shutdown() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disable);
        scheduler.shutdown();
    }

    public synchronized List<String> output() { return List.copyOf(output); }
    public Player player(String name) { return getPlayerExact(name); }
    public StandInWorld world() { return world; }

    synchronized void print(String line) {
        output.add(line);
        out.accept(line);
    }

    int nextEntityId() { return entityIds.incrementAndGet(); }
    boolean isOp(UUID id) { return ops.contains(id); }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String num(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String where(Location l) {
        return l.getWorld().getName() + " " + num(l.getX()) + ", " + num(l.getY()) + ", " + num(l.getZ());
    }

    private static String text(Object value) { return value == null ? null : String.valueOf(value); }
    private static double d(String value) { return Double.parseDouble(value); }
    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }
    private static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    private File folder(String name) { return workDir.resolve("plugins").resolve(name).toFile(); }
    private Block block(String[] w) { return world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); }

    /** Prints "[name] message", then a throwable and its causes (the stack trace goes to stderr). */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + formatter.formatMessage(record));
                Throwable thrown = record.getThrown();
                for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                    print("[" + name + "] " + (cause == thrown ? "" : "Caused by: ") + cause);
                }
                if (thrown != null) thrown.printStackTrace();
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private void disable(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            java.getLogger().info("Disabling " + java.getDescription().getFullName());
            try {
                java.setEnabled(false);
            } catch (Throwable t) {
                java.getLogger().log(Level.SEVERE, "Error occurred while disabling " + java.getDescription().getFullName(), t);
            }
        }
        scheduler.cancelAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private StandInPlayer online(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    /** The online player of that name, else the last session of one who left. */
    private StandInPlayer known(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
                .or(() -> known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException(name + " has never joined"));
    }

    /** A rejoining player (same offline UUID) gets back what the last session had. */
    private void join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer player = new StandInPlayer(this, name, offlineId(name), world.getSpawnLocation());
        StandInPlayer last = known.put(player.getUniqueId(), player);
        if (last != null) player.restore(last);
        online.add(world.add(player));
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.quit();
        print(player.getName() + " left the game");
    }

    /** Calls a cancellable event and says so when it was cancelled. */
    private boolean fire(Event event, String what) {
        callEvent(event);
        if (!((Cancellable) event).isCancelled()) return true;
        print(what + " cancelled");
        return false;
    }

    /** What does not fit in the inventory drops at the player's feet. */
    private void give(StandInPlayer player, ItemStack item) {
        player.getInventory().addItem(item.clone()).values().forEach(rest -> world.dropItem(player.getLocation(), rest));
    }

    /** Creative and spectator players take no damage, nor players from players while PVP is off. */
    private void attack(StandInPlayer attacker, String target, double damage) {
        Entity victim = target.chars().allMatch(Character::isDigit) ? world.entity(Integer.parseInt(target)) : getPlayerExact(target);
        if (victim == null) throw new IllegalArgumentException("No entity or online player " + target);
        if (victim instanceof Player player && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
            print(player.getName() + " cannot be damaged in " + player.getGameMode());
        } else if (victim instanceof Player && !world.getPVP()) {
            print("PVP is off in " + world.getName());
        } else {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, damage);
            if (fire(event, "attack") && victim instanceof StandInEntity.Living living) living.damage(event.getFinalDamage(), attacker);
        }
    }

    /** The player typed /commandLine and pressed Tab: a trailing space completes a new, empty word. */
    private void tab(StandInPlayer player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("Unknown command: " + words[0]);
        // Only the command's own tab completer is asked, whereas Bukkit's PluginCommand also falls
        // back to an executor that completes and then to matching online player names, which here
        // end as "No suggestions".
        List<String> offered = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print(offered == null || offered.isEmpty() ? "No suggestions" : String.join(", ", offered));
    }

    /** Unless cancelled, the clicked stack moves into the player's inventory (what does not fit stays). */
    private void click(StandInPlayer player, int slot) {
        InventoryView view = player.getOpenInventory();
        int top = view.getTopInventory().getSize();
        int size = top + view.getBottomInventory().getSize();
        if (slot < 0 || slot >= size) throw new IllegalArgumentException("Raw slot " + slot + " is outside 0.." + (size - 1));
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        Inventory clicked = slot < top ? view.getTopInventory() : view.getBottomInventory();
        ItemStack item = fire(event, "click") ? clicked.getItem(event.getSlot()) : null;
        if (item == null) return;
        clicked.setItem(event.getSlot(), null);
        player.getInventory().addItem(item).values().forEach(rest -> clicked.setItem(event.getSlot(), rest));
    }

    private void show(StandInPlayer p) {
        print(p.getName() + (p.isOnline() ? "" : " (offline)") + " #" + p.id() + " at " + where(p.getLocation()));
        print("health " + num(p.getHealth()) + "/" + num(p.getAttribute(Attribute.MAX_HEALTH).getValue()) + ", " + p.getGameMode() + (p.isOp() ? ", op" : ""));
        print("inventory: " + list(Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).map(StandInServer::describe)));
        print("title: " + Objects.requireNonNullElse(p.lastTitle(), "none"));
        print("effects: " + list(p.effects().stream().map(e -> e.getType().getName() + " " + (e.getAmplifier() + 1) + " for " + e.getDuration() + " ticks")));
        List<String> sidebar = p.getScoreboard() instanceof StandInScoreboard board ? board.sidebar() : List.of();
        print("sidebar: " + (sidebar.isEmpty() ? "none" : sidebar.get(0)));
        sidebar.stream().skip(1).forEach(line -> print("  " + line));
        StandInPlayer.View view = p.openView();
        print("open: " + (view == null ? "none" : plain(view.title()) + " (" + view.top().getSize() + " slots)"));
        for (int slot = 0; view != null && slot < view.top().getSize(); slot++) {
            if (view.top().getItem(slot) != null) print("  " + slot + ": " + describe(view.top().getItem(slot)));
        }
    }

    private static String list(java.util.stream.Stream<String> items) {
        String joined = items.collect(Collectors.joining(", "));
        return joined.isEmpty() ? "none" : joined;
    }

    /** "TYPE xN", the display name in quotes, then each lore line after a bar. */
    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(item.toString());
        if (meta != null && meta.displayName() != null) text.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        return text.toString();
    }

    // Server

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.21.11-stub (MC: 1.21.11)"; }
    /**
     * Always offline mode, so every player's UUID comes from the name-based offline id.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public PluginManager getPluginManager() { return this; }
    /**
     * A snapshot, so a player who joins later is not in it, whereas Paper hands out a live
     * unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    @Override
    public Player getPlayer(String name) {
        String prefix = name.toLowerCase(Locale.ROOT);
        Player exact = getPlayerExact(name);
        return exact != null ? exact : online.stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Splits on single spaces like Bukkit; knows the vanilla say command ("[Server] message" from the console). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        // Apart from say, no vanilla or Bukkit built-in command exists here, so any other label
        // without a plug-in command reports unknown.
        if (command == null && label.equals("say") && sender.hasPermission("minecraft.command.say")) {
            broadcast(Component.text("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args)));
            return true;
        } else if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            command.execute(sender, label, args);
            return true;
        } catch (Throwable t) {
            sender.sendMessage(Component.text("An internal error occurred while running /" + label + ".", NamedTextColor.RED));
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception running /" + commandLine, t);
            return false;
        }
    }

    @Override
    public int broadcast(Component message) {
        // The line is printed once instead of going to each player's sendMessage, and the count
        // assumes that every online player and the console received it.
        print(plain(message));
        return online.size() + 1;
    }

    @Override public ScoreboardManager getScoreboardManager() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be 9, 18, ... or 54, was " + size);
        return new StandInInventory(owner, size, title);
    }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }

    // ScoreboardManager

    @Override public Scoreboard getMainScoreboard() { return mainScoreboard; }
    @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled, whereas Bukkit throws IllegalPluginAccessException
        // when a disabled plug-in registers listeners.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        methods.stream()
                .filter(m -> m.isAnnotationPresent(EventHandler.class) && !m.isBridge() && !m.isSynthetic() && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                .sorted(Comparator.comparing(Method::getName))
                .forEach(method -> {
                    Class<?> type = method.getParameterTypes()[0];
                    method.setAccessible(true);
                    EventHandler handler = method.getAnnotation(EventHandler.class);
                    handlerList(type).register(new RegisteredListener(plugin, handler.priority(), handler.ignoreCancelled(), event -> {
                        if (!type.isInstance(event)) return;
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            Throwable cause = e.getCause() != null ? e.getCause() : e;
                            plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getName(), cause);
                        }
                    }));
                });
    }

    /** The static getHandlerList of the class or its nearest superclass declaring one. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Method getter = Arrays.stream(c.getDeclaredMethods())
                    .filter(m -> m.getName().equals("getHandlerList") && m.getParameterCount() == 0 && Modifier.isStatic(m.getModifiers()))
                    .findFirst().orElse(null);
            if (getter == null) continue;
            try {
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList on " + type.getName() + " or its superclasses");
    }

    @Override
    public void callEvent(Event event) {
        // Listeners run on the calling thread whatever the event's async flag, whereas Bukkit
        // throws IllegalStateException when an async event is fired from the main thread or a sync
        // one from another thread.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            boolean skip = listener.isIgnoringCancelled() && event instanceof Cancellable c && c.isCancelled();
            if (listener.getPlugin().isEnabled() && !skip) listener.callEvent(event);
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
}
