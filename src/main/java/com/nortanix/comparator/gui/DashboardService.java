package com.nortanix.comparator.gui;

import com.nortanix.comparator.capsule.CapsulePlan;
import com.nortanix.comparator.capsule.CapsuleService;
import com.nortanix.comparator.elimination.EliminationRecord;
import com.nortanix.comparator.elimination.EliminationService;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.event.ManagedEvent;
import com.nortanix.comparator.gamestate.GameState;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.lifesteal.HeartAccount;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticEntry;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.ComparatorTeam;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.tournament.Tournament;
import com.nortanix.comparator.tournament.TournamentService;
import com.nortanix.comparator.util.Text;
import com.nortanix.comparator.worldevent.WorldEventDefinition;
import com.nortanix.comparator.worldevent.WorldEventService;
import com.nortanix.comparator.zone.CuboidRegion;
import com.nortanix.comparator.zone.Zone;
import com.nortanix.comparator.zone.ZoneService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Read-only 54-slot admin dashboard: tabs on the top row, up to 28 entries inside the border and
 * paging/sort controls on the bottom row.
 */
public final class DashboardService implements ComparatorService, Listener {
    private static final int SIZE = 54;
    /** Tab for page p sits at slot TAB_OFFSET + ordinal, so the seven tabs centre in the top row. */
    private static final int TAB_OFFSET = 1;
    private static final int PREVIOUS_SLOT = 45;
    private static final int SORT_SLOT = 49;
    private static final int NEXT_SLOT = 53;
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    private static final String SORT_CREATED = "created";
    private static final String SORT_NAME = "name";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final EventService events;
    private final GameStateService gameStates;
    private final TeamService teams;
    private final CapsuleService capsules;
    private final EliminationService eliminations;
    private final StatisticsService statistics;
    private final HeartEconomyService hearts;
    private final ZoneService zones;
    private final WorldEventService worldEvents;
    private final TournamentService tournaments;

    public DashboardService(JavaPlugin plugin, EventService events, GameStateService gameStates, TeamService teams,
                            CapsuleService capsules, EliminationService eliminations, StatisticsService statistics,
                            HeartEconomyService hearts, ZoneService zones, WorldEventService worldEvents,
                            TournamentService tournaments) {
        this.plugin = plugin;
        this.events = events;
        this.gameStates = gameStates;
        this.teams = teams;
        this.capsules = capsules;
        this.eliminations = eliminations;
        this.statistics = statistics;
        this.hearts = hearts;
        this.zones = zones;
        this.worldEvents = worldEvents;
        this.tournaments = tournaments;
    }

    @Override public String name() { return "dashboard"; }

    @Override public void start() { Bukkit.getPluginManager().registerEvents(this, plugin); }

