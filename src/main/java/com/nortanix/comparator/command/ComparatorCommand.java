/*
 * Turns the arguments of /comparator into calls on the services held by ComparatorApi, then
 * answers the sender with formatted text and writes an audit record for each change made through
 * an admin action. Helpers and services report bad input by throwing IllegalArgumentException or
 * IllegalStateException, and onCommand catches both and shows the message as one error line, so
 * each branch can stop at its first problem. The USAGES table drives the help output and the first
 * level of tab completion, while arguments and tournamentArguments build deeper completions from
 * live service data. Capsule dispatch is the one asynchronous path: it replies from a callback on
 * the returned future.
 */
package com.nortanix.comparator.command;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.audit.AuditService;
import com.nortanix.comparator.capsule.CapsuleAssignment;
import com.nortanix.comparator.capsule.CapsuleOptions;
import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.elimination.EliminationRecord;
import com.nortanix.comparator.event.EventStatus;
import com.nortanix.comparator.event.ManagedEvent;
import com.nortanix.comparator.gamestate.GameState;
import com.nortanix.comparator.gamestate.StateTransition;
import com.nortanix.comparator.gui.DashboardPage;
import com.nortanix.comparator.gui.DashboardQuery;
import com.nortanix.comparator.gui.DashboardService;
import com.nortanix.comparator.lifesteal.HeartAccount;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.player.CompetitorProfile;
import com.nortanix.comparator.reward.RewardTrigger;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticEntry;
import com.nortanix.comparator.team.ComparatorTeam;
import com.nortanix.comparator.tournament.Tournament;
import com.nortanix.comparator.tournament.TournamentFormat;
import com.nortanix.comparator.tournament.TournamentMatch;
import com.nortanix.comparator.util.Text;
import com.nortanix.comparator.worldevent.WorldEventDefinition;
import com.nortanix.comparator.zone.CuboidRegion;
import com.nortanix.comparator.zone.Zone;
import com.nortanix.comparator.zone.ZoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /comparator command. Every wrong input, including the IllegalArgumentException and
 * IllegalStateException thrown by the services, ends in a single error line for the sender.
 */
public final class ComparatorCommand implements CommandExecutor, TabCompleter {
    /**
     * Permission node checked by requireAdmin, Usage.allows and the tab completer; a sender
     * without it can still use the read-only rows.
     */
    private static final String ADMIN = "comparator.admin";

    /**
     * One row per help line; a subcommand may have an open row and an admin row, and the tab
     * completer offers a subcommand when any of its rows allows the sender.
     */
    private static final List<Usage> USAGES = List.of(
            new Usage("help", "help", false, false),
            new Usage("reload", "reload", true, false),
            new Usage("state", "state", false, false),
            new Usage("state", "state <state>", true, false),
            new Usage("event", "event list", false, false),
            new Usage("event", "event create <id> [name…] | start [<id>] | pause | resume | stop", true, false),
            new Usage("team", "team list", false, false),
            new Usage("team", "team create <id> [name…] | assign <player> <team> | remove <player>", true, false),
            new Usage("capsules", "capsules [<radius>]", true, false),
            new Usage("eliminate", "eliminate <player> [<reason>]", true, false),
            new Usage("revive", "revive <player>", true, false),
            new Usage("hearts", "hearts [<player>]", false, false),
            new Usage("hearts", "hearts set | give | take <player> <amount>", true, false),
            new Usage("hearts", "hearts bank | withdraw <amount> | transfer <player> <amount>", false, true),
            new Usage("stats", "stats [<player>]", false, false),
            new Usage("top", "top <statistic> [<limit>]", false, false),
            new Usage("reward", "reward <player>", true, false),
            new Usage("zone", "zone list", false, false),
            new Usage("zone", "zone create <id> <type> <radius>", true, true),
            new Usage("worldevent", "worldevent list", false, false),
            new Usage("worldevent", "worldevent <id>", true, false),
            new Usage("tournament", "tournament list | standings <id>", false, false),
            new Usage("tournament", "tournament create <id> <format> [name…] | add <id> <entrant> | seed <id> | report <id> <match> <winner>", true, false),
            new Usage("dashboard", "dashboard [<page>] [<search>]", false, true)
    );

    /**
     * Source of every service the subcommands call; each branch fetches its service through it at
     * call time instead of keeping it in a field.
     */
    private final ComparatorApi api;
    private final DashboardService dashboard;
    /**
     * The audit and config services are looked up once in the constructor, so both must already be
     * registered when the command is built.
     */
    private final AuditService audit;
    private final ComparatorConfig config;

