/*
 * Builds and wires every plugin service when the plugin enables, and tears them down again at
 * disable. bootstrap constructs the services in dependency order and registers each one in a
 * ServiceContainer. For those implementing ComparatorService, that order is also the lifecycle
 * order: startAll runs in that order and stopAll in reverse. After wiring, bootstrap links game
 * state transitions to rewards, publishes the API through ComparatorProvider, starts the services,
 * and then attaches the database and starts the metrics, web dashboard and optional PlaceholderAPI
 * hooks. shutdown removes these outside hooks before stopping the services.
 */
package com.nortanix.comparator.platform;

import com.nortanix.comparator.analytics.AnalyticsService;
import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.api.ComparatorProvider;
import com.nortanix.comparator.audit.AuditService;
import com.nortanix.comparator.capsule.CapsuleService;
import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.elimination.EliminationService;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.gui.DashboardService;
import com.nortanix.comparator.hud.ScoreboardService;
import com.nortanix.comparator.integration.MetricsHook;
import com.nortanix.comparator.integration.PlaceholderHook;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.reward.RewardTrigger;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.tournament.TournamentService;
import com.nortanix.comparator.web.WebDashboardService;
import com.nortanix.comparator.worldevent.WorldEventService;
import com.nortanix.comparator.zone.ZoneService;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class ComparatorRuntime {
    private final JavaPlugin plugin;
    private final ServiceContainer services;
    private final ComparatorApi api;
    private final DashboardService dashboard;
    /**
     * Never null: it is a no-op when the PlaceholderAPI expansion was not registered, so shutdown
     * can run it without checking.
     */
    private final Runnable placeholderShutdown;
    private final WebDashboardService webDashboard;

    private ComparatorRuntime(
            JavaPlugin plugin,
            ServiceContainer services,
            ComparatorApi api,
            DashboardService dashboard,
            Runnable placeholderShutdown,
            WebDashboardService webDashboard
    ) {
        this.plugin = plugin;
        this.services = services;
        this.api = api;
        this.dashboard = dashboard;
        this.placeholderShutdown = placeholderShutdown;
        this.webDashboard = webDashboard;
    }

    public static ComparatorRuntime bootstrap(JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        ServiceContainer services = new ServiceContainer();
        // Registered first, so the scheduler starts first and stops last, because SchedulerService
        // is a ComparatorService; almost every later service takes it as a constructor argument.
        SchedulerService scheduler = services.register(SchedulerService.class, new FoliaSchedulerService(plugin));
        ComparatorConfig config = services.register(ComparatorConfig.class, new ComparatorConfig(plugin));
        ComparatorEventBus eventBus = services.register(ComparatorEventBus.class, new ComparatorEventBus(scheduler));
        DatabaseService database = services.register(DatabaseService.class, new DatabaseService(plugin, config, scheduler));
        // Each constructor here receives instances registered above it, so moving a line above one
        // of its dependencies will not compile, because the local variable would not exist yet.
        GameStateService gameStates = services.register(GameStateService.class, new GameStateService(scheduler, eventBus));
        EventService events = services.register(EventService.class, new EventService(config, gameStates));
        TeamService teams = services.register(TeamService.class, new TeamService());
        CompetitorService competitors = services.register(CompetitorService.class, new CompetitorService(plugin));
        StatisticsService statistics = services.register(StatisticsService.class, new StatisticsService(plugin, config, gameStates, scheduler));
        RewardService rewards = services.register(RewardService.class, new RewardService(plugin, scheduler, statistics));
        HeartEconomyService hearts = services.register(HeartEconomyService.class, new HeartEconomyService(plugin, config, scheduler));
        EliminationService eliminations = services.register(
                EliminationService.class,
                new EliminationService(plugin, gameStates, competitors, statistics, rewards, hearts, scheduler, eventBus)
        );
        CapsuleService capsules = services.register(CapsuleService.class, new CapsuleService(config, scheduler, teams));
        ZoneService zones = services.register(
                ZoneService.class,
                new ZoneService(plugin, config, gameStates, teams, statistics, rewards, scheduler, eventBus)
        );
        WorldEventService worldEvents = services.register(WorldEventService.class, new WorldEventService(plugin, config, scheduler, rewards));
        TournamentService tournaments = services.register(TournamentService.class, new TournamentService(gameStates, teams, eventBus, scheduler));
        // Scoreboard, audit and analytics services are not kept in locals; the container and its
        // lifecycle list are the only places they are held.
        services.register(ScoreboardService.class, new ScoreboardService(
                plugin,
                config,
                gameStates,
                events,
                teams,
                competitors,
                hearts,
                statistics,
                scheduler,
                tournaments
        ));
        services.register(AuditService.class, new AuditService(database));
        services.register(AnalyticsService.class, new AnalyticsService(
                config,
                database,
                scheduler,
                events,
                teams,
                zones,
                eliminations,
                statistics,
                competitors
        ));
        DashboardService dashboard = services.register(
                DashboardService.class,
                new DashboardService(
                        plugin,
                        events,
                        gameStates,
                        teams,
                        capsules,
                        eliminations,
                        statistics,
                        hearts,
                        zones,
                        worldEvents,
                        tournaments
                )
        );

        // Maps state changes to reward triggers: entering IN_GAME fires EVENT_START and POST_GAME
        // fires EVENT_END, each with a null second argument and a map such as {"state":
        // "IN_GAME"}. Any other state fires nothing. The listener is added before startAll, so
        // transitions made during start are also seen.
        gameStates.onTransition(transition -> {
            switch (transition.newState()) {
                case IN_GAME -> rewards.trigger(RewardTrigger.EVENT_START, null, Map.of("state", transition.newState().name()));
                case POST_GAME -> rewards.trigger(RewardTrigger.EVENT_END, null, Map.of("state", transition.newState().name()));
                default -> {
                }
            }
        });

        ComparatorApi api = new ComparatorApiImpl(services);
        // Published before the services start; shutdown unregisters this same instance.
        ComparatorProvider.register(api);
        services.startAll();
        // Runs only after startAll has returned, so every lifecycle service, including the
        // database if it is one, has already had start called.
        statistics.attachDatabase(database);
        new MetricsHook(plugin, config, api).start();
        WebDashboardService webDashboard = new WebDashboardService(plugin, config, api);
        webDashboard.start();
        Runnable placeholderShutdown = registerPlaceholders(plugin, config, api);
        return new ComparatorRuntime(plugin, services, api, dashboard, placeholderShutdown, webDashboard);
    }

    private static Runnable registerPlaceholders(JavaPlugin plugin, ComparatorConfig config, ComparatorApi api) {
        // Both checks must pass: the config flag, and PlaceholderAPI being loaded.
        // Short-circuiting means the plugin lookup only happens when the flag is on.
        if (!config.placeholderApiEnabled() || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return () -> {
            };
        }
        PlaceholderHook hook = new PlaceholderHook(plugin, api);
        hook.register();
        plugin.getLogger().info("Registered Comparator PlaceholderAPI expansion.");
        // Returned so shutdown can undo the registration without keeping the hook itself.
        return hook::unregister;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public ComparatorApi api() {
        return api;
    }

    public DashboardService dashboard() {
        return dashboard;
    }

    /**
     * Removes the outside entry points first (placeholders, web dashboard, provider) and only then
     * stops the services in reverse registration order.
     */
    public void shutdown() {
        placeholderShutdown.run();
        webDashboard.stop();
        ComparatorProvider.unregister(api);
        services.stopAll();
    }
}