    public void open(Player player, DashboardPage page, DashboardQuery query) {
        DashboardQuery requested = query == null ? DashboardQuery.firstPage() : query;
        List<Entry> entries = matching(page, requested);
        int pageSize = Math.max(1, Math.min(CONTENT_SLOTS.length, requested.pageSize()));
        int pages = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        // The holder keeps the normalized query with the page clamped, so a list that shrank since
        // the last click never shows an empty page and the click handler can trust it.
        DashboardQuery shown = new DashboardQuery(search(requested), sort(requested),
                Math.max(0, Math.min(pages - 1, requested.page())), pageSize);
        DashboardHolder holder = new DashboardHolder(page, shown);
        Component title = Component.text("Comparator", Text.ACCENT)
                .append(Component.text(" \u00b7 " + label(page.name()) + (pages > 1 ? " (" + (shown.page() + 1) + "/" + pages + ")" : ""), NamedTextColor.DARK_GRAY));
        Inventory inventory = Bukkit.createInventory(holder, SIZE, title);
        holder.inventory(inventory);

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, Component.space(), List.of());
        for (int slot = 0; slot < SIZE; slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) inventory.setItem(slot, filler);
        }
        for (DashboardPage tab : DashboardPage.values()) {
            inventory.setItem(TAB_OFFSET + tab.ordinal(), tab(tab, tab == page));
        }

        int from = shown.page() * pageSize;
        List<Entry> visible = entries.subList(from, Math.min(entries.size(), from + pageSize));
        for (int i = 0; i < visible.size(); i++) {
            Entry entry = visible.get(i);
            inventory.setItem(CONTENT_SLOTS[i], item(entry.icon(), Text.header(entry.name()), entry.lore()));
        }
        if (entries.isEmpty()) {
            inventory.setItem(22, item(Material.BARRIER, Text.header("Nothing here"),
                    List.of(Text.muted(shown.search().isEmpty() ? "This page has no entries yet." : "No entry matches \"" + shown.search() + "\"."))));
        }

        if (page != DashboardPage.OVERVIEW) {
            String position = (shown.page() + 1) + " / " + pages;
            if (shown.page() > 0) {
                inventory.setItem(PREVIOUS_SLOT, item(Material.ARROW, Text.header("Previous page"),
                        List.of(Text.kv("Page", position), Text.muted("Click to go back."))));
            }
            if (shown.page() < pages - 1) {
                inventory.setItem(NEXT_SLOT, item(Material.SPECTRAL_ARROW, Text.header("Next page"),
                        List.of(Text.kv("Page", position), Text.muted("Click to go forward."))));
            }
            inventory.setItem(SORT_SLOT, item(Material.HOPPER, Text.header("Sort"), List.of(
                    Text.kv("Sorted by", shown.sort()),
                    Text.kv("Search", shown.search().isEmpty() ? "none" : shown.search()),
                    Text.kv("Entries", String.valueOf(entries.size())),
                    Text.kv("Page", position),
                    Text.muted("Click to sort by " + (SORT_NAME.equals(shown.sort()) ? SORT_CREATED : SORT_NAME) + "."))));
        }
        player.openInventory(inventory);
    }

    /**
     * Every click on a dashboard is cancelled, including shift-clicks from the player's own
     * inventory, since getInventory is always the top inventory.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof DashboardHolder holder)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE || !(event.getWhoClicked() instanceof Player player)) return;
        DashboardPage page = holder.page();
        DashboardQuery query = holder.query();
        if (slot >= TAB_OFFSET && slot < TAB_OFFSET + DashboardPage.values().length) {
            openNextTick(player, DashboardPage.values()[slot - TAB_OFFSET], DashboardQuery.firstPage());
        } else if (page == DashboardPage.OVERVIEW) {
            return;
        } else if (slot == PREVIOUS_SLOT && query.page() > 0) {
            openNextTick(player, page, new DashboardQuery(query.search(), query.sort(), query.page() - 1, query.pageSize()));
        } else if (slot == NEXT_SLOT && (query.page() + 1) * query.pageSize() < matching(page, query).size()) {
            openNextTick(player, page, new DashboardQuery(query.search(), query.sort(), query.page() + 1, query.pageSize()));
        } else if (slot == SORT_SLOT) {
            String other = SORT_NAME.equals(query.sort()) ? SORT_CREATED : SORT_NAME;
            openNextTick(player, page, new DashboardQuery(query.search(), other, 0, query.pageSize()));
        }
    }

    /** Bukkit forbids opening an inventory from its click event: the next view opens on the player's next tick. */
    private void openNextTick(Player player, DashboardPage page, DashboardQuery query) {
        player.getScheduler().run(plugin, task -> open(player, page, query), null);
    }

    /** The page's entries after search and sort; the overview is never filtered or sorted. */
    private List<Entry> matching(DashboardPage page, DashboardQuery query) {
        if (page == DashboardPage.OVERVIEW) return overview();
        String needle = search(query).toLowerCase(Locale.ROOT);
        Stream<Entry> stream = entries(page).stream().filter(entry -> needle.isEmpty()
                || entry.id().toLowerCase(Locale.ROOT).contains(needle)
                || entry.name().toLowerCase(Locale.ROOT).contains(needle));
        // Stream.sorted is stable, so equal names keep their creation order.
        if (SORT_NAME.equals(sort(query))) stream = stream.sorted(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return stream.toList();
    }

    private List<Entry> entries(DashboardPage page) {
        Map<UUID, String> names = onlineNames();
        return switch (page) {
            case OVERVIEW -> overview();
            case EVENTS -> events.events().stream().map(this::eventEntry).toList();
            case TEAMS -> teams.teams().stream().map(team -> teamEntry(team, names)).toList();
            case ZONES -> zones.zones().stream().map(this::zoneEntry).toList();
            case STATISTICS -> Arrays.stream(BuiltInStatistic.values()).map(stat -> statisticEntry(stat, names)).toList();
            case LIFESTEAL -> Bukkit.getOnlinePlayers().stream().map(this::heartEntry).toList();
            case TOURNAMENTS -> tournaments.tournaments().stream().map(this::tournamentEntry).toList();
        };
    }

    private List<Entry> overview() {
        List<Entry> entries = new ArrayList<>();
        GameState state = gameStates.currentState();
        entries.add(new Entry("state", "Game state", Material.COMPARATOR, List.of(
                Text.badge(state.name(), state == GameState.IN_GAME ? NamedTextColor.GREEN : NamedTextColor.YELLOW),
                Text.kv("PvP", onOff(state.pvpEnabled())),
                Text.kv("Statistics", onOff(state.statisticsEnabled())),
                Text.kv("Event systems", onOff(state.eventSystemsEnabled())))));

        Optional<ManagedEvent> active = events.activeEvent();
        entries.add(new Entry("event", "Active event", Material.CLOCK, active.map(event -> List.of(
                Text.kv("Event", event.displayName()),
                Text.kv("Id", event.id()),
                Text.badge(event.status().name(), statusColor(event.status().name())),
                Text.kv("Created", time(event.createdAt())))).orElse(List.of(Text.muted("No active event.")))));

        // CompetitorService is not available here, so "alive" means online and not eliminated.
        int online = Bukkit.getOnlinePlayers().size();
        long eliminatedOnline = Bukkit.getOnlinePlayers().stream()
                .filter(player -> eliminations.record(player.getUniqueId()).isPresent()).count();
        entries.add(new Entry("competitors", "Competitors", Material.PLAYER_HEAD, List.of(
                Text.kv("Online", String.valueOf(online)),
                Text.kv("Alive", String.valueOf(online - eliminatedOnline)),
                Text.kv("Eliminated", String.valueOf(eliminations.records().size())))));

        CapsulePlan plan = capsules.lastPlan();
        // The service starts with an empty plan stamped at the epoch instead of null.
        entries.add(new Entry("capsules", "Capsule plan", Material.LODESTONE, Instant.EPOCH.equals(plan.createdAt())
                ? List.of(Text.muted("No capsule plan yet."))
                : List.of(Text.kv("Assignments", String.valueOf(plan.assignments().size())),
                        Text.kv("Sampled candidates", String.valueOf(plan.sampledCandidates())),
                        Text.kv("Created", time(plan.createdAt())))));

        List<Component> worldLore = new ArrayList<>();
        worldLore.add(Text.kv("Registered", String.valueOf(worldEvents.events().size())));
        for (WorldEventDefinition definition : worldEvents.events()) {
            worldLore.add(Text.muted("\u2022 " + definition.displayName() + " (" + definition.id() + ")"));
        }
        entries.add(new Entry("world-events", "World events", Material.TNT, worldLore));

        entries.add(new Entry("tournament", "Active tournament", Material.GOLDEN_HELMET, tournaments.active().map(t -> List.of(
                Text.kv("Tournament", t.displayName()),
                Text.kv("Format", label(t.format().name())),
                Text.kv("Round", round(t)))).orElse(List.of(Text.muted("No tournament in progress.")))));
        return entries;
    }

    private Entry eventEntry(ManagedEvent event) {
        Component status = Text.badge(event.status().name(), statusColor(event.status().name()));
        if (events.activeEvent().filter(active -> active.id().equals(event.id())).isPresent()) {
            status = status.append(Component.space()).append(Text.badge("ACTIVE", NamedTextColor.AQUA));
        }
        return new Entry(event.id(), event.displayName(), Material.CLOCK, List.of(
                Text.kv("Id", event.id()), status, Text.kv("Created", time(event.createdAt()))));
    }

    private Entry teamEntry(ComparatorTeam team, Map<UUID, String> names) {
        List<Component> lore = new ArrayList<>();
        lore.add(Text.kv("Id", team.id()));
        lore.add(Text.kv("Members", String.valueOf(team.members().size())));
        for (UUID member : team.members()) {
            lore.add(Text.muted("\u2022 " + playerName(member, names)));
        }
        return new Entry(team.id(), team.displayName(), Material.WHITE_BANNER, lore);
    }

    private Entry zoneEntry(Zone zone) {
        CuboidRegion r = zone.region();
        Material icon = switch (zone.type()) {
            case CAPTURE_POINT -> Material.RED_BANNER;
            case RESOURCE_AREA -> Material.DIAMOND;
            case TEAM_BASE -> Material.WHITE_BANNER;
            case SAFE_ZONE -> Material.EMERALD;
            case RESTRICTED_ZONE -> Material.BARRIER;
            case KING_OF_THE_HILL -> Material.GOLD_BLOCK;
        };
        return new Entry(zone.id(), zone.id(), icon, List.of(
                Text.kv("Type", label(zone.type().name())),
                Text.kv("Owner", zone.owner().orElse("none")),
                Text.kv("From", r.minX() + ", " + r.minY() + ", " + r.minZ()),
                Text.kv("To", r.maxX() + ", " + r.maxY() + ", " + r.maxZ())));
    }

    private Entry statisticEntry(BuiltInStatistic statistic, Map<UUID, String> names) {
        List<Component> lore = new ArrayList<>();
        List<StatisticEntry> top = statistics.top(statistic, 3);
        for (int i = 0; i < top.size(); i++) {
            lore.add(Text.kv((i + 1) + ". " + playerName(top.get(i).playerId(), names), amount(statistic, top.get(i).value())));
        }
        if (top.isEmpty()) lore.add(Text.muted("No values recorded yet."));
        Material icon = switch (statistic) {
            case KILLS -> Material.DIAMOND_SWORD;
            case DEATHS -> Material.TOTEM_OF_UNDYING;
            case DAMAGE_DEALT_CENTI -> Material.IRON_SWORD;
            case DISTANCE_CM -> Material.COMPASS;
            case OBJECTIVE_CAPTURES -> Material.RED_BANNER;
            case REWARDS_EARNED -> Material.EMERALD;
            default -> Material.PAPER;
        };
        return new Entry(statistic.name().toLowerCase(Locale.ROOT), label(statistic.name().replace("_CENTI", "").replace("_CM", "")), icon, lore);
    }

    private Entry heartEntry(Player player) {
        HeartAccount account = hearts.account(player.getUniqueId());
        Optional<EliminationRecord> record = eliminations.record(player.getUniqueId());
        return new Entry(player.getUniqueId().toString(), player.getName(), Material.PLAYER_HEAD, List.of(
                Text.kv("Active hearts", String.format(Locale.ROOT, "%.1f", account.activeHearts())),
                Text.kv("Banked hearts", String.format(Locale.ROOT, "%.1f", account.bankedHearts())),
                record.map(r -> Text.badge("ELIMINATED #" + r.placement(), NamedTextColor.RED))
                        .orElse(Text.badge("ALIVE", NamedTextColor.GREEN))));
    }

    private Entry tournamentEntry(Tournament tournament) {
        return new Entry(tournament.id(), tournament.displayName(), Material.GOLDEN_HELMET, List.of(
                Text.kv("Id", tournament.id()),
                Text.kv("Format", label(tournament.format().name())),
                Text.badge(tournament.state().name(), statusColor(tournament.state().name())),
                Text.kv("Round", round(tournament)),
                Text.kv("Entrants", String.valueOf(tournament.entrants().size())),
                Text.kv("Champion", tournament.champion().orElse("none"))));
    }

    private ItemStack tab(DashboardPage page, boolean open) {
        Material icon = switch (page) {
            case OVERVIEW -> Material.BEACON;
            case EVENTS -> Material.CLOCK;
            case TEAMS -> Material.WHITE_BANNER;
            case ZONES -> Material.FILLED_MAP;
            case STATISTICS -> Material.BOOK;
            case LIFESTEAL -> Material.HEART_OF_THE_SEA;
            case TOURNAMENTS -> Material.GOLDEN_HELMET;
        };
        Component name = Text.header(label(page.name()));
        if (!open) return item(icon, name, List.of(Text.muted("Click to open.")));
        return item(icon, name.append(Component.space()).append(Text.badge("OPEN", NamedTextColor.GREEN)),
                List.of(Text.badge("OPEN", NamedTextColor.GREEN), Text.muted("You are viewing this page.")));
    }

    private static ItemStack item(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
        });
        return item;
    }

    private static String search(DashboardQuery query) {
        return query.search() == null ? "" : query.search().trim();
    }

    /** Anything but "name" (case-insensitive) means creation order. */
    private static String sort(DashboardQuery query) {
        return SORT_NAME.equalsIgnoreCase(query.sort()) ? SORT_NAME : SORT_CREATED;
    }

    private static Map<UUID, String> onlineNames() {
        Map<UUID, String> names = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.put(player.getUniqueId(), player.getName());
        return names;
    }

    /** Offline players have no name available here, so they show as a short UUID. */
    private static String playerName(UUID playerId, Map<UUID, String> names) {
        String name = names.get(playerId);
        return name != null ? name : playerId.toString().substring(0, 8) + " (offline)";
    }

    /** "KING_OF_THE_HILL" becomes "King Of The Hill". */
    private static String label(String constant) {
        StringBuilder out = new StringBuilder();
        for (String word : constant.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Centi statistics are shown in whole units and centimetres as blocks (1 block = 100 cm). */
    private static String amount(BuiltInStatistic statistic, long value) {
        if (statistic.name().endsWith("_CENTI")) return String.format(Locale.ROOT, "%.2f", value / 100.0D);
        if (statistic == BuiltInStatistic.DISTANCE_CM) return (value / 100L) + " blocks";
        return String.valueOf(value);
    }

    /** Rounds are zero-based internally; -1 means not seeded yet or every match is resolved. */
    private static String round(Tournament tournament) {
        int round = tournament.currentRound();
        return round < 0 ? "none" : String.valueOf(round + 1);
    }

    private static String onOff(boolean value) { return value ? "on" : "off"; }

    private static String time(Instant instant) { return TIME.format(instant); }

    /** Shared by EventStatus and TournamentState, whose constant names overlap. */
    private static TextColor statusColor(String status) {
        return switch (status) {
            case "RUNNING", "IN_PROGRESS" -> NamedTextColor.GREEN;
            case "READY", "SEEDED" -> NamedTextColor.YELLOW;
            case "PAUSED" -> NamedTextColor.GOLD;
            case "COMPLETED" -> NamedTextColor.AQUA;
            default -> NamedTextColor.GRAY;
        };
    }

    /** One dashboard row: id and name drive search and sort, icon and lore drive rendering. */
    private record Entry(String id, String name, Material icon, List<Component> lore) {
    }
}
