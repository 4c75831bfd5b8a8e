package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.content.Landmarks;
import fr.jallanor.slrdungeons.jeju.JejuIslandData;
import fr.jallanor.slrdungeons.trial.StatueTrialData;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Where to put something the mod builds in the world without overlapping SoloCraft's
 * dungeon instances or the mod's own structures.
 *
 * <p>{@link #pick} returns the first free candidate, or the first candidate with a
 * warning when none is free.
 */
public final class SiteClaims {

    /** The spacing kept between a proposed build and anything already claimed. */
    private static final double MARGIN = 96.0;

    private SiteClaims() {}

    /** Whether a proposed bounding box, padded by the margin, overlaps a claimed volume. */
    public static boolean isFree(ServerLevel level, AABB box) {
        return isFree(box, occupied(level));
    }

    private static boolean isFree(AABB box, List<AABB> occupied) {
        // Only the proposed box is padded. Because a claimed box expands by 96 along every axis, a
        // clearance below 96 on all three axes counts as overlap.
        AABB padded = box.inflate(MARGIN);
        for (AABB taken : occupied) {
            if (padded.intersects(taken)) return false;
        }
        return true;
    }

    /**
     * The first candidate whose {@code radiusX x height x radiusZ} box around it is free.
     * When none is free the first candidate is returned with a warning, or
     * {@link BlockPos#ZERO} when there are no candidates.
     */
    public static BlockPos pick(ServerLevel level, List<BlockPos> candidates,
                                double radiusX, double height, double radiusZ) {
        List<AABB> occupied = occupied(level);
        for (BlockPos candidate : candidates) {
            // new AABB(candidate) is the one-block cube, so a radiusX of 20 gives a box 41 blocks
            // wide.
            AABB box = new AABB(candidate).inflate(radiusX, height, radiusZ);
            if (isFree(box, occupied)) return candidate;
        }
        SlrLog.warn("no free site among {} candidates; building on a used one", candidates.size());
        // Callers always get a position. With no candidates that position is BlockPos.ZERO, and it
        // is not checked.
        return candidates.isEmpty() ? BlockPos.ZERO : candidates.get(0);
    }

    /**
     * Every claimed volume in this dimension: dungeon instances, the Jeju island, the
     * statue trial and the mod's landmarks.
     */
    private static List<AABB> occupied(ServerLevel level) {
        List<AABB> taken = new ArrayList<>();

        // Dungeon instances in this dimension, one box per recorded volume.
        try {
            for (DungeonInstanceSavedData.Instance instance : DungeonInstanceSavedData.get(level).listInstances()) {
                // Instances in other dimensions cannot collide with a build here.
                if (instance.dimension() != level.dimension()) continue;
                for (DungeonInstanceSavedData.Bounds bounds : instance.occupiedVolumes()) {
                    taken.add(AABB.encapsulatingFullBlocks(bounds.min(), bounds.max()));
                }
            }
        } catch (RuntimeException | LinkageError problem) {
            SlrLog.warn("could not read dungeon volumes while choosing a site: {}", problem.toString());
        }

        // Jeju island: a 190/160/190 box around its centre.
        JejuIslandData island = JejuIslandData.get(level);
        // A null centre means the island has not been placed, so it claims nothing.
        if (island.centre() != null) {
            taken.add(new AABB(island.centre()).inflate(190.0, 160.0, 190.0));
        }

        // Statue trial: a 46/38/46 box around its centre.
        StatueTrialData trial = StatueTrialData.get(level);
        if (trial.centre() != null) {
            taken.add(new AABB(trial.centre()).inflate(46.0, 38.0, 46.0));
        }

        // The mod's landmarks, sized by their kind plus eight blocks horizontally.
        for (Map.Entry<String, BlockPos> landmark : LandmarkHandler.Data.get(level).all().entrySet()) {
            Landmarks.Kind kind = Landmarks.Kind.byId(landmark.getKey());
            // Landmark ids that no Kind knows are skipped, not sized by guesswork.
            if (kind == null) continue;
            taken.add(new AABB(landmark.getValue())
                    .inflate(kind.halfX() + 8, kind.heightPad(), kind.halfZ() + 8));
        }
        return taken;
    }
}
