/*
 * Gives API callers access to the plugin's services by looking each one up in the shared
 * ServiceContainer on every call, with no caching. Each accessor delegates to require, so a
 * service that was never registered fails with an IllegalStateException only when its accessor is
 * called. services() returns the container itself, which lets callers reach any registered entry,
 * including ones without an accessor here. ComparatorRuntime.bootstrap creates the single instance
 * after every service has been registered.
 */
package com.nortanix.comparator.platform;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.capsule.CapsuleService;
import com.nortanix.comparator.elimination.EliminationService;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.tournament.TournamentService;
import com.nortanix.comparator.worldevent.WorldEventService;
import com.nortanix.comparator.zone.ZoneService;

final class ComparatorApiImpl implements ComparatorApi {
    /**
     * Shared with ComparatorRuntime, so lookups always see the same registrations that the runtime
     * starts and stops.
     */
    private final ServiceContainer services;

    ComparatorApiImpl(ServiceContainer services) {
        this.services = services;
    }

    @Override
    public ServiceContainer services() {
        return services;
    }

    @Override
    public SchedulerService scheduler() {
        // Lookup uses the exact class key passed to register; bootstrap registers the Folia
        // implementation under the SchedulerService interface, so this key matches.
        return services.require(SchedulerService.class);
    }

    @Override
    public GameStateService gameStates() {
        return services.require(GameStateService.class);
    }

    @Override
    public EventService events() {
        return services.require(EventService.class);
    }

    @Override
    public TeamService teams() {
        return services.require(TeamService.class);
    }

    @Override
    public CompetitorService competitors() {
        return services.require(CompetitorService.class);
    }

    @Override
    public CapsuleService capsules() {
        return services.require(CapsuleService.class);
    }

    @Override
    public EliminationService eliminations() {
        return services.require(EliminationService.class);
    }

    @Override
    public StatisticsService statistics() {
        return services.require(StatisticsService.class);
    }

    @Override
    public RewardService rewards() {
        return services.require(RewardService.class);
    }

    @Override
    public HeartEconomyService hearts() {
        return services.require(HeartEconomyService.class);
    }

    @Override
    public ZoneService zones() {
        return services.require(ZoneService.class);
    }

    @Override
    public WorldEventService worldEvents() {
        return services.require(WorldEventService.class);
    }

    @Override
    public TournamentService tournaments() {
        return services.require(TournamentService.class);
    }

    @Override
    public DatabaseService database() {
        return services.require(DatabaseService.class);
    }
}
