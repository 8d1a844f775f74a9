/*
 * Draws a per-player sidebar showing game phase, active event, alive count, team, hearts, kills
 * and tournament progress. When enabled in config, it refreshes every online player on a timer and
 * on each phase transition, and it renders for players as they join. Each render builds a new
 * scoreboard and replaces the player's current one. Each line of text goes into the prefix of its
 * own scoreboard team, whose single entry is a colour code followed by a reset, so the visible
 * text is the prefix alone.
 */
package com.nortanix.comparator.hud;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.lifesteal.HeartAccount;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.tournament.TournamentService;
import com.nortanix.comparator.tournament.TournamentState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class ScoreboardService implements ComparatorService, Listener {

    private static final TextColor ACCENT = NamedTextColor.DARK_AQUA;
    private static final TextColor ACCENT_LITE = NamedTextColor.AQUA;
    private static final TextColor LABEL_COLOR = NamedTextColor.GRAY;
    private static final TextColor VALUE_COLOR = NamedTextColor.WHITE;
    private static final TextColor MUTED_COLOR = NamedTextColor.DARK_GRAY;

    /**
     * Team names and entries are indexed together, so line i always uses LINE_TEAMS[i] with
     * LINE_ENTRIES[i]. Their shared length of 16 caps the sidebar at 16 lines.
     */
    private static final String[] LINE_TEAMS;
    private static final String[] LINE_ENTRIES;

    static {
        LINE_TEAMS = new String[]{
                "sb_line_00", "sb_line_01", "sb_line_02", "sb_line_03",
                "sb_line_04", "sb_line_05", "sb_line_06", "sb_line_07",
                "sb_line_08", "sb_line_09", "sb_line_10", "sb_line_11",
                "sb_line_12", "sb_line_13", "sb_line_14", "sb_line_15"
        };
        LINE_ENTRIES = new String[LINE_TEAMS.length];
        // Each line uses a unique, invisible colour-code entry
        ChatColor[] colors = ChatColor.values();
        for (int i = 0; i < LINE_ENTRIES.length; i++) {
            // Takes the first 16 ChatColor constants, in declaration order, so every entry string
            // differs from the others.
            LINE_ENTRIES[i] = colors[i].toString() + ChatColor.RESET;
        }
    }

    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final GameStateService gameStates;
    private final EventService events;
    private final TeamService teams;
    private final CompetitorService competitors;
    private final HeartEconomyService hearts;
    private final StatisticsService statistics;
    private final SchedulerService scheduler;
    private final TournamentService tournaments;
    /**
     * Starts as NOOP, so stop() always has a task to cancel, even when start() returned early
     * because the scoreboard is disabled.
     */
    private ComparatorTask refreshTask = ComparatorTask.NOOP;

    public ScoreboardService(JavaPlugin plugin, ComparatorConfig config, GameStateService gameStates,
                             EventService events, TeamService teams, CompetitorService competitors,
                             HeartEconomyService hearts, StatisticsService statistics,
                             SchedulerService scheduler, TournamentService tournaments) {
        this.plugin = plugin;
        this.config = config;
        this.gameStates = gameStates;
        this.events = events;
        this.teams = teams;
        this.competitors = competitors;
        this.hearts = hearts;
        this.statistics = statistics;
        this.scheduler = scheduler;
        this.tournaments = tournaments;
    }

    @Override
    public String name() {
        return "scoreboard";
    }

    @Override
    public void start() {
        // When disabled, nothing is registered: no join listener, no transition hook and no timer.
        if (!config.scoreboardEnabled()) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Redraws right after each phase change instead of waiting up to two seconds for the
        // timer.
        gameStates.onTransition(transition -> refreshAll());
        // First refresh after one second, then every two seconds.
        refreshTask = scheduler.runGlobalTimer(this::refreshAll,
                Duration.ofSeconds(1), Duration.ofSeconds(2));
    }

    @Override
    public void stop() {
        refreshTask.cancel();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!config.scoreboardEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        // Rendering runs on the player's own entity scheduler, which also handles player-specific
        // scheduling.
        scheduler.runAtEntity(player, () -> render(player));
    }

    private void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Queues one render task per online player, each on that player's entity scheduler.
            scheduler.runAtEntity(player, () -> render(player));
        }
    }

    private void render(Player player) {
        var manager = Bukkit.getScoreboardManager();
        // Without a scoreboard manager no board can be created, so the player keeps their current
        // board.
        if (manager == null) {
            return;
        }
        Scoreboard board = manager.getNewScoreboard();
        var titleComponent = Component.text(config.scoreboardTitle(), ACCENT)
                .decoration(TextDecoration.BOLD, true);
        Objective objective = board.registerNewObjective("comparator", Criteria.DUMMY,
                titleComponent, RenderType.INTEGER);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        List<Component> lines = buildLines(player);
        // Surplus lines are dropped instead of failing once the 16 line teams run out.
        int total = Math.min(lines.size(), LINE_ENTRIES.length);
        for (int i = 0; i < total; i++) {
            int score = total - i;
            String entry = LINE_ENTRIES[i];
            Team team = board.registerNewTeam(LINE_TEAMS[i]);
            team.addEntry(entry);
            team.prefix(lines.get(i));
            objective.getScore(entry).setScore(score);
        }
        player.setScoreboard(board);
    }

    /**
     * Line order is State, Event, Alive, Team, Hearts (only when the player has an account),
     * Kills, Tournament (only when one is active), then a separator. That makes at most 8 lines,
     * under the 16-line cap.
     */
    private List<Component> buildLines(Player player) {
        var lines = new ArrayList<Component>();

        String stateName = prettyCase(gameStates.currentState().name());
        lines.add(kv("State", stateName));

        // Shows a dash when no event is active; Team below does the same.
        String eventName = events.activeEvent().map(e -> e.displayName()).orElse("—");
        lines.add(kv("Event", eventName));

        long alive = competitors.aliveCount();
        lines.add(kv("Alive", String.valueOf(alive)));

        String teamName = teams.teamOf(player.getUniqueId())
                .map(t -> t.displayName()).orElse("—");
        lines.add(kv("Team", teamName));

        HeartAccount account = hearts.account(player.getUniqueId());
        if (account != null) {
            double active = account.activeHearts();
            double banked = account.bankedHearts();
            // Banked hearts are appended only when above zero. For example, 10 active and 2.5
            // banked displays as "10  +2.5 banked".
            lines.add(kv("Hearts", formatHearts(active) + (banked > 0 ? "  +" + formatHearts(banked) + " banked" : "")));
        }

        long kills = statistics.value(player.getUniqueId(), BuiltInStatistic.KILLS);
        lines.add(kv("Kills", String.valueOf(kills)));

        tournaments.active().ifPresent(t -> {
            String tournamentLabel;
            if (t.state() == TournamentState.COMPLETED) {
                String champion = t.champion().orElse("—");
                tournamentLabel = t.displayName() + "  Champion: " + champion;
            } else {
                int round = t.currentRound();
                // A negative round means no round has started yet, so it shows "Seeded". Round
                // indexes are zero-based, so round 0 displays as "Round 1".
                String roundLabel = round >= 0 ? "Round " + (round + 1) : "Seeded";
                tournamentLabel = t.displayName() + "  " + roundLabel;
            }
            lines.add(kv("Tournament", tournamentLabel));
        });

        // A row of horizontal line characters that closes the sidebar.
        lines.add(Component.text("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", MUTED_COLOR)
                .decoration(TextDecoration.ITALIC, false));
        return lines;
    }

    /**
     * Italic is switched off explicitly so the line is not drawn in italics by default.
     */
    private Component kv(String label, String value) {
        return Component.text(label + ": ", LABEL_COLOR)
                .append(Component.text(value, VALUE_COLOR))
                .decoration(TextDecoration.ITALIC, false);
    }

    private String formatHearts(double v) {
        // Whole values print without a decimal point, so 10.0 shows as "10". Other values print
        // with one decimal place in the default locale, so 9.25 shows as "9.3".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private String prettyCase(String enumName) {
        if (enumName == null || enumName.isBlank()) return "—";
        // Turns "IN_LOBBY" into "in lobby", and the next line capitalises it to "In lobby".
        String lower = enumName.toLowerCase().replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