    public ComparatorCommand(ComparatorApi api, DashboardService dashboard) {
        // Only api and dashboard are null-checked by name; the other two fields come from the
        // registry through api, so api must be set first.
        this.api = Objects.requireNonNull(api, "api");
        this.dashboard = Objects.requireNonNull(dashboard, "dashboard");
        this.audit = api.services().require(AuditService.class);
        this.config = api.services().require(ComparatorConfig.class);
    }

    /**
     * Returning true even after an error means Bukkit never prints the plugin.yml usage text; the
     * catch below sends its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            dispatch(sender, args);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // A thrown exception without a message still produces a reply, using the generic
            // fallback text.
            sender.sendMessage(Text.error(Objects.requireNonNullElse(exception.getMessage(), "Invalid command.")));
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] args) {
        // No arguments shows help. The subcommand is lower-cased with Locale.ROOT, so "STATE"
        // matches "state", but the unknown-subcommand message echoes args[0] as typed.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> help(sender);
            case "reload" -> {
                requireAdmin(sender);
                // The audit record is written only after reloadAll returns; if reloading throws,
                // nothing is logged and the sender sees the error.
                api.services().reloadAll();
                audit(sender, "reload", "", Map.of());
                sender.sendMessage(Text.success("Reloaded the configuration and reward plans."));
            }
            case "state" -> state(sender, args);
            case "event" -> event(sender, args);
            case "team" -> team(sender, args);
            case "capsules" -> capsules(sender, args);
            case "eliminate" -> {
                requireAdmin(sender);
                Player target = online(arg(args, 1, "eliminate <player> [<reason>]"));
                // Every argument after the player name becomes the reason, so "eliminate Steve
                // left the zone" stores "left the zone"; with no reason given, "admin" is used.
                String reason = args.length > 2 ? rest(args, 2) : "admin";
                // The second argument is null for an elimination made through this command; the
                // placement shown and audited comes from the returned record.
                EliminationRecord record = api.eliminations().eliminate(target, null, reason);
                audit(sender, "player.eliminate", target.getName(), Map.of("reason", reason, "placement", String.valueOf(record.placement())));
                sender.sendMessage(Text.success(target.getName() + " is eliminated in place #" + record.placement() + " (" + record.reason() + ")."));
            }
            case "revive" -> {
                requireAdmin(sender);
                Player target = online(arg(args, 1, "revive <player>"));
                api.eliminations().revive(target);
                audit(sender, "player.revive", target.getName(), Map.of());
                sender.sendMessage(Text.success("Revived " + target.getName() + "."));
            }
            case "hearts" -> hearts(sender, args);
            case "stats" -> {
                // With a name the stats of that online player are shown, otherwise the sender's
                // own, which makes the bare form usable only by players.
                Player target = args.length > 1 ? online(args[1]) : self(sender, "stats without a player");
                // One line per BuiltInStatistic constant in declaration order, each keyed by the
                // lower-cased constant name.
                List<Component> lines = Arrays.stream(BuiltInStatistic.values())
                        .map(statistic -> Text.kv(lower(statistic), String.valueOf(api.statistics().value(target.getUniqueId(), statistic))))
                        .toList();
                list(sender, "Statistics · " + target.getName(), lines);
            }
            case "top" -> {
                String syntax = "top <statistic> [<limit>]";
                BuiltInStatistic statistic = parse(BuiltInStatistic.class, arg(args, 1, syntax));
                // The limit defaults to 10; count rejects zero, negatives and non-numbers, so the
                // service is never asked for an empty or negative top list.
                int limit = args.length > 2 ? count(args, 2, syntax) : 10;
                List<StatisticEntry> entries = api.statistics().top(statistic, limit);
                List<Component> lines = new ArrayList<>();
                for (int i = 0; i < entries.size(); i++) {
                    // Ranks follow the order the service returns, numbered from 1: three entries
                    // become "#1", "#2" and "#3". Players without a profile are shown by UUID.
                    lines.add(Text.kv("#" + (i + 1) + " " + name(entries.get(i).playerId()), String.valueOf(entries.get(i).value())));
                }
                list(sender, "Top " + lower(statistic), lines);
            }
            case "reward" -> {
                requireAdmin(sender);
                Player target = online(arg(args, 1, "reward <player>"));
                // The context map carries the sender's name as "actor" for the manual trigger.
                api.rewards().trigger(RewardTrigger.MANUAL, target.getUniqueId(), Map.of("actor", sender.getName()));
                audit(sender, "reward.manual", target.getName(), Map.of());
                sender.sendMessage(Text.success("Triggered the manual rewards for " + target.getName() + "."));
            }
            case "zone" -> zone(sender, args);
            case "worldevent" -> worldEvent(sender, args);
            case "tournament" -> tournament(sender, args);
            case "dashboard" -> {
                // The dashboard opens as an inventory-style view for a player, so console senders
                // are rejected before the page is parsed.
                Player player = self(sender, "dashboard");
                DashboardPage page = args.length > 1 ? parse(DashboardPage.class, args[1]) : DashboardPage.OVERVIEW;
                // Everything from index 2 on is the search text, e.g. "dashboard overview red
                // team" searches for "red team"; the query also passes the "created" key, 0 and
                // the page size taken from DashboardQuery.firstPage().
                dashboard.open(player, page, new DashboardQuery(rest(args, 2), "created", 0, DashboardQuery.firstPage().pageSize()));
            }
            // Reached only for names not matched above; the tab completer offers only the names in
            // USAGES.
            default -> throw new IllegalArgumentException("Unknown subcommand '" + args[0] + "'. Try /comparator help.");
        }
    }

    /**
     * Each row is shown only when Usage.allows passes, so a console never sees player-only rows
     * and a non-admin sees no admin rows.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(Text.header("Comparator"));
        USAGES.stream().filter(usage -> usage.allows(sender)).forEach(usage -> sender.sendMessage(Text.muted("/comparator " + usage.syntax())));
    }

    private void state(CommandSender sender, String[] args) {
        // Without a target state anyone may read the current state and its three flags; only the
        // transition below needs admin rights.
        if (args.length < 2) {
            GameState state = api.gameStates().currentState();
            list(sender, "Game state", List.of(
                    Text.kv("State", state.name()),
                    Text.kv("PvP", String.valueOf(state.pvpEnabled())),
                    Text.kv("Statistics", String.valueOf(state.statisticsEnabled())),
                    Text.kv("Event systems", String.valueOf(state.eventSystemsEnabled()))
            ));
            return;
        }
        requireAdmin(sender);
        // Parsing is case-insensitive, so "running" and "RUNNING" both match a constant of that
        // name; an unknown name lists the allowed ones.
        GameState state = parse(GameState.class, args[1]);
        // The sender's name is passed as the actor of the transition; the reply and audit use the
        // previous and new states from the returned record.
        StateTransition transition = api.gameStates().transitionTo(state, sender.getName());
        audit(sender, "state.transition", state.name(), Map.of("previous", transition.previousState().name()));
        sender.sendMessage(Text.success("Game state: " + transition.previousState() + " -> " + transition.newState() + "."));
    }

    private void event(CommandSender sender, String[] args) {
        // The action is lower-cased, so "LIST" and "list" behave the same.
        String action = action(args, "event list | create | start | pause | resume | stop");
        if (action.equals("list")) {
            // Null when no event is active; event.id().equals(null) is then false for every row,
            // so no line gets the "(active)" suffix.
            String active = api.events().activeEvent().map(ManagedEvent::id).orElse(null);
            List<Component> lines = api.events().events().stream().map(event -> {
                Component line = Text.badge(event.status().name(), event.status() == EventStatus.RUNNING ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                        .append(Component.space())
                        .append(Text.kv(event.id(), event.displayName()));
                return event.id().equals(active) ? line.append(Text.muted(" (active)")) : line;
            }).toList();
            list(sender, "Events", lines);
            return;
        }
        // The admin check comes before the action switch, so a non-admin typing an unknown action
        // is told about the permission, not shown the usage.
        requireAdmin(sender);
        ManagedEvent event = switch (action) {
            // The display name is every argument after the id, and may be empty when only the id
            // is given.
            case "create" -> api.events().create(arg(args, 2, "event create <id> [name…]"), rest(args, 3));
            // Without an id, start restarts the active event, else the configured default one.
            case "start" -> api.events().start(args.length > 2 ? args[2] : api.events().activeEvent().map(ManagedEvent::id).orElse(config.defaultEventId()), sender.getName());
            case "pause" -> api.events().pause(sender.getName());
            case "resume" -> api.events().resume(sender.getName());
            case "stop" -> api.events().stop(sender.getName());
            default -> throw usage("event list | create <id> [name…] | start [<id>] | pause | resume | stop");
        };
        // Only create adds the name to the audit metadata; the other actions record just the event
        // id.
        audit(sender, "event." + action, event.id(), action.equals("create") ? Map.of("name", event.displayName()) : Map.of());
        sender.sendMessage(Text.success("Event " + event.id() + " (" + event.displayName() + ") status: " + event.status() + "."));
    }

    private void team(CommandSender sender, String[] args) {
        // Unlike event, each action below checks admin rights itself, so an unknown action shows
        // the usage to every sender.
        String action = action(args, "team list | create | assign | remove");
        switch (action) {
            // Members without a stored profile appear as UUID strings, and an empty team reads "no
            // members".
            case "list" -> list(sender, "Teams", api.teams().teams().stream()
                    .map(team -> Text.kv(team.displayName() + " (" + team.id() + ")", team.members().isEmpty()
                            ? "no members"
                            : String.join(", ", team.members().stream().map(this::name).toList())))
                    .toList());
            case "create" -> {
                requireAdmin(sender);
                ComparatorTeam team = api.teams().create(arg(args, 2, "team create <id> [name…]"), rest(args, 3));
                audit(sender, "team.create", team.id(), Map.of("name", team.displayName()));
                sender.sendMessage(Text.success("Team " + team.id() + " (" + team.displayName() + ") is ready."));
            }
            case "assign" -> {
                requireAdmin(sender);
                Player target = online(arg(args, 2, "team assign <player> <team>"));
                // The team id is normalized before the call, and the audit record and reply use
                // that normalized form rather than the raw argument.
                String teamId = ComparatorTeam.normalize(arg(args, 3, "team assign <player> <team>"));
                api.teams().assign(target.getUniqueId(), teamId);
                audit(sender, "team.assign", target.getName(), Map.of("team", teamId));
                sender.sendMessage(Text.success("Assigned " + target.getName() + " to team " + teamId + "."));
            }
            case "remove" -> {
                requireAdmin(sender);
                Player target = online(arg(args, 2, "team remove <player>"));
                api.teams().remove(target.getUniqueId());
                audit(sender, "team.remove", target.getName(), Map.of());
                sender.sendMessage(Text.success("Removed " + target.getName() + " from their team."));
            }
            default -> throw usage("team list | create <id> [name…] | assign <player> <team> | remove <player>");
        }
    }

    private void capsules(CommandSender sender, String[] args) {
        // Dispatch targets the sender's world, or for the console the first loaded world, and
        // includes every player in it.
        requireAdmin(sender);
        World world = world(sender);
        // List.copyOf takes a fixed snapshot, so players joining or leaving while the plan is
        // computed do not change the list handed to the service.
        List<Player> players = List.copyOf(world.getPlayers());
        if (players.isEmpty()) {
            throw new IllegalStateException("No players to dispatch in world " + world.getName() + ".");
        }
        CapsuleOptions defaults = api.capsules().defaultOptions();
        // A radius argument replaces only the radius, keeping every other default; "capsules 200"
        // plans within 200 blocks using the default spacing and filters.
        CapsuleOptions options = args.length > 1
                ? new CapsuleOptions(count(args, 1, "capsules [<radius>]"), defaults.candidateMultiplier(), defaults.minimumSpacing(),
                        defaults.maximumVerticalSpread(), defaults.avoidWater(), defaults.avoidLiquid())
                : defaults;
        // The audit record and the first reply go out before planning starts, so a dispatch that
        // later fails is still logged.
        audit(sender, "capsules.dispatch", world.getName(), Map.of("radius", String.valueOf(options.radius()), "players", String.valueOf(players.size())));
        sender.sendMessage(Text.message("Planning capsules for " + players.size() + " players within " + options.radius() + " blocks…"));
        // The plan completes later on a region thread, so its reply is sent from the callback.
        api.capsules().dispatch(world, players, options).thenAccept(plan -> {
            List<Component> lines = new ArrayList<>();
            for (CapsuleAssignment assignment : plan.assignments()) {
                Location location = assignment.location();
                // Coordinates are block coordinates, and the score is printed with one decimal in
                // Locale.ROOT, so 12.345 becomes "12.3".
                lines.add(Text.kv(name(assignment.playerId()), location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ()
                        + " (score " + String.format(Locale.ROOT, "%.1f", assignment.score()) + ")"));
            }
            list(sender, "Capsules", lines);
            sender.sendMessage(Text.muted("Sampled " + plan.sampledCandidates() + " candidates."));
        }).exceptionally(error -> {
            // Failures inside the future usually arrive wrapped in CompletionException; unwrapping
            // shows the real cause's message.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // A cause without a message is reported by its simple class name instead.
            sender.sendMessage(Text.error("Capsule dispatch failed: " + Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName())));
            // exceptionally must return a value of the future's type; null ends the chain after
            // the error reply.
            return null;
        });
    }

    private void hearts(CommandSender sender, String[] args) {
        // With no second argument the action is empty and falls to the default branch, which shows
        // the sender's own hearts; any unknown word there is treated as a player name.
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        HeartEconomyService hearts = api.hearts();
        switch (action) {
            case "set", "give", "take" -> {
                requireAdmin(sender);
                // The syntax string is built from the action so the usage error names the exact
                // form typed, e.g. "hearts give <player> <amount>".
                String syntax = "hearts " + action + " <player> <amount>";
                Player target = online(arg(args, 2, syntax));
                double amount = amount(args, 3, syntax);
                switch (action) {
                    case "set" -> hearts.setActive(target.getUniqueId(), amount);
                    case "give" -> hearts.give(target.getUniqueId(), amount);
                    // Reached only for "take", since the outer case admits just set, give and
                    // take.
                    default -> hearts.take(target.getUniqueId(), amount);
                }
                audit(sender, "hearts." + action, target.getName(), Map.of("amount", number(amount)));
                // The account is read again after the change, so the reply shows the resulting
                // active hearts rather than the requested amount.
                sender.sendMessage(Text.success(target.getName() + " now has " + number(hearts.account(target.getUniqueId()).activeHearts()) + " active hearts."));
            }
            case "bank", "withdraw" -> {
                // Banking and withdrawing act on the sender's own account, so only players may use
                // them.
                Player player = self(sender, "hearts " + action);
                double amount = amount(args, 2, "hearts " + action + " <amount>");
                HeartAccount account = hearts.account(player.getUniqueId());
                // The bank balance changes by exactly what moved; active hearts may also be clamped.
                double before = account.bankedHearts();
                if (action.equals("bank")) {
                    hearts.bank(player.getUniqueId(), amount);
                } else {
                    hearts.withdraw(player.getUniqueId(), amount);
                }
                // The absolute difference covers both directions: banking from 3 to 5 gives 2,
                // withdrawing from 5 to 2 gives 3.
                double moved = Math.abs(account.bankedHearts() - before);
                audit(sender, "hearts." + action, player.getName(), Map.of("amount", number(amount), "moved", number(moved)));
                sender.sendMessage(Text.success((action.equals("bank") ? "Banked " : "Withdrew ") + number(moved) + " hearts."));
            }
            case "transfer" -> {
                String syntax = "hearts transfer <player> <amount>";
                Player player = self(sender, "hearts transfer");
                Player target = online(arg(args, 2, syntax));
                double amount = amount(args, 3, syntax);
                // The transferable amount is asked for before the transfer runs; if transfer
                // returns false, the reply and audit report 0 moved.
                double transferable = hearts.transferable(player.getUniqueId(), target.getUniqueId(), amount);
                double moved = hearts.transfer(player.getUniqueId(), target.getUniqueId(), amount) ? transferable : 0.0;
                // The audit target is the receiver, with the giver, the requested amount and the
                // amount actually moved as metadata.
                audit(sender, "hearts.transfer", target.getName(), Map.of("from", player.getName(), "amount", number(amount), "moved", number(moved)));
                sender.sendMessage(Text.success("Transferred " + number(moved) + " hearts to " + target.getName() + "."));
            }
            default -> {
                // A second argument that is not an action is looked up as an online player's name.
                Player target = args.length > 1 ? online(args[1]) : self(sender, "hearts without a player");
                HeartAccount account = hearts.account(target.getUniqueId());
                list(sender, "Hearts · " + target.getName(), List.of(
                        Text.kv("Active", number(account.activeHearts())),
                        Text.kv("Banked", number(account.bankedHearts()))
                ));
            }
        }
    }

    private void zone(CommandSender sender, String[] args) {
        // Listing is open to all; create needs admin rights and a player sender, checked in that
        // order, so a console admin gets the players-only error.
        String action = action(args, "zone list | create <id> <type> <radius>");
        if (action.equals("list")) {
            list(sender, "Zones", api.zones().zones().stream()
                    .map(zone -> Text.badge(zone.type().name(), Text.ACCENT).append(Component.space())
                            .append(Text.kv(zone.id(), "owner " + zone.owner().orElse("none"))))
                    .toList());
            return;
        }
        if (!action.equals("create")) {
            throw usage("zone list | create <id> <type> <radius>");
        }
        requireAdmin(sender);
        Player player = self(sender, "zone create");
        String syntax = "zone create <id> <type> <radius>";
        String id = arg(args, 2, syntax);
        ZoneType type = parse(ZoneType.class, arg(args, 3, syntax));
        int radius = count(args, 4, syntax);
        // The region is a cuboid centred on the sender's current location, extending the given
        // radius, which count guarantees is at least 1.
        Zone zone = api.zones().create(id, type, CuboidRegion.around(player.getLocation(), radius));
        audit(sender, "zone.create", zone.id(), Map.of("type", type.name(), "radius", String.valueOf(radius), "world", player.getWorld().getName()));
        sender.sendMessage(Text.success("Zone " + zone.id() + " (" + zone.type() + ") is ready."));
    }

    private void worldEvent(CommandSender sender, String[] args) {
        // Any first argument other than "list" is taken as a world event id, lower-cased by
        // action.
        String id = action(args, "worldevent list | <id>");
        if (id.equals("list")) {
            list(sender, "World events", api.worldEvents().events().stream()
                    .map(event -> Text.kv(event.id(), event.displayName()).append(Text.muted(" — " + event.description())))
                    .toList());
            return;
        }
        requireAdmin(sender);
        World world = world(sender);
        // A player triggers the event at their own location; the console uses the spawn location
        // of the world chosen by world().
        Location origin = sender instanceof Player player ? player.getLocation() : world.getSpawnLocation();
        api.worldEvents().trigger(id, world, origin);
        audit(sender, "worldevent.trigger", id, Map.of("world", world.getName(),
                "location", origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ()));
        sender.sendMessage(Text.success("Triggered world event " + id + " in " + world.getName() + "."));
    }

    private void tournament(CommandSender sender, String[] args) {
        // list and standings need no admin rights; every other action checks them in its own case.
        String action = action(args, "tournament list | create | add | seed | report | standings");
        switch (action) {
            case "list" -> list(sender, "Tournaments", api.tournaments().tournaments().stream()
                    .map(tournament -> Text.badge(tournament.state().name(), Text.ACCENT).append(Component.space())
                            .append(Text.kv(tournament.id(), tournament.displayName() + " · " + lower(tournament.format())
                                    + " · " + tournament.entrants().size() + " entrants")))
                    .toList());
            case "standings" -> {
                sender.sendMessage(Text.header("Standings"));
                // Lines shaped "Label: value" become key/value lines, anything else stays muted.
                for (String line : api.tournaments().standings(arg(args, 2, "tournament standings <id>")).split("\n")) {
                    // colon > 0 keeps a line that starts with ": " muted. "Alpha: 3 wins" splits
                    // into key "Alpha" and value "3 wins".
                    int colon = line.indexOf(": ");
                    sender.sendMessage(colon > 0 ? Text.kv(line.substring(0, colon), line.substring(colon + 2)) : Text.muted(line));
                }
            }
            case "create" -> {
                requireAdmin(sender);
                String syntax = "tournament create <id> <format> [name…]";
                String id = arg(args, 2, syntax);
                TournamentFormat format = parse(TournamentFormat.class, arg(args, 3, syntax));
                // The display name is every argument after the format and may be empty.
                Tournament tournament = api.tournaments().create(id, rest(args, 4), format);
                audit(sender, "tournament.create", tournament.id(), Map.of("format", tournament.format().name(), "name", tournament.displayName()));
                sender.sendMessage(Text.success("Tournament " + tournament.id() + " (" + tournament.displayName() + ", " + lower(tournament.format()) + ") is ready."));
            }
            case "add" -> {
                requireAdmin(sender);
                String id = arg(args, 2, "tournament add <id> <entrant>");
                String entrant = arg(args, 3, "tournament add <id> <entrant>");
                api.tournaments().addEntrant(id, entrant);
                audit(sender, "tournament.add", id, Map.of("entrant", entrant));
                sender.sendMessage(Text.success("Added " + entrant + " to tournament " + id + "."));
            }
            case "seed" -> {
                requireAdmin(sender);
                Tournament tournament = api.tournaments().seed(arg(args, 2, "tournament seed <id>"));
                audit(sender, "tournament.seed", tournament.id(), Map.of("entrants", String.valueOf(tournament.entrants().size())));
                // The reply counts the bracket of the returned tournament, so it shows the matches
                // created by seeding.
                sender.sendMessage(Text.success("Seeded " + tournament.id() + ": " + tournament.bracket().size() + " matches."));
            }
            case "report" -> {
                requireAdmin(sender);
                String syntax = "tournament report <id> <match> <winner>";
                String id = arg(args, 2, syntax);
                String match = arg(args, 3, syntax);
                String winner = arg(args, 4, syntax);
                api.tournaments().reportResult(id, match, winner);
                audit(sender, "tournament.report", id, Map.of("match", match, "winner", winner));
                sender.sendMessage(Text.success("Recorded " + winner + " as the winner of " + match + "."));
            }
            default -> throw usage("tournament list | create <id> <format> [name…] | add <id> <entrant> | seed <id> | report <id> <match> <winner> | standings <id>");
        }
    }

    /**
     * At the first position every subcommand the sender may use is offered once; later positions
     * are filled only when at least one row for that subcommand allows the sender.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The last argument is the one being typed; every candidate is matched against it
        // case-insensitively, so "he" offers "help" and "hearts".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = args.length == 1
                ? USAGES.stream().filter(usage -> usage.allows(sender)).map(Usage::name).distinct().toList()
                : USAGES.stream().anyMatch(usage -> usage.name().equals(sub) && usage.allows(sender)) ? arguments(sender, sub, args) : List.of();
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /**
     * Completions for the argument after args[0]; deeper arguments of admin actions are offered
     * only when the action itself is.
     */
    private List<String> arguments(CommandSender sender, String sub, String[] args) {
        // position is args.length, so 2 means the second argument is being typed and action holds
        // that partial text.
        boolean admin = sender.hasPermission(ADMIN);
        boolean player = sender instanceof Player;
        int position = args.length;
        String action = args[1].toLowerCase(Locale.ROOT);
        // Non-admins get nothing past the first argument, except for these subcommands, whose
        // branches apply their own finer rules.
        if (position > 2 && !admin && !List.of("hearts", "stats", "top", "tournament", "dashboard").contains(sub)) {
            return List.of();
        }
        return switch (sub) {
            case "state" -> position == 2 && admin ? names(GameState.class) : List.of();
            case "event" -> position == 2 ? actions(admin, List.of("list"), "create", "start", "pause", "resume", "stop")
                    : position == 3 && action.equals("start") ? api.events().events().stream().map(ManagedEvent::id).toList() : List.of();
            case "team" -> position == 2 ? actions(admin, List.of("list"), "create", "assign", "remove")
                    : position == 3 && (action.equals("assign") || action.equals("remove")) ? players()
                    : position == 4 && action.equals("assign") ? api.teams().teams().stream().map(ComparatorTeam::id).toList() : List.of();
            case "eliminate", "revive", "reward", "stats" -> position == 2 ? players() : List.of();
            // The second argument of hearts is either a player to view or an action, so both are
            // offered; bank, withdraw and transfer only to players.
            case "hearts" -> position == 2
                    ? Stream.of(players(), actions(admin, List.of(), "set", "give", "take"), player ? List.of("bank", "withdraw", "transfer") : List.<String>of())
                            .flatMap(List::stream).toList()
                    : position == 3 && (action.equals("transfer") || admin && List.of("set", "give", "take").contains(action)) ? players() : List.of();
            case "top" -> position == 2 ? names(BuiltInStatistic.class) : List.of();
            // create is offered only to admin players, matching the playerOnly admin row in
            // USAGES; the zone type completes at the fourth position.
            case "zone" -> position == 2 ? actions(admin && player, List.of("list"), "create")
                    : position == 4 && action.equals("create") ? names(ZoneType.class) : List.of();
            case "worldevent" -> position == 2
                    ? Stream.concat(Stream.of("list"), admin ? api.worldEvents().events().stream().map(WorldEventDefinition::id) : Stream.empty()).toList()
                    : List.of();
            case "tournament" -> tournamentArguments(admin, action, args);
            case "dashboard" -> position == 2 ? names(DashboardPage.class) : List.of();
            default -> List.of();
        };
    }

