package fr.jallanor.slrdungeons.jeju;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;

/**
 * Lays out the volcanic dome chunk by chunk, with an explicit per-tick budget so the island
 * never freezes the server in one frame.
 *
 * <p>The shape is an elongated dome, longer along X than along Z. The shoreline is wobbled
 * with Perlin noise so it reads like a jagged coast rather than a racetrack, and a crater
 * sinks into the summit at the centre.
 *
 * <p>Chunks near the centre are requested first and kept loaded through a region ticket
 * while they are built.
 */
public final class JejuIslandBuilder {

    public static final int RADIUS_X = 190;
    public static final int RADIUS_Z = 135;

    private static final int PEAK_HEIGHT = 82;
    private static final double CONE_RADIUS = 100D;
    private static final double CRATER_RADIUS = 18D;
    private static final int CRATER_DEPTH = 12;
    public static final int SEA_LEVEL = 62;
    /** How far the shore noise pushes the coastline in or out. */
    static final double SHORE_WOBBLE = 0.16;

    /** How high a building-column cleans, clearing trees and stray blocks above the skirt. */
    static final int CLEARED_TO = 152;

    /** The Hall's floor level, well inside the cone so the roof is solid rock. */
    public static final int NEST_FLOOR = 72;
    private static final double NEST_RADIUS = 48D;
    private static final int NEST_HEIGHT = 26;

    /** The Vault, the cone's hollow base. */
    private static final int VAULT_FLOOR = 60;
    private static final int VAULT_HEIGHT = 9;
    private static final double VAULT_RADIUS = 11D;
    private static final double VAULT_SHAFT_RADIUS = 2.6D;

    // The open shaft from the Hall's floor up to the crater.
    private static final double SHAFT_RADIUS = 8D;

    // A spiral ramp hugging the shaft wall.
    private static final double RAMP_RADIUS = 5D;
    private static final double RAMP_HALF_WIDTH = 1.7D;
    private static final double RAMP_RATE = 0.4D;

    /** A straight tunnel running south from the Hall. */
    private static final double TUNNEL_RADIUS = 3D;
    private static final int TUNNEL_Y = 75;

    // The galleries threading out from the Hall.
    private static final int GALLERY_COUNT = 9;
    private static final double GALLERY_HALF_WIDTH = 1.8D;
    private static final int GALLERY_HEIGHT = 3;

    /** The pockets along the galleries. */
    private static final double ROOM_RADIUS_MIN = 11D;
    private static final double ROOM_RADIUS_MAX = 17D;
    private static final int ROOM_HEIGHT_MIN = 7;
    private static final int ROOM_HEIGHT_MAX = 12;

    // {radius, floor offset from the Hall's floor} - ring passages around the centre.
    private static final double[][] GALLERY_RINGS = {
            {64D, 2D}, {88D, -8D}, {50D, 12D},
    };
    /**
     * About 2 ms of a 50 ms server tick.
     */
    private static final long NANOS_PER_TICK_BUDGET = 2_000_000L; // ~2ms: keep the tick fluid

    private final ServerLevel level;
    private final BlockPos centre;
    private final Deque<ChunkWork> pending = new ArrayDeque<>();

    /** Chunks kept loaded at once. */
    private static final int WINDOW = 10;

    private static final class ChunkWork {
        final int x, z;
        final Deque<int[]> columns = new ArrayDeque<>();
        /**
         * asked means the chunk holds a region ticket; arrived is cached once the chunk is seen
         * loaded.
         */
        boolean asked, arrived;

        ChunkWork(int x, int z) {
            this.x = x;
            this.z = z;
        }

        ChunkPos pos() {
            return new ChunkPos(x, z);
        }
    }

