/*
 * Public entry point for other plugins into the subsystems. It hands out the service container,
 * the scheduler and each game service through plain accessors, so callers never build or look up
 * the services themselves.
 */
package com.nortanix.comparator.api;

import com.nortanix.comparator.capsule.CapsuleService;
import com.nortanix.comparator.elimination.EliminationService;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.platform.ServiceContainer;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.tournament.TournamentService;
import com.nortanix.comparator.worldevent.WorldEventService;
import com.nortanix.comparator.zone.ZoneService;

/**
 * Other plugins reach the current implementation through ComparatorProvider, which holds whichever
 * instance was last registered.
 */
public interface ComparatorApi {
    ServiceContainer services();

    /**
     * The same scheduler the services use to run work on the global, location or entity thread.
     */
    SchedulerService scheduler();

    GameStateService gameStates();

    EventService events();

    TeamService teams();

    CompetitorService competitors();

    CapsuleService capsules();

    EliminationService eliminations();

    StatisticsService statistics();

    RewardService rewards();

    HeartEconomyService hearts();

    ZoneService zones();

    WorldEventService worldEvents();

    TournamentService tournaments();

    DatabaseService database();
}