    private List<String> tournamentArguments(boolean admin, String action, String[] args) {
        // Non-admins are offered only list and standings; admins get the full action set.
        if (args.length == 2) {
            return actions(admin, List.of("list", "standings"), "create", "add", "seed", "report");
        }
        if (!admin && !action.equals("standings")) {
            return List.of();
        }
        // Every action that names an existing tournament third gets the tournament ids; list and
        // create do not.
        if (args.length == 3 && !List.of("list", "create").contains(action)) {
            return api.tournaments().tournaments().stream().map(Tournament::id).toList();
        }
        if (args.length == 4 && action.equals("create")) {
            return names(TournamentFormat.class);
        }
        // Past this point only report has completions, for its match and winner arguments at
        // positions 4 and 5.
        if (!action.equals("report") || args.length > 5) {
            return List.of();
        }
        // Match ids for the unresolved matches, then the two entrants of the chosen match.
        List<TournamentMatch> open = api.tournaments().tournament(args[2]).map(Tournament::bracket).orElse(List.of()).stream()
                .filter(match -> match.entrantA() != null && match.entrantB() != null && match.winner().isEmpty())
                .toList();
        // args[2] is the tournament id as typed. At position 4 the open matches' ids are offered;
        // at position 5 the two entrants of the match named in args[3].
        return args.length == 4
                ? open.stream().map(TournamentMatch::id).toList()
                : open.stream().filter(match -> match.id().equals(args[3])).flatMap(match -> Stream.of(match.entrantA(), match.entrantB())).toList();
    }

