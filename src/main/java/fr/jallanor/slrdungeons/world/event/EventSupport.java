/*
 * Static helpers shared by the world events: looking up items in the mod's own namespace, spawning
 * and scaling creatures, choosing scattered or open ground, and deciding whether a spot is clear
 * of homes and built things. They also roll chest loot and place a chest for it, find nearby
 * players, send them titles and particles, and build translated text. The only shared state is the
 * MISSING set, which makes each unregistered item warn once. Failures come back as null, an empty
 * stack, an empty list, or a text reason in notWild, so callers test the result.
 */
package fr.jallanor.slrdungeons.world.event;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.dungeon.SiteClaims;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.loot.star.StarDropHandler;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Helpers the world events share: looking items up by id, rolling a loot table by hand, spawning
 * creatures, finding open ground, placing chests, sending titles and particles.
 *
 * <p>An event that cannot do something skips it rather than throwing.
 */
public final class EventSupport {

    private EventSupport() {}

    /* ----- Items ------------------------------------------------------------- */

    /** Item names the events use. */
    public static final String GOLDEN_KEY = "golden_key";
    public static final String GATE_ESSENCE = "gate_essence";
    public static final String MAP_FRAGMENT = "map_fragment";
    public static final String STRANGE_CRYSTAL = "strange_crystal";
    public static final String MANA_DRAUGHT = "mana_draught";
    public static final String RETURN_SCROLL = "return_scroll";
    public static final String AWAKENING_STONE = "awakening_stone";
    /**
     * Paths of the four relic items, each resolved through item like the names above.
     */
    public static final List<String> RELICS = List.of(
        "relic_ember_heart", "relic_frost_eye", "relic_iron_will", "relic_hunters_eye");

    /**
     * Paths already reported as unregistered, so each missing item is warned about once; a
     * concurrent set keeps the deciding add atomic if events run on more than one thread.
     */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();
    /**
     * Radius in blocks for the bed and respawn-point checks in notWild, compared as a square (48
     * squared is 2304).
     */
    private static final int BED_REACH = 48;
    /**
     * Vertical distance either way within which a block entity counts in notWild's footprint scan.
     */
    private static final int THINGS_DEPTH = 12;

    /**
     * Looks the path up under the slrdungeons namespace and treats an air result as absent. The
     * warning is logged only when the path is first added to MISSING.
     */
    public static Optional<Item> item(String path) {
        ResourceLocation id = id(path);
        Optional<Item> found = BuiltInRegistries.ITEM.getOptional(id).filter(it -> it != Items.AIR);
        if (found.isEmpty() && MISSING.add(path)) {
            SlrLog.warn("world events: item {} is not registered, so the rewards that name it are skipped", id);
        }
        return found;
    }

    /** An empty stack if the item is not registered. */
    public static ItemStack stack(String path, int count) {
        // Counts below one become one, so stack(path, 0) still yields a single item.
        return item(path).map(it -> new ItemStack(it, Math.max(1, count))).orElse(ItemStack.EMPTY);
    }