    /** Keeps the island's chunks loaded while they are built. */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("slrdungeons_jeju_island",
            Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Reach 1; arrived() still waits until the chunk and its eight neighbours are all loaded.
     */
    private static final int TICKET_REACH = 1;

    private final PerlinSimplexNoise shoreNoise;
    private final PerlinSimplexNoise surfaceNoise;
    private final RandomSource random;
    private final Gallery[] galleries;

    /** One corridor leading out from the Hall. */
    private record Gallery(double angle, double startR, double endR, double startY, double slope) {}

    /** An open pocket along a gallery. */
    private record Chamber(double x, double z, int floor, double radius, int height) {}

    private Chamber[] rooms = new Chamber[0];

    public JejuIslandBuilder(ServerLevel level, BlockPos centre) {
        this.level = level;
        this.centre = centre;
        // Seeded from the centre, but also drawn per column while building, so the magma pattern
        // depends on the order columns are built.
        this.random = RandomSource.create(centre.asLong());
        // Shore and surface noise use differently mixed seeds so the coastline and the roughness
        // do not line up.
        this.shoreNoise = new PerlinSimplexNoise(WorldgenRandom.Algorithm.LEGACY.newInstance(centre.asLong()),
                List.of(-3, -2, -1));
        this.surfaceNoise = new PerlinSimplexNoise(
                WorldgenRandom.Algorithm.LEGACY.newInstance(centre.asLong() ^ 0x5EAL), List.of(-4, -3));
        this.galleries = layOutGalleries(centre.asLong());
        // Must follow layOutGalleries, because rooms are placed along the galleries field.
        this.rooms = layOutRooms(centre.asLong());

        // Group the footprint by chunk and queue the nearest chunks first.
        java.util.Map<Long, ChunkWork> byChunk = new java.util.HashMap<>();
        int columns = 0;
        // Only the bounding box is scanned, so land the shore noise pushes past RADIUS_X or
        // RADIUS_Z is never built.
        for (int dx = -RADIUS_X; dx <= RADIUS_X; dx++) {
            for (int dz = -RADIUS_Z; dz <= RADIUS_Z; dz++) {
                // Ocean columns are never queued; raiseColumn repeats the same test.
                if (heightAt(dx, dz) == Integer.MIN_VALUE) continue;
                // >> 4 also floors negative coordinates: block -1 lands in chunk -1, not 0.
                int cx = (centre.getX() + dx) >> 4;
                int cz = (centre.getZ() + dz) >> 4;
                byChunk.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new ChunkWork(cx, cz))
                        .columns.add(new int[] {dx, dz});
                columns++;
            }
        }
        int ccx = centre.getX() >> 4;
        int ccz = centre.getZ() >> 4;
        // Nearest chunks first by squared chunk distance, so the window in step() starts at the
        // centre and works outwards.
        byChunk.values().stream()
                .sorted(Comparator.comparingInt(w -> (w.x - ccx) * (w.x - ccx) + (w.z - ccz) * (w.z - ccz)))
                .forEach(pending::add);
        SlrLog.debug("jeju: {} columns in {} chunks queued around {}", columns, pending.size(), centre);
    }

    /** Let the island's chunks go once it is built. */
    public void release() {
        // Built chunks already dropped their ticket in step(); only chunks still queued may hold
        // one.
        for (ChunkWork work : pending) {
            if (work.asked) {
                level.getChunkSource().removeRegionTicket(TICKET, work.pos(), TICKET_REACH, work.pos());
                work.asked = false;
            }
        }
    }