    private void audit(CommandSender sender, String action, String target, Map<String, String> metadata) {
        // The sender's name is recorded as the actor, so console actions are logged under the
        // console's name.
        audit.record(sender.getName(), action, target, metadata);
    }

    /** Sends a header and the lines, or a muted placeholder when there are none. */
    private static void list(CommandSender sender, String title, List<Component> lines) {
        // The header is always sent, even when the lines are empty.
        sender.sendMessage(Text.header(title));
        if (lines.isEmpty()) {
            sender.sendMessage(Text.muted("Nothing to show."));
        }
        lines.forEach(sender::sendMessage);
    }

    private String name(UUID playerId) {
        // Falls back to the UUID text when no competitor profile exists, so lists never show an
        // empty name.
        return api.competitors().profile(playerId).map(CompetitorProfile::lastKnownName).orElse(playerId.toString());
    }

    private static void requireAdmin(CommandSender sender) {
        if (!sender.hasPermission(ADMIN)) {
            // Thrown as IllegalStateException so onCommand turns it into the error line.
            throw new IllegalStateException("You need the " + ADMIN + " permission for that.");
        }
    }

    private static Player self(CommandSender sender, String what) {
        if (sender instanceof Player player) {
            return player;
        }
        // The what text completes the message, e.g. "Only players can use /comparator dashboard."
        throw new IllegalStateException("Only players can use /comparator " + what + ".");
    }