    /**
     * Matches only stacks whose registered item key is in slrdungeons with exactly this path; null
     * or empty stacks never match.
     */
    public static boolean holds(ItemStack stack, String path) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "slrdungeons".equals(key.getNamespace()) && path.equals(key.getPath());
    }

    /** Adds the stack to {@code into} with the given chance. */
    public static void maybeAdd(List<ItemStack> into, RandomSource random, double chance, String path, int count) {
        // nextDouble lies in [0, 1), so a chance of 0 never adds and a chance of 1 always does;
        // with 0.25 the stack is added when the roll is below 0.25.
        if (random.nextDouble() >= chance) {
            return;
        }
        ItemStack made = stack(path, count);
        if (!made.isEmpty()) {
            into.add(made);
        }
    }

    /** The crystal stack for a rank, or an empty stack if it cannot be made. */
    public static ItemStack crystals(DungeonRank rank, int count) {
        // Any runtime failure from the star drop code becomes an empty stack.
        try {
            return StarDropHandler.starStack(rank, count);
        } catch (RuntimeException notThere) {
            return ItemStack.EMPTY;
        }
    }

    /* ----- Creatures --------------------------------------------------------- */

    /**
     * Spawn a creature by its id near a point, scaled to {@code spawnLevel} through
     * {@code DungeonMobLevelAdapter.applyGenericScaling} and made persistent.
     *
     * <p>{@code mark} runs before the mob enters the world. Returns {@code null} if the creature
     * is unknown or could not be placed.
     */
    @Nullable
    public static Mob spawnCreature(ServerLevel level, String creatureId, BlockPos near,
                                    double spread, int spawnLevel,
                                    DungeonMobLevelAdapter.MobRole role, Consumer<Mob> mark) {
        RandomSource random = level.getRandom();
        Mob mob;
        try {
            // A lookup or creation that throws is logged at debug level and yields null.
            mob = CreatureRegistry.mobType(creatureId).get().create(level);
        } catch (RuntimeException unknown) {
            // An unknown or unregistered creature id is logged and skipped.
            SlrLog.debug("world events: no creature {} to place ({})", creatureId, unknown.toString());
            return null;
        }
        // create can itself return null.
        if (mob == null) {
            return null;
        }
        // Up to four tries at a position; with a negative spread every try uses near itself, so
        // only a spread of zero or more varies the spot.
        for (int attempt = 0; attempt < 4; attempt++) {
            BlockPos spot = spread < 0 ? near : scatter(level, near, spread, random);
            mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                random.nextFloat() * 360.0F, 0.0F);
            // A spot where the mob's box would collide is passed over for the next try.
            if (!level.noCollision(mob, mob.getBoundingBox())) {
                continue;
            }
            // Setup, scaling with a level of at least 1, persistence and the caller's mark all
            // happen before addFreshEntity, so the mob joins the world already marked.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
            DungeonMobLevelAdapter.applyGenericScaling(mob, Math.max(1, spawnLevel), role);
            mob.setPersistenceRequired();
            mark.accept(mob);
            if (level.addFreshEntity(mob)) {
                return mob;
            }
            break; // the level refused it; no retry
        }
        // Reached when all four spots collided or the level refused the mob; the unused mob is
        // discarded.
        mob.discard();
        return null;
    }

    /**
     * A surface point at a random distance around {@code centre}, or the block above the centre if
     * that surface is too far off vertically.
     */
    public static BlockPos scatter(ServerLevel level, BlockPos centre, double spread, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Distance runs from 1.5 to 1.5 + spread, with a negative spread treated as 0. Example:
        // spread 4 at angle 0 gives a distance just under 5.5 east, so the rounded x offset is at
        // most 5.
        double distance = 1.5 + random.nextDouble() * Math.max(0.0, spread);
        int x = centre.getX() + (int) Math.round(Math.cos(angle) * distance);
        int z = centre.getZ() + (int) Math.round(Math.sin(angle) * distance);
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            new BlockPos(x, centre.getY(), z));
        // A surface more than 24 blocks above or below the centre is rejected in favour of the
        // block above the centre.
        return Math.abs(surface.getY() - centre.getY()) <= 24 ? surface : centre.above();
    }

    /* ----- Ground ------------------------------------------------------------ */

    /**
     * Dry, open ground on a solid block at a random distance from {@code from}, outside any claimed
     * site, or {@code null} after {@code tries} misses.
     */
    @Nullable
    public static BlockPos openGround(ServerLevel level, BlockPos from, int nearest, int farthest, int tries) {
        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < tries; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Mth.nextInt is inclusive at both ends, and a farthest below nearest collapses to
            // nearest. Example: nearest 20, farthest 40 picks a whole distance from 20 to 40,
            // which the angle turns into rounded x and z offsets.
            int distance = Mth.nextInt(random, nearest, Math.max(nearest, farthest));
            BlockPos column = from.offset((int) Math.round(Math.cos(angle) * distance), 0,
                (int) Math.round(Math.sin(angle) * distance));
            // Only columns where entities tick are tried; others count as a miss.
            if (!level.isPositionEntityTicking(column)) {
                continue;
            }
            BlockPos here = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // The spot is the first open block above the surface: no fluid there or below, a full
            // solid block underfoot, three blocks of air for headroom, and no claimed site in the
            // block's box inflated by 8.
            if (level.getFluidState(here).isEmpty()
                && level.getFluidState(here.below()).isEmpty()
                && level.getBlockState(here.below()).isSolidRender(level, here.below())
                && level.getBlockState(here).isAir()
                && level.getBlockState(here.above()).isAir()
                && level.getBlockState(here.above(2)).isAir()
                && SiteClaims.isFree(level, new AABB(here).inflate(8.0))) {
                return here;
            }
        }
        return null;
    }

    /** Whether nothing near {@code at} rules out building there. */
    public static boolean wildGround(ServerLevel level, BlockPos at, int reach) {
        // Discards notWild's reason and keeps only whether there was one.
        return notWild(level, at, reach) == null;
    }

    /**
     * What rules the spot out, as readable text, or {@code null} if nothing does.
     */
    @Nullable
    public static String notWild(ServerLevel level, BlockPos at, int reach) {
        // Checks run in a fixed order (village, beds, respawn points, probes, block entities), and
        // the first hit is returned as the reason.
        if (level.isCloseToVillage(at, 2)) {
            return "a village";
        }
        // Beds within BED_REACH blocks, in loaded chunks.
        double bedReach = BED_REACH * BED_REACH;
        for (int cx = (at.getX() - BED_REACH) >> 4; cx <= (at.getX() + BED_REACH) >> 4; cx++) {
            for (int cz = (at.getZ() - BED_REACH) >> 4; cz <= (at.getZ() + BED_REACH) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                // Home points of interest are beds; Occupancy ANY counts them whether claimed or
                // not.
                if (level.getPoiManager()
                    .getInChunk(type -> type.is(PoiTypes.HOME), new ChunkPos(cx, cz), PoiManager.Occupancy.ANY)
                    .anyMatch(poi -> poi.getPos().distSqr(at) <= bedReach)) {
                    return "a bed";
                }
            }
        }
        // Only players in this level are checked, and only a respawn point in this dimension
        // within BED_REACH counts.
        for (ServerPlayer hunter : level.players()) {
            BlockPos respawn = hunter.getRespawnPosition();
            if (respawn != null && hunter.getRespawnDimension() == level.dimension()
                && respawn.distSqr(at) <= bedReach) {
                return "the respawn point of " + hunter.getGameProfile().getName();
            }
        }
        // Five probes: the spot itself and one reach away along each horizontal axis. Each must be
        // loaded and outside any piece of a surface structure.
        int[][] probes = {{0, 0}, {reach, 0}, {-reach, 0}, {0, reach}, {0, -reach}};
        for (int[] probe : probes) {
            BlockPos spot = at.offset(probe[0], 0, probe[1]);
            // An unloaded probe counts as not wild.
            if (!level.isLoaded(spot)) {
                return "an unloaded chunk at " + spot.toShortString();
            }
            if (level.structureManager().getStructureWithPieceAt(spot,
                structure -> structure.value().step() == GenerationStep.Decoration.SURFACE_STRUCTURES).isValid()) {
                return "a structure at " + spot.toShortString();
            }
        }
        // Any block entity within the footprint rules it out, bar beehives, brushable blocks and
        // structure blocks. The scan goes chunk by chunk, and an unloaded chunk also rules it out.
        int span = reach + 4;
        // Example: reach 6 gives span 10, so block entities within 10 blocks on x and z, a 21 by
        // 21 area, and 12 on y are checked.
        for (int cx = (at.getX() - span) >> 4; cx <= (at.getX() + span) >> 4; cx++) {
            for (int cz = (at.getZ() - span) >> 4; cz <= (at.getZ() + span) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return "an unloaded chunk " + cx + ", " + cz;
                }
                for (BlockEntity thing : level.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos where = thing.getBlockPos();
                    if (Math.abs(where.getX() - at.getX()) <= span
                        && Math.abs(where.getZ() - at.getZ()) <= span
                        && Math.abs(where.getY() - at.getY()) <= THINGS_DEPTH
                        && !(thing instanceof BeehiveBlockEntity)
                        && !(thing instanceof BrushableBlockEntity)
                        && !(thing instanceof StructureBlockEntity)) {
                        // The reason names the block entity type's registry key and its position.
                        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(thing.getType())
                            + " at " + where.toShortString();
                    }
                }
            }
        }
        return null;
    }

    /* ----- Loot by hand ------------------------------------------------------ */

    /** Whatever a table would give for a chest standing at {@code at}. */
    public static List<ItemStack> roll(ServerLevel level, ResourceLocation table, BlockPos at) {
        List<ItemStack> out = new ArrayList<>();
        // Without a server there is no loot table to reach, so the list stays empty.
        if (level.getServer() == null) {
            return out;
        }
        LootTable loot = level.getServer().reloadableRegistries()
            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
        // Only the origin is supplied, at the centre of the block, under the chest parameter set;
        // tables that need a looting entity or luck get neither.
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(at))
            .create(LootContextParamSets.CHEST);
        // The result is a fresh mutable list, which placeChest relies on when appending extras.
        out.addAll(loot.getRandomItems(params));
        return out;
    }

    /* ----- Chests nobody built ----------------------------------------------- */

    /**
     * Put a chest filled from {@code table} plus {@code extras} near a point.
     *
     * <p>What does not fit drops above the chest. With no spot for a chest, everything drops and
     * {@code null} is returned.
     */
    @Nullable
    public static BlockPos placeChest(ServerLevel level, BlockPos near, ResourceLocation table,
                                      List<ItemStack> extras) {
        BlockPos spot = chestSpot(level, near);
        // Loot is rolled at the chosen spot when there is one, otherwise at near.
        List<ItemStack> rewards = roll(level, table, spot == null ? near : spot);
        // Extras go after the table loot, so when the chest fills they are the first to overflow.
        rewards.addAll(extras);
        if (spot == null) {
            dropAll(level, near, rewards);
            return null;
        }
        level.setBlock(spot, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(spot) instanceof ChestBlockEntity chest) {
            // Empty stacks take no slot. Example: 30 non-empty stacks in a 27-slot chest fill
            // slots 0 to 26, and the last 3 drop one block above it.
            int slot = 0;
            List<ItemStack> overflow = new ArrayList<>();
            for (ItemStack stack : rewards) {
                if (stack.isEmpty()) {
                    continue;
                }
                if (slot < chest.getContainerSize()) {
                    chest.setItem(slot++, stack);
                } else {
                    overflow.add(stack);
                }
            }
            // Marks the block entity changed so the new contents are saved with the chunk.
            chest.setChanged();
            dropAll(level, spot.above(), overflow);
            return spot;
        }
        // The placed block holds no chest block entity, so everything drops at the spot and no
        // chest position is reported.
        dropAll(level, spot, rewards);
        return null;
    }

    @Nullable
    private static BlockPos chestSpot(ServerLevel level, BlockPos near) {
        // Rings are Chebyshev distances 0 to 2 around near: the centre first, then the 8 cells
        // around it, then the 16 beyond; each ring skips cells not on its edge.
        for (int ring = 0; ring <= 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // The update steps heights outward alternately, 0, 1, -1, 2, -2, 3, -3, and
                    // the break after -3 ends the column.
                    for (int dy = 0; dy <= 3; dy = dy <= 0 ? -dy + 1 : -dy) {
                        BlockPos here = near.offset(dx, dy, dz);
                        if (!level.isLoaded(here)) {
                            continue;
                        }
                        BlockState state = level.getBlockState(here);
                        // A spot is accepted if it is air or replaceable, free of fluid, and
                        // standing on a block with a sturdy top; the first accepted spot wins.
                        if ((state.isAir() || state.canBeReplaced()) && level.getFluidState(here).isEmpty()
                            && level.getBlockState(here.below()).isFaceSturdy(level, here.below(), Direction.UP)) {
                            return here;
                        }
                        if (dy < -2) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each stack spawns at the centre of the given block; empty stacks are skipped.
     */
    private static void dropAll(ServerLevel level, BlockPos at, Collection<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                level.addFreshEntity(new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.5,
                    at.getZ() + 0.5, stack));
            }
        }
    }

    /* ----- Around the hunters ------------------------------------------------ */

    /** Every non-spectator player within {@code radius} of {@code pos}. */
    public static List<ServerPlayer> huntersNear(ServerLevel level, BlockPos pos, double radius) {
        List<ServerPlayer> near = new ArrayList<>();
        // Distances are compared squared against the centre of pos: a radius of 10 accepts players
        // up to a squared distance of 100.
        double reach = radius * radius;
        Vec3 centre = Vec3.atCenterOf(pos);
        SlrPlayers.each(level, player -> {
            if (!player.isSpectator() && player.distanceToSqr(centre) <= reach) {
                near.add(player);
            }
        });
        return near;
    }

    /** Whether any non-spectator player is within {@code radius}, without building the list. */
    public static boolean anyHunterNear(ServerLevel level, BlockPos pos, double radius) {
        double reach = radius * radius;
        Vec3 centre = Vec3.atCenterOf(pos);
        // A one-element array lets the lambda set the flag; every player is still visited, and the
        // flag only keeps later tests from running their distance check.
        boolean[] found = {false};
        SlrPlayers.each(level, player -> {
            if (!found[0] && !player.isSpectator() && player.distanceToSqr(centre) <= reach) {
                found[0] = true;
            }
        });
        return found[0];
    }

    /** Send a quest signal to each of the given hunters. */
    public static void emit(Collection<ServerPlayer> hunters, String signal, String subject) {
        for (ServerPlayer hunter : hunters) {
            // The same signal and subject go to each hunter in the collection's order.
            QuestSignals.emit(hunter, signal, subject);
        }
    }

    /* ----- UI messages ------------------------------------------------------- */

    public static void title(ServerPlayer player, Component title, @Nullable Component subtitle) {
        // Timings are in ticks: half a second fading in, three seconds shown, one second fading
        // out; they are sent before the text so they apply to it.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        if (subtitle != null) {
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        }
    }

    /* ----- Particles --------------------------------------------------------- */

    /**
     * Send a forced burst of particles to each player within {@code range} of {@code at}.
     */
    public static void particles(ServerLevel level, ParticleOptions type, Vec3 at, int count,
                                 double spreadXZ, double spreadY, double speed, double range) {
        // Range is compared squared. The true argument lets particles reach players beyond the
        // usual particle distance, and the horizontal spread is used for both x and z.
        double reach = range * range;
        SlrPlayers.each(level, player -> {
            if (player.distanceToSqr(at) <= reach) {
                level.sendParticles(player, type, true, at.x, at.y, at.z, count,
                    spreadXZ, spreadY, spreadXZ, speed);
            }
        });
    }

    /* ----- Text -------------------------------------------------------------- */

    /** A dungeon's translated name, in its rank's colour. */
    public static Component dungeonName(DungeonEntry dungeon) {
        // The translation key is dungeon.slrdungeons followed by the dungeon id.
        return Component.translatable("dungeon.slrdungeons." + dungeon.id())
            .withStyle(dungeon.rank().colour());
    }

    /** Which way {@code to} lies from {@code from}, coarsely, as a translated word. */
    public static Component heading(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // An axis counts only if it exceeds half the other's magnitude. Example: dx 10, dz -3
        // gives east; dx 10, dz -8 gives northeast; both zero gives nearby.
        String north = dz < -Math.abs(dx) / 2.0 ? "north" : dz > Math.abs(dx) / 2.0 ? "south" : "";
        String east = dx > Math.abs(dz) / 2.0 ? "east" : dx < -Math.abs(dz) / 2.0 ? "west" : "";
        String word = (north + east).isEmpty() ? "nearby" : north + east;
        return Component.translatable("event.slrdungeons.heading." + word);
    }

    public static DungeonRank rank(String id) {
        // Unknown or unparsable ids fall back to rank E.
        return DungeonRank.tryParse(id).orElse(DungeonRank.E);
    }

    /**
     * item resolves every path through here, so all its names land in the slrdungeons namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

}