    /** Whether a chunk and all its neighbours are loaded. */
    private boolean arrived(ChunkWork work) {
        if (work.arrived) return true;
        // Once true it is cached, so a chunk that unloads again later is not re-checked.
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                if (level.getChunkSource().getChunkNow(work.x + cx, work.z + cz) == null) return false;
            }
        }
        work.arrived = true;
        return true;
    }

    /**
     * Nine corridors of three kinds, evenly spaced around the Hall. A phase drawn from the
     * seed turns the whole constellation, so no two islands file out the same way.
     */
    private static Gallery[] layOutGalleries(long seed) {
        RandomSource random = RandomSource.create(seed ^ 0x6A11E27L);
        double phase = random.nextDouble() * Math.PI * 2.0D;
        Gallery[] out = new Gallery[GALLERY_COUNT];
        for (int i = 0; i < GALLERY_COUNT; i++) {
            // Nine spokes 40 degrees apart, all turned by the same phase.
            double angle = phase + i * Math.PI * 2.0D / GALLERY_COUNT;
            // {angle, radius in, radius out, floor at the Hall, climb per block out}.
            out[i] = switch (i % 3) {
                case 0 -> new Gallery(angle, 42D, 80D, 74D, 0.0D);
                case 1 -> new Gallery(angle, 42D, 106D, 74D, -0.2D);
                default -> new Gallery(angle, 38D, 58D, 76D, 0.3D);
            };
        }
        return out;
    }

    /** A pocket at the end of every corridor, and one halfway along each longer one. */
    private Chamber[] layOutRooms(long seed) {
        RandomSource random = RandomSource.create(seed ^ 0x121005L);
        List<Chamber> out = new ArrayList<>();
        for (int i = 0; i < galleries.length; i++) {
            Gallery gallery = galleries[i];
            out.add(roomAt(gallery, gallery.endR(), random, false));
            // Longer corridors get a second, smaller pocket halfway along.
            if (gallery.endR() - gallery.startR() > 45D) {
                out.add(roomAt(gallery, (gallery.startR() + gallery.endR()) / 2D, random, true));
            }
        }
        return out.toArray(new Chamber[0]);
    }

    private Chamber roomAt(Gallery gallery, double along, RandomSource random, boolean lesser) {
        double x = Math.cos(gallery.angle()) * along;
        double z = Math.sin(gallery.angle()) * along;
        // The floor follows the gallery's slope: a second-kind pocket at 106 sits at 74 + 64 *
        // -0.2 = 61.2, so 61.
        int floor = (int) Math.round(gallery.startY() + (along - gallery.startR()) * gallery.slope());
        // Halfway pockets draw nothing from random, so changing which rooms are lesser shifts
        // every later room's size.
        double radius = lesser ? 9D
                : ROOM_RADIUS_MIN + random.nextDouble() * (ROOM_RADIUS_MAX - ROOM_RADIUS_MIN);
        int wanted = lesser ? ROOM_HEIGHT_MIN
                : ROOM_HEIGHT_MIN + random.nextInt(ROOM_HEIGHT_MAX - ROOM_HEIGHT_MIN + 1);
        // Keep the dome under the lowest surface around the room, so its roof never breaks open.
        int lowest = Integer.MAX_VALUE;
        for (double[] probe : new double[][] {{0D, 0D}, {radius, 0D}, {-radius, 0D}, {0D, radius}, {0D, -radius}}) {
            // Five probes, the centre and four points at the room's radius; ocean counts as sea
            // level.
            int surface = heightAt((int) Math.round(x + probe[0]), (int) Math.round(z + probe[1]));
            lowest = Math.min(lowest, surface == Integer.MIN_VALUE ? SEA_LEVEL : surface);
        }
        // Height stops 4 below the lowest probe and never goes negative; zero-height rooms are
        // skipped when carving.
        int room = Math.max(0, Math.min(wanted, lowest - floor - 4));
        return new Chamber(x, z, floor, radius, room);
    }

    public boolean finished() {
        return pending.isEmpty();
    }

    public void step() {
        // The deadline is checked only after a whole column, so one column can run past it, and at
        // least one column is built once a chunk has arrived.
        long deadline = System.nanoTime() + NANOS_PER_TICK_BUDGET;
        // Only a window of chunks is kept loaded, so the server never juggles hundreds at once.
        int asked = 0;
        // Tickets go to the first WINDOW queued chunks; as finished chunks leave the front, the
        // window slides outward.
        for (ChunkWork work : pending) {
            if (asked++ >= WINDOW) break;
            if (!work.asked) {
                level.getChunkSource().addRegionTicket(TICKET, work.pos(), TICKET_REACH, work.pos());
                work.asked = true;
            }
        }
        // Pick the nearest chunk that has actually arrived, and build it. Chunks still loading
        // are simply skipped this tick instead of freezing the whole server waiting for them.
        outer:
        do {
            ChunkWork ready = null;
            int looked = 0;
            for (ChunkWork work : pending) {
                // Only the ticketed window is searched; later chunks wait even if already loaded.
                if (looked++ >= WINDOW) break;
                if (arrived(work)) { ready = work; break; }
            }
            // Nothing is built this tick; the tickets stay and the same chunks are checked next
            // tick.
            if (ready == null) return; // nothing in the window has arrived yet
            int[] next = ready.columns.poll();
            if (next != null) raiseColumn(next[0], next[1]);
            if (ready.columns.isEmpty()) {
                // A finished chunk drops its ticket at once, freeing a place in the window for the
                // next one.
                pending.remove(ready);
                level.getChunkSource().removeRegionTicket(TICKET, ready.pos(), TICKET_REACH, ready.pos());
                ready.asked = false;
                if (pending.isEmpty()) break outer;
            }
        } while (System.nanoTime() < deadline);
    }

    /** Target surface height for an offset from the centre, or {@code Integer.MIN_VALUE} for ocean. */
    private int heightAt(int dx, int dz) {
        double edge = Math.sqrt((dx * (double) dx) / ((double) RADIUS_X * RADIUS_X)
                + (dz * (double) dz) / ((double) RADIUS_Z * RADIUS_Z));
        double shore = edge + shoreNoise.getValue(dx * 0.035D, dz * 0.035D, false) * SHORE_WOBBLE;
        // Ocean marker; callers test for Integer.MIN_VALUE, so a real height must never equal it.
        if (shore >= 1D) return Integer.MIN_VALUE;

        // The skirt rises from 0 at the coast to 12 inland: at shore 0.5 it is 0.5^0.65 * 12,
        // about 7.6.
        double skirt = Math.pow(1D - shore, 0.65D) * 12D;
        double fromCentre = Math.sqrt(dx * (double) dx + dz * (double) dz);
        double cone = 0D;
        if (fromCentre < CONE_RADIUS) {
            double up = 1D - fromCentre / CONE_RADIUS;
            // Quadratic cone: 82 at the centre, 20.5 at 50 blocks out, 0 from 100 blocks on.
            cone = PEAK_HEIGHT * up * up;
        }
        double roughness = surfaceNoise.getValue(dx * 0.08D, dz * 0.08D, false) * 3.4D;
        int height = SEA_LEVEL + (int) Math.round(skirt + cone + roughness);
        if (fromCentre < CRATER_RADIUS) {
            double depth = 1D - fromCentre / CRATER_RADIUS;
            // The crater sinks 12 at the very centre, about 8.5 at 9 blocks out, and nothing from
            // 18 out.
            height -= (int) Math.round(CRATER_DEPTH * Math.sqrt(depth));
        }
        return height;
    }

    /** How high the Hall's hollow reaches at a given offset, or zero outside it. */
    private int nestCeilingAt(int dx, int dz) {
        double fromCentre = Math.sqrt(dx * (double) dx + dz * (double) dz);
        if (fromCentre >= NEST_RADIUS) return 0;
        double across = 1D - (fromCentre * fromCentre) / (NEST_RADIUS * NEST_RADIUS);
        // Elliptical ceiling: 98 at the centre, 95 at 24 blocks out, back down to the floor at the
        // wall.
        return NEST_FLOOR + (int) Math.round(NEST_HEIGHT * Math.sqrt(across));
    }

    /** Whether an offset sits inside the open shaft. */
    private boolean inShaft(int dx, int dz) {
        return Math.sqrt(dx * (double) dx + dz * (double) dz) < SHAFT_RADIUS;
    }

    /** Whether an offset sits under the tunnel running south from the Hall. */
    private boolean inTunnel(int dx, int dz) {
        // A strip 5 columns wide (dx -2 to 2), running from dz -1 to -111.
        return dz < 0 && dz > -112D && Math.abs(dx) < TUNNEL_RADIUS;
    }

    private void raiseColumn(int dx, int dz) {
        int height = heightAt(dx, dz);
        if (height == Integer.MIN_VALUE) return;
        int x = centre.getX() + dx;
        int z = centre.getZ() + dz;
        // Filling starts at the lower of the existing ocean floor and SEA_LEVEL - 4 (58), so the
        // dome stands on the seabed and never starts above 58.
        int floor = level.getHeightmapPos(Heightmap.Types.OCEAN_FLOOR, new BlockPos(x, 0, z)).getY();
        int from = Math.min(floor, SEA_LEVEL - 4);
        BlockState surface = surfaceFor(height, dx, dz);

        for (int y = from; y <= height; y++) {
            BlockState state;
            // The top block is the surface; the three below are sand under sand and dirt
            // otherwise; stone fills the rest.
            if (y == height) state = surface;
            else if (y > height - 4) state = surface == Blocks.SAND.defaultBlockState()
                    ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
            else state = Blocks.STONE.defaultBlockState();
            // UPDATE_CLIENTS sends the change to players without triggering neighbour updates.
            level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
        }

        // Clear any natural terrain left above the new dome - trees, vegetation, leftover blocks.
        for (int y = height + 1; y <= CLEARED_TO; y++) {
            BlockPos above = new BlockPos(x, y, z);
            if (!level.getBlockState(above).isAir()) {
                level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }

        // The Hall and the Vault: cut both out, and cut them only where they fit under the
        // surface so a depressed crater never leaves an open-air "hall".
        hollow(x, z, dx, dz, height);
        // Runs after hollow(), so the plug's basalt replaces the Hall's floor block rather than
        // the other way round.
        cutVault(x, z, dx, dz);
    }

    /** Hollows the Vault above a basalt floor, centred under the crater. */
    private void cutVault(int x, int z, int dx, int dz) {
        double fromCentre = Math.sqrt(dx * (double) dx + dz * (double) dz);
        if (fromCentre < VAULT_RADIUS) {
            double across = 1D - (fromCentre * fromCentre) / (VAULT_RADIUS * VAULT_RADIUS);
            // Peaks at 69 at the centre; inside the plug's radius that top layer is refilled with
            // basalt just below.
            int ceiling = VAULT_FLOOR + (int) Math.round(VAULT_HEIGHT * Math.sqrt(across));
            for (int y = VAULT_FLOOR + 1; y <= ceiling; y++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // A floor of basalt with the odd magma block.
            level.setBlock(new BlockPos(x, VAULT_FLOOR, z),
                    random.nextInt(5) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BASALT.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        // A basalt plug seals the Hall's floor above the Vault until it is opened.
        if (fromCentre < VAULT_SHAFT_RADIUS) {
            for (int y = NEST_FLOOR - 3; y <= NEST_FLOOR; y++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.BASALT.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Hollows the Hall, the shaft, the galleries and the tunnel beneath this column. */
    private void hollow(int x, int z, int dx, int dz, int height) {
        int ceiling = nestCeilingAt(dx, dz);
        if (ceiling > 0) {
            // Stops 3 below the surface, leaving a roof at least 3 blocks thick.
            for (int y = NEST_FLOOR + 1; y <= Math.min(ceiling, height - 3); y++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // The Hall's floor: basalt with scattered magma.
            if (NEST_FLOOR <= height) {
                level.setBlock(new BlockPos(x, NEST_FLOOR, z),
                        random.nextInt(6) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BASALT.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
        // The shaft opens the Hall up to the crater.
        if (inShaft(dx, dz)) {
            // Cleared through the surface block itself, so the shaft opens to the sky; if the
            // surface is below the Hall floor, nothing is cleared.
            int top = Math.max(height, NEST_FLOOR);
            for (int y = NEST_FLOOR + 1; y <= top; y++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            carveRamp(x, z, dx, dz, top);
        }
        carveGalleries(x, z, dx, dz, height);
        // Only the part of the tunnel that sits under the surface.
        if (inTunnel(dx, dz)) {
            for (int y = TUNNEL_Y; y <= TUNNEL_Y + 3; y++) {
                if (y <= height) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private void carveGalleries(int x, int z, int dx, int dz, int height) {
        double radius = Math.sqrt(dx * (double) dx + dz * (double) dz);
        if (radius < 1D) return;
        double angle = Math.atan2(dz, dx);
        for (Gallery gallery : galleries) {
            // wrapDegrees keeps the offset in -180 to 180, so along is negative behind the Hall
            // and the far side never matches.
            double offset = Mth.wrapDegrees(Math.toDegrees(angle - gallery.angle()));
            double rad = Math.toRadians(offset);
            double along = radius * Math.cos(rad);
            double across = Math.abs(radius * Math.sin(rad));
            // Inside the corridor means between its start and end radius and within 1.8 of its
            // centre line.
            if (along < gallery.startR() || along > gallery.endR() || across > GALLERY_HALF_WIDTH) continue;
            int floor = (int) Math.round(gallery.startY() + (along - gallery.startR()) * gallery.slope());
            cutPassage(x, z, floor, height);
        }
        // The pockets.
        for (Chamber room : rooms) {
            if (room.height() <= 0) continue;
            double roomDx = dx - room.x();
            double roomDz = dz - room.z();
            double toCentre = Math.sqrt(roomDx * roomDx + roomDz * roomDz);
            if (toCentre >= room.radius()) continue;
            double across = 1D - (toCentre * toCentre) / (room.radius() * room.radius());
            // At least 3 high, so a room's rim meets the corridors' headroom.
            int dome = Math.max(3, (int) Math.round(room.height() * Math.sqrt(across)));
            cutPassage(x, z, room.floor(), height, dome);
        }
        // Ring passages around the Hall at fixed radii.
        for (double[] ring : GALLERY_RINGS) {
            // A band 3.6 blocks wide centred on each ring radius.
            if (Math.abs(radius - ring[0]) <= GALLERY_HALF_WIDTH) {
                // Ring floors sit at 74, 64 and 84.
                cutPassage(x, z, (int) Math.round((double) NEST_FLOOR + ring[1]), height);
            }
        }
    }

    /** Clears a three-block-high passage above a basalt floor. */
    private void cutPassage(int x, int z, int floor, int height) {
        cutPassage(x, z, floor, height, GALLERY_HEIGHT);
    }

    private void cutPassage(int x, int z, int floor, int height, int headroom) {
        // Skipped near the world's bottom and wherever its top would come within 2 of the surface,
        // so every passage keeps a roof at least 2 thick.
        if (floor <= level.getMinBuildHeight() + 4 || floor + headroom > height - 2) return;
        for (int y = floor + 1; y <= floor + headroom; y++) {
            level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // A floor of basalt instead of bare stone, with a little magma.
        level.setBlock(new BlockPos(x, floor, z),
                random.nextInt(8) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BASALT.defaultBlockState(),
                Block.UPDATE_CLIENTS);
    }

    /**
     * A spiral stair of basalt treads winding up the shaft wall from the Hall's floor.
     *
     * <p>It is laid entirely inside the shaft, so nothing is cut outside the mouth.
     */
    private void carveRamp(int x, int z, int dx, int dz, int top) {
        double radius = Math.sqrt(dx * (double) dx + dz * (double) dz);
        if (Math.abs(radius - RAMP_RADIUS) > RAMP_HALF_WIDTH) return;
        double angle = Math.atan2(dz, dx);
        if (angle < 0D) angle += Math.PI * 2D;
        // One full turn climbs 2 pi / 0.4, about 15.7 blocks.
        double turn = Math.PI * 2D / RAMP_RATE;
        // The stair's height on this spoke the first time it passes it.
        double first = angle / RAMP_RATE;
        // Start at the last pass below the floor; its tread is raised to NEST_FLOOR + 1. At angle
        // 0 the passes are 62.8, 78.5, 94.2 and 110.0, giving treads at 73, 79, 94 and 110.
        int steps = (int) Math.ceil((NEST_FLOOR - first) / turn) - 1;
        for (double y = first + steps * turn; y <= top; y += turn) {
            int treadY = Math.max(NEST_FLOOR + 1, (int) Math.round(y));
            level.setBlock(new BlockPos(x, treadY, z), Blocks.BASALT.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Headroom never clears past the top of the shaft column.
            for (int clear = 1; clear <= GALLERY_HEIGHT && treadY + clear <= top; clear++) {
                BlockPos above = new BlockPos(x, treadY + clear, z);
                // Stop at a tread already laid, so the headroom never cuts through it.
                if (level.getBlockState(above).is(Blocks.BASALT)) break;
                level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Surface blocks ramped up the slope: sand at the shore, then grass, coarse dirt and stone. */
    private BlockState surfaceFor(int height, int dx, int dz) {
        int above = height - SEA_LEVEL;
        // Within 2 blocks of sea level is beach; raiseColumn also puts sand under it.
        if (above <= 2) return Blocks.SAND.defaultBlockState();
        double fromCentre = Math.sqrt(dx * (double) dx + dz * (double) dz);
        if (fromCentre < CRATER_RADIUS + 5D) {
            // Crater and its rim: dark basalt and tuff - a volcanic cone, not a hilltop.
            return fromCentre < CRATER_RADIUS ? Blocks.BASALT.defaultBlockState() : Blocks.TUFF.defaultBlockState();
        }
        int range = height - SEA_LEVEL;
        // Above 45 it is mostly andesite with one in four tuff; from 25 to 45 it is grass with one
        // in five coarse dirt.
        if (range > 45) return random.nextInt(4) == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
        if (range > 24) return random.nextInt(5) == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /** Just above the Vault's floor, under the centre. */
    public static BlockPos vaultCentre(BlockPos centre) {
        return new BlockPos(centre.getX(), VAULT_FLOOR + 1, centre.getZ());
    }

    /** Breaks the basalt plug between the Hall's floor and the Vault. */
    public static void openTheVault(ServerLevel level, BlockPos centre) {
        // ceil(2.6) + 1 = 4; the distance test below trims the square to 3.6.
        int radius = (int) Math.ceil(VAULT_SHAFT_RADIUS) + 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only the plug and a block around it.
                if (Math.sqrt(dx * (double) dx + dz * (double) dz) > VAULT_SHAFT_RADIUS + 1D) continue;
                // The plug (69 to 72) and one block above it; destroyBlock with false drops no
                // items.
                for (int y = NEST_FLOOR - 3; y <= NEST_FLOOR + 1; y++) {
                    BlockPos at = new BlockPos(centre.getX() + dx, y, centre.getZ() + dz);
                    if (!level.getBlockState(at).isAir()) level.destroyBlock(at, false);
                }
            }
        }
    }

    /** Just above the Hall's floor, at the centre. */
    public static BlockPos nestCentre(BlockPos centre) {
        return new BlockPos(centre.getX(), NEST_FLOOR + 1, centre.getZ());
    }

    /** A random spot just above the Hall's floor, within the given radius of the centre. */
    public static BlockPos nestSpot(BlockPos centre, RandomSource random, double radius) {
        double angle = random.nextDouble() * Math.PI * 2D;
        double distance = random.nextDouble() * radius;
        return new BlockPos(centre.getX() + (int) Math.round(Math.cos(angle) * distance),
                JejuIslandBuilder.NEST_FLOOR + 1,
                centre.getZ() + (int) Math.round(Math.sin(angle) * distance));
    }

    /** The usable radius of the Hall's floor, kept clear of its walls. */
    public static double nestRadius() {
        // 48 - 8 = 40 blocks.
        return NEST_RADIUS - 8D;
    }

    /** A point on the island's land above sea level, or the centre if none is found. */
    public static BlockPos surfaceSpot(ServerLevel level, BlockPos centre, RandomSource random) {
        for (int attempt = 0; attempt < 24; attempt++) {
            // Offsets stay 16 blocks inside the island's bounding box.
            int dx = Mth.nextInt(random, -(RADIUS_X - 16), RADIUS_X - 16);
            int dz = Mth.nextInt(random, -(RADIUS_Z - 16), RADIUS_Z - 16);
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(centre.getX() + dx, 0, centre.getZ() + dz));
            if (top.getY() > SEA_LEVEL) return top;
        }
        // The fallback is the centre as given, not a surface position.
        return centre;
    }
}