    private static Player online(String name) {
        // A null result means no online player matched the name, reported as an input error.
        Player player = Bukkit.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown or offline player: " + name + ".");
        }
        return player;
    }

    private static World world(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        // Consoles use the first world in Bukkit's list; with none loaded the command cannot act.
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            throw new IllegalStateException("No world is loaded.");
        }
        return worlds.get(0);
    }

    private static IllegalArgumentException usage(String syntax) {
        // Returned rather than thrown so callers can write "throw usage(...)" inside switch
        // expressions.
        return new IllegalArgumentException("Usage: /comparator " + syntax);
    }

    private static String arg(String[] args, int index, String syntax) {
        // A blank argument counts as missing, so empty arguments yield the usage line instead of
        // an empty id.
        if (args.length <= index || args[index].isBlank()) {
            throw usage(syntax);
        }
        return args[index];
    }

    private static String action(String[] args, String syntax) {
        return arg(args, 1, syntax).toLowerCase(Locale.ROOT);
    }

    /** The arguments from index on, joined by spaces; empty when there are none. */
    private static String rest(String[] args, int index) {
        // trim removes edges left by blank arguments. For [team, create, red, Red, Team] and index
        // 3 the result is "Red Team".
        return index >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, index, args.length)).trim();
    }

    private static int count(String[] args, int index, String syntax) {
        String value = arg(args, index, syntax);
        try {
            // "25" returns 25; "0", "-3", "abc" and a value beyond int range such as "99999999999"
            // all end in the same error.
            int parsed = Integer.parseInt(value);
            if (parsed > 0) {
                return parsed;
            }
        } catch (NumberFormatException ignored) {
            // Reported below together with non-positive values.
        }
        throw new IllegalArgumentException("Expected a positive whole number but got '" + value + "'.");
    }

    private static double amount(String[] args, int index, String syntax) {
        String value = arg(args, index, syntax);
        try {
            // "NaN" fails parsed > 0 and "1e400" parses to Infinity and fails isFinite, so both
            // are rejected like "abc".
            double parsed = Double.parseDouble(value);
            // A negative amount would reverse bank and withdraw, so only positive finite ones pass.
            if (parsed > 0 && Double.isFinite(parsed)) {
                return parsed;
            }
        } catch (NumberFormatException ignored) {
            // Reported below together with non-positive values.
        }
        throw new IllegalArgumentException("Expected a positive number of hearts but got '" + value + "'.");
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String value) {
        // Matching ignores case and uses the constant name; a miss lists the allowed names in
        // lower case.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " '" + value + "'. Allowed: " + String.join(", ", names(type)) + ".");
    }

    private static List<String> names(Class<? extends Enum<?>> type) {
        // Declaration order is kept, so completions and error messages list constants in the same
        // order as the enum.
        return Arrays.stream(type.getEnumConstants()).map(ComparatorCommand::lower).toList();
    }

    private static String lower(Enum<?> constant) {
        return constant.name().toLowerCase(Locale.ROOT);
    }

    /** Whole numbers without a fraction, others with two decimals. */
    private static String number(double value) {
        // 3.0 prints "3" and 2.5 prints "2.50"; the check is exact, so 2.0000001 also gets two
        // decimals.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static List<String> players() {
        // Names of every online player, used as completion candidates wherever a player argument
        // is expected.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    private static List<String> actions(boolean admin, List<String> open, String... adminOnly) {
        // Admins get the open actions followed by the admin ones; others get only the open list,
        // e.g. ["list"] for event.
        return admin ? Stream.concat(open.stream(), Arrays.stream(adminOnly)).toList() : open;
    }

    /**
     * name is the subcommand shared by a subcommand's rows; admin and playerOnly are the two
     * conditions allows checks.
     */
    private record Usage(String name, String syntax, boolean admin, boolean playerOnly) {
        boolean allows(CommandSender sender) {
            // Both flags must be satisfied: a row marked admin and playerOnly needs a Player
            // sender holding the permission.
            return (!admin || sender.hasPermission(ADMIN)) && (!playerOnly || sender instanceof Player);
        }
    }
}
