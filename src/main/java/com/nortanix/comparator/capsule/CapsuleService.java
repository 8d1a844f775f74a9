/*
 * Spreads a set of players over scored surface spots around the world spawn. plan groups players
 * by team, or alone if they have none. It samples columns on a golden-angle spiral and scores each
 * on the thread of its region. It then greedily gives each group the best candidate that keeps the
 * minimum spacing. dispatch runs plan and then teleports each assigned player who is still online.
 * The latest finished plan is kept in lastPlan.
 */
package com.nortanix.comparator.capsule;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.team.TeamService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class CapsuleService implements ComparatorService {
    /**
     * Ground or feet blocks of these types cost 800 points.
     */
    private static final Set<Material> HAZARDS = Set.of(
            Material.CACTUS,
            Material.MAGMA_BLOCK,
            Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE,
            Material.FIRE,
            Material.SOUL_FIRE,
            Material.POWDER_SNOW
    );

    private final ComparatorConfig config;
    private final SchedulerService scheduler;
    private final TeamService teams;
    /**
     * Starts as an empty plan at the epoch, so lastPlan is never null. It is volatile because
     * plans finish on sampling threads, not the caller's thread.
     */
    private volatile CapsulePlan lastPlan = new CapsulePlan(Instant.EPOCH, List.of(), 0);

    public CapsuleService(ComparatorConfig config, SchedulerService scheduler, TeamService teams) {
        this.config = config;
        this.scheduler = scheduler;
        this.teams = teams;
    }

    @Override
    public String name() {
        return "capsules";
    }

    public CapsuleOptions defaultOptions() {
        return new CapsuleOptions(
                config.defaultCapsuleRadius(),
                config.capsuleCandidateMultiplier(),
                config.capsuleMinimumSpacing(),
                config.maximumVerticalSpread(),
                config.avoidWaterCapsules(),
                config.avoidLiquidCapsules()
        );
    }

    public CapsulePlan lastPlan() {
        return lastPlan;
    }

    public CompletableFuture<CapsulePlan> plan(World world, Collection<Player> players, CapsuleOptions options) {
        List<SpawnGroup> groups = groups(players);
        // The sample count is groups × multiplier (multiplier floored at 1), but at least groups +
        // 8. For example, 3 groups with multiplier 4 gives max(12, 11) = 12, and 2 groups with
        // multiplier 2 gives max(4, 10) = 10. With no players, 8 columns are still sampled.
        int sampleCount = Math.max(groups.size() * Math.max(1, options.candidateMultiplier()), groups.size() + 8);
        List<int[]> coordinates = spiralCoordinates(world.getSpawnLocation(), options.radius(), sampleCount);
        List<CompletableFuture<SpawnCandidate>> futures = coordinates.stream()
                .map(coordinate -> sample(world, coordinate[0], coordinate[1], options))
                .toList();
        // If any sample fails, allOf fails and lastPlan is left unchanged. The descending sort
        // makes assign try the best spots first.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            List<SpawnCandidate> candidates = futures.stream()
                    .map(CompletableFuture::join)
                    .sorted(Comparator.comparingDouble(SpawnCandidate::score).reversed())
                    .toList();
            CapsulePlan plan = assign(groups, candidates, options.minimumSpacing());
            lastPlan = plan;
            return plan;
        });
    }

    public CompletableFuture<CapsulePlan> dispatch(World world, Collection<Player> players, CapsuleOptions options) {
        // The returned future completes once teleports are scheduled, not when they finish.
        return plan(world, players, options).thenApply(plan -> {
            // Once every sample has finished, the global task hands each teleport to the thread
            // that owns the player; players who went offline meanwhile are skipped.
            scheduler.runGlobal(() -> {
                for (CapsuleAssignment assignment : plan.assignments()) {
                    Player player = Bukkit.getPlayer(assignment.playerId());
                    if (player != null && player.isOnline()) {
                        scheduler.runAtEntity(player, () -> player.teleportAsync(assignment.location()));
                    }
                }
            });
            return plan;
        });
    }

    private CompletableFuture<SpawnCandidate> sample(World world, int x, int z, CapsuleOptions options) {
        CompletableFuture<SpawnCandidate> future = new CompletableFuture<>();
        // The column centre at spawn height chooses the thread that reads the blocks and serves as
        // the distance reference.
        Location regionAnchor = new Location(world, x + 0.5D, world.getSpawnLocation().getY(), z + 0.5D);
        scheduler.runAtLocation(regionAnchor, () -> {
            try {
                // The ground is the highest block in the column, and the feet and head are the two
                // blocks above it.
                int y = world.getHighestBlockYAt(x, z) + 1;
                Block ground = world.getBlockAt(x, y - 1, z);
                Block feet = world.getBlockAt(x, y, z);
                Block head = world.getBlockAt(x, y + 1, z);
                Set<String> flags = new HashSet<>();
                // The score starts at 100 and loses penalties. Water ground at full radius with
                // both avoid flags set scores 100 + 30 − 250 (not solid) − 1000 (liquid) − 1000
                // (water) = −2120.
                double score = 100.0D;
                if (!ground.getType().isSolid()) {
                    flags.add("unstable-ground");
                    score -= 250.0D;
                }
                if (!feet.isPassable() || !head.isPassable()) {
                    flags.add("blocked");
                    score -= 200.0D;
                }
                if (ground.isLiquid() || feet.isLiquid()) {
                    flags.add("liquid");
                    score -= options.avoidLiquid() ? 1000.0D : 80.0D;
                }
                if (ground.getType() == Material.WATER || feet.getType() == Material.WATER) {
                    flags.add("water");
                    score -= options.avoidWater() ? 1000.0D : 60.0D;
                }
                if (HAZARDS.contains(ground.getType()) || HAZARDS.contains(feet.getType())) {
                    flags.add("hazard");
                    score -= 800.0D;
                }
                int verticalDelta = Math.abs(y - world.getSpawnLocation().getBlockY());
                // Only the excess over the limit costs, at 4 points per block. A limit of 10 with
                // a 25-block difference costs (25 − 10) × 4 = 60.
                if (verticalDelta > options.maximumVerticalSpread()) {
                    flags.add("vertical-spread");
                    score -= (verticalDelta - options.maximumVerticalSpread()) * 4.0D;
                }
                // The bonus grows linearly up to 30. With radius 100, a column 50 blocks out gains
                // 15. A radius below 1 is treated as 1.
                double distanceRatio = regionAnchor.distance(world.getSpawnLocation()) / Math.max(1.0D, options.radius());
                score += Math.min(30.0D, distanceRatio * 30.0D);
                future.complete(new SpawnCandidate(new Location(world, x + 0.5D, y, z + 0.5D), score, flags));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Groups are served in order, each taking the first sorted candidate at least minimumSpacing
     * from every spot already picked. If none qualifies, the fallback is the candidate at index
     * selected.size(), clamped to the last one. candidates cannot be empty here, because at least
     * groups + 8 are sampled. With spacing 0 every check passes, so each group gets the top
     * candidate.
     */
    private CapsulePlan assign(List<SpawnGroup> groups, List<SpawnCandidate> candidates, int minimumSpacing) {
        List<SpawnCandidate> selected = new ArrayList<>();
        List<CapsuleAssignment> assignments = new ArrayList<>();
        double minDistanceSquared = minimumSpacing * (double) minimumSpacing;
        for (SpawnGroup group : groups) {
            SpawnCandidate candidate = candidates.stream()
                    .filter(next -> selected.stream().allMatch(existing -> existing.location().distanceSquared(next.location()) >= minDistanceSquared))
                    .findFirst()
                    .orElseGet(() -> candidates.get(Math.min(selected.size(), candidates.size() - 1)));
            selected.add(candidate);
            assignments.addAll(assignGroup(group, candidate));
        }
        // The count covers every sampled candidate, including heavily penalised ones.
        return new CapsulePlan(Instant.now(), assignments, candidates.size());
    }

    private List<CapsuleAssignment> assignGroup(SpawnGroup group, SpawnCandidate candidate) {
        List<CapsuleAssignment> assignments = new ArrayList<>();
        int index = 0;
        for (UUID member : group.members()) {
            // Members are spread evenly on a 2.5-block circle around the spot, keeping its Y. Four
            // members get offsets (2.5, 0), (0, 2.5), (−2.5, 0) and (0, −2.5). A lone member
            // stands on the spot itself.
            double angle = (Math.PI * 2.0D / Math.max(1, group.members().size())) * index++;
            double offset = group.members().size() == 1 ? 0.0D : 2.5D;
            Location location = candidate.location().clone().add(Math.cos(angle) * offset, 0.0D, Math.sin(angle) * offset);
            assignments.add(new CapsuleAssignment(member, location, candidate.score()));
        }
        return assignments;
    }

    private List<SpawnGroup> groups(Collection<Player> players) {
        // Insertion order follows the first player seen from each group, and that is the order in
        // which assign hands out candidates. The "team:" and "solo:" prefixes keep a team id from
        // colliding with a player id.
        Map<String, List<UUID>> grouped = new LinkedHashMap<>();
        for (Player player : players) {
            String key = teams.teamOf(player.getUniqueId())
                    .map(team -> "team:" + team.id())
                    .orElse("solo:" + player.getUniqueId());
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(player.getUniqueId());
        }
        return grouped.entrySet().stream().map(entry -> new SpawnGroup(entry.getKey(), entry.getValue())).toList();
    }

    private List<int[]> spiralCoordinates(Location center, int radius, int count) {
        List<int[]> coordinates = new ArrayList<>();
        // The angle is π(3 − √5), about 2.39996 radians. The square-root distance spreads points
        // evenly over the disc's area. With count 10, point 0 sits at √0.1 ≈ 0.32 of the radius
        // and point 9 at the full radius.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < count; i++) {
            double progress = (i + 1.0D) / Math.max(1.0D, count);
            double distance = Math.sqrt(progress) * radius;
            double angle = i * goldenAngle;
            // Rounding to block coordinates can put two points on the same column when the radius
            // is small.
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            coordinates.add(new int[]{x, z});
        }
        return coordinates;
    }

    private record SpawnGroup(String id, List<UUID> members) {
    }
}
