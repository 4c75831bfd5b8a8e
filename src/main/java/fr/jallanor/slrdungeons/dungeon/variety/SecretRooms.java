package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemRules;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.loot.hunter.RelicHandler;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Trésors cachés — lieux cachés derrière de vrais murs du Donjon.
 *
 * <p>À l'arrivée du premier joueur dans une instance, on tire, pour
 * {@link #DEFAULT_PERCENT} % des instances (règle de jeu), de quoi placer {@code 1} à
 * {@code 2} lieux cachés (à {@link #SECOND_PERCENT} %, un second).  Chacun est
 * <em>réellement fabriqué</em> :
 *
 * <ol>
 *   <li>on choisit une salle déjà placée, et dans cette salle un mur plein ;</li>
 *   <li>on perce ce mur d'une ouverture fissurée de deux blocs de haut, derrière
 *       laquelle se creuse une petite chambre entourée d'une coque ;</li>
 *   <li>une lanterne éclaire la chambre, un coffre y attend, rempli entre autres par la
 *       table {@code _shrine} du donjon.</li>
 * </ol>
 *
 * <p>Les blocs d'origine sont <em>mémorisés</em> ; le porteur de l'Œil du chasseur voit
 * des particules près des ouvertures encore fermées.  Les lieux sont remis en état
 * quand leur instance disparaît ou qu'ils ont assez vieilli.
 *
 * <p>La décision « cette instance a été tirée » est gardée par instance dans un ensemble
 * borné, sauvegardé avec les lieux.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SecretRooms {

    public static final String PLACE_ID = "secret_room";
    /** Chance par défaut pour une nouvelle instance d'avoir un lieu caché, en %. */
    static final int DEFAULT_PERCENT = 30;
    /** Nombre maximal de lieux par instance (hors forçage). */
    private static final int PER_INSTANCE = 2;
    /** Chance, en %, de vouloir un second lieu. */
    private static final int SECOND_PERCENT = 25;
    /** Plafond de lieux pour tout le monde. */
    private static final int WORLD_CAP = 64;

    /** Le placement passe 5 s après l'entrée. */
    private static final int ARRIVAL_DELAY = 100;
    /** Nombre d'essais de placement par instance. */
    private static final int ATTEMPTS = 6;
    /** Rythme, en ticks, du traitement des placements en attente. */
    private static final int POLL = 20;

    // Salles essayées par placement, et murs essayés par salle.
    private static final int ROOMS_PER_ATTEMPT = 8;
    private static final int WALLS_PER_ROOM = 10;
    /** Portée de l'Œil du chasseur, en blocs. */
    private static final double GLINT_RANGE = 16.0;
    /** Rythme, en ticks, du contrôle de portée. */
    private static final int GLINT_POLL = 40;

    /** Toutes les 30 s : le nettoyage des lieux. */
    private static final int SWEEP = 600;
    /** Âge (2 h) au-delà duquel un lieu est remis en état même si son instance vit encore. */
    private static final long STALE_AGE = 144_000L;
    /** Âge (6 h) au-delà duquel un lieu jamais rechargé est oublié sans remise en état. */
    private static final long FORGET_AGE = 432_000L;

    private SecretRooms() {}

    // --- Fabrication : la promesse s'ancre aux murs ------------------------------------------------

    /** Une instance dont le placement est prévu plus tard. */
    private record Pending(ResourceKey<Level> dimension, long due, int wanted, int attempts) {}

    /**
     * This is keyed by instance id and holds at most one entry per instance.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();
    /** À {@code force} hors donjon : armés pour la prochaine arrivée. */
    private static final Set<UUID> ARMED = new HashSet<>();

    /** Au changement de dimension : le tirage d'une instance, une seule fois par instance. */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!SlrWorlds.inADungeon(player.level())) {
            return;
        }
        String instanceId = Variety.instanceOf(player);
        if (instanceId.isBlank()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Caches caches = Caches.get(level);
        // Déjà tirée, ou déjà en attente : rien à faire.
        if (caches.isDecided(instanceId) || PENDING.containsKey(instanceId)) {
            return;
        }
        // Un joueur armé outrepasse les règles de jeu et le tirage.
        boolean forced = ARMED.remove(player.getUUID());
        if (!forced
                && (!SlrGameRules.enabled(level, SlrGameRules.SECRET_ROOMS, true)
                        || !SlrGameRules.enabled(level, SlrGameRules.DUNGEONS,
                                SlrConfig.customDungeonsEnabled()))) {
            // Fonction désactivée : l'instance est marquée tirée, sans lieu.
            caches.decide(instanceId);
            return;
        }
        int percent = SlrGameRules.count(level, SlrGameRules.SECRET_ROOM_PERCENT, DEFAULT_PERCENT);
        // A forced arrival skips the roll. A percent of 0 or less means no cache; with 30, the
        // draws 0 to 29 of nextInt(100) win.
        if (!forced && (percent <= 0 || level.getRandom().nextInt(100) >= percent)) {
            caches.decide(instanceId);   // tirage perdu
            return;
        }
        // Past 128 pending instances nothing is recorded. The instance stays undrawn, and the next
        // player to arrive rolls again.
        if (PENDING.size() >= 128) {
            return;   // pas de décision : le prochain entrant retentera
        }
        // The due time is in this level's game time, and placePending compares it with the same
        // dimension's level.
        PENDING.put(instanceId, new Pending(level.dimension(),
                level.getGameTime() + ARRIVAL_DELAY, wanted(level), ATTEMPTS));
    }

    /** 2 lieux, à {@link #SECOND_PERCENT} %. */
    private static int wanted(ServerLevel level) {
        return level.getRandom().nextInt(100) < SECOND_PERCENT ? PER_INSTANCE : 1;
    }

    /**
     * Place un lieu maintenant dans l'instance où l'on est ; hors d'une instance, arme le
     * joueur pour sa prochaine arrivée.
     */
    public static Component force(ServerPlayer player) {
        String instanceId = Variety.instanceOf(player);
        if (!SlrWorlds.inADungeon(player.level()) || instanceId.isBlank()) {
            // Outside an instance nothing is placed; the player is only armed for the next undrawn
            // instance.
            ARMED.add(player.getUUID());
            return Component.translatable("message.slrdungeons.dev.variety.secret.armed");
        }
        ServerLevel level = player.serverLevel();
        DungeonInstanceSavedData.Instance instance =
                Variety.instance(level.getServer(), instanceId);
        // Forcing ignores the per-instance limit but not the world cap, and it does not mark the
        // instance as drawn.
        Cache cache = instance == null ? null
                : placeIn(level, instanceId, instance, level.getRandom(), true);
        if (cache == null) {
            return Component.translatable("message.slrdungeons.dev.variety.secret.none");
        }
        BlockPos at = BlockPos.of(cache.opening);
        return Component.translatable("message.slrdungeons.dev.variety.secret.placed",
                at.getX(), at.getY(), at.getZ());
    }

    // --- Boucle serveur ----------------------------------------------------------------------------

    /** Traite les placements en attente et le nettoyage. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Pending entries are checked only every POLL ticks, so a placement lands between 100 and
        // about 119 ticks after arrival.
        if (tick % POLL == 0 && !PENDING.isEmpty()) {
            placePending(server);
        }
        if (tick % SWEEP == 0) {
            Caches caches = Caches.get(server.overworld());
            if (!caches.caches.isEmpty()) {
                sweep(server, caches);
            }
        }
    }

    /** Tente chaque placement arrivé à échéance, et décide. */
    private static void placePending(MinecraftServer server) {
        Iterator<Map.Entry<String, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Pending> entry = it.next();
            Pending pending = entry.getValue();
            ServerLevel level = server.getLevel(pending.dimension());
            if (level == null) {
                it.remove();
                continue;
            }
            if (level.getGameTime() < pending.due()) {
                continue;
            }
            DungeonInstanceSavedData.Instance instance = Variety.instance(server, entry.getKey());
            if (instance == null) {
                it.remove();   // l'instance a disparu avant le placement
                continue;
            }
            int wanted = pending.wanted();
            // This tries pending.wanted() times each round and counts successes in the local.
            // placeIn refuses once the instance holds PER_INSTANCE caches, so earlier rounds limit
            // later ones. Example: wanted 2, one placed now, leaves 1 for the next round.
            for (int i = 0; i < pending.wanted(); i++) {
                if (placeIn(level, entry.getKey(), instance, level.getRandom(), false) != null) {
                    wanted--;
                }
            }
            // With ATTEMPTS at 6 there are at most 6 rounds, ARRIVAL_DELAY apart. After the last
            // round the instance is marked drawn even if nothing was placed, so it never rolls
            // again.
            if (wanted > 0 && pending.attempts() - 1 > 0) {
                // Lieux manquants : nouvel essai plus tard.
                entry.setValue(new Pending(pending.dimension(),
                        level.getGameTime() + ARRIVAL_DELAY, wanted, pending.attempts() - 1));
                continue;
            }
            Caches.get(level).decide(entry.getKey());
            it.remove();
        }
    }

    /**
     * Fabrique un lieu derrière un mur d'une salle.  {@code null} si le plafond est
     * atteint ou si aucun mur ne se prête.  {@code force} ignore le plafond par instance.
     */
    @Nullable
    static Cache placeIn(ServerLevel level, String instanceId,
            DungeonInstanceSavedData.Instance instance, RandomSource random, boolean force) {
        Caches caches = Caches.get(level);
        // The world cap counts every stored cache, opened or not, until sweep removes it. force
        // lifts only the per-instance limit.
        if (caches.caches.size() >= WORLD_CAP
                || (!force && caches.countFor(instanceId) >= PER_INSTANCE)) {
            return null;
        }
        List<DungeonInstanceSavedData.PlacedRoom> rooms = new ArrayList<>(instance.rooms());
        if (rooms.isEmpty()) {
            return null;
        }
        // Collections.shuffle needs a java.util.Random, so one is seeded from the level's
        // RandomSource.
        Collections.shuffle(rooms, new Random(random.nextLong()));
        List<DungeonInstanceSavedData.Bounds> corridors = instance.carvedConnections();
        Set<BlockPos> taken = taken(level, caches);
        BlockPos start = instance.playerStart().orElse(null);
        // Only rooms that pass the filter below count toward ROOMS_PER_ATTEMPT; skipped rooms cost
        // nothing.
        int roomTries = 0;
        for (DungeonInstanceSavedData.PlacedRoom room : rooms) {
            if (roomTries >= ROOMS_PER_ATTEMPT) {
                break;
            }
            DungeonInstanceSavedData.Bounds bounds = room.bounds();
            // Jamais dans la salle d'arrivée, ni dans une salle non chargée ou trop petite.
            if ((start != null && bounds.contains(start))
                    || !level.hasChunksAt(bounds.min(), bounds.max())
                    || bounds.sizeX() < 6 || bounds.sizeZ() < 6 || bounds.sizeY() < 4) {
                continue;
            }
            roomTries++;
            for (int tries = 0; tries < WALLS_PER_ROOM; tries++) {
                Direction out = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                BlockPos wall = findWall(level, bounds, out, random);
                if (wall == null || !boxIsFree(level, wall, out, room, instance.rooms(), corridors, taken)) {
                    continue;
                }
                Optional<DungeonEntry> dungeon = Variety.dungeonOf(instance);
                DungeonRank rank = dungeon.map(DungeonEntry::rank).orElse(DungeonRank.E);
                Cache cache = carve(level, wall, out, instanceId,
                        dungeon.map(DungeonEntry::id).orElse(""), rank);
                caches.add(level, cache);
                SlrLog.debug("secret rooms: a cache behind {} in room {} of instance {}",
                        wall, room.roomId(), instanceId);
                return cache;
            }
        }
        return null;
    }

    /**
     * Cherche, sur le côté {@code out} de la salle, un bloc de mur qui convient
     * ({@link #isWall}), à une position tirée le long du mur.
     */
    @Nullable
    private static BlockPos findWall(ServerLevel level, DungeonInstanceSavedData.Bounds bounds,
            Direction out, RandomSource random) {
        BlockPos min = bounds.min();
        BlockPos max = bounds.max();
        boolean alongX = out.getAxis() == Direction.Axis.Z;
        // Axe parallèle au mur : on garde 2 blocs de marge aux coins.
        int lo = alongX ? min.getX() + 2 : min.getZ() + 2;
        int hi = alongX ? max.getX() - 2 : max.getZ() - 2;
        if (hi < lo) {
            return null;
        }
        int along = lo + random.nextInt(hi - lo + 1);
        // The default case covers NORTH, the only horizontal direction left.
        int plane = switch (out) {
            case EAST -> max.getX();
            case WEST -> min.getX();
            case SOUTH -> max.getZ();
            default -> min.getZ();
        };
        // On avance jusqu'à 4 blocs vers l'intérieur de la salle : le vrai mur est
        // parfois à l'intérieur de son contour.
        int ySpan = Math.min(max.getY() - 2, min.getY() + 6) - (min.getY() + 1);
        for (int depth = 0; depth < 4; depth++) {
            // Each step moves inward. East and south use the max coordinate, so inward is
            // decreasing; west and north use the min, so inward is increasing.
            int p = plane - depth * (out.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1);
            for (int dy = 0; dy <= ySpan; dy++) {
                BlockPos wall = alongX
                        ? new BlockPos(along, min.getY() + 1 + dy, p)
                        : new BlockPos(p, min.getY() + 1 + dy, along);
                if (isWall(level, wall, out)) {
                    return wall;
                }
            }
        }
        return null;
    }

    /** Un mur : plein sur deux blocs de haut, deux blocs d'air côté salle, sol plein dessous. */
    public static boolean isWall(ServerLevel level, BlockPos wall, Direction out) {
        // The inside cells are on the room side. The two air blocks are where a player stands
        // before the opening, and the block under them must be solid floor.
        BlockPos inside = wall.relative(out.getOpposite());
        return solidFull(level, wall)
                && solidFull(level, wall.above())
                && level.getBlockState(inside).isAir()
                && level.getBlockState(inside.above()).isAir()
                && solidFull(level, inside.below());
    }

    /** Bloc plein au rendu opaque, sans entité de bloc. */
    private static boolean solidFull(ServerLevel level, BlockPos pos) {
        // Blocks with a block entity are refused, so a wall or shell cell is never taken from a
        // container or similar block.
        BlockState state = level.getBlockState(pos);
        return !state.isAir()
                && !state.hasBlockEntity()
                && state.isSolidRender(level, pos);
    }

    /** La boîte du lieu : chargée, sans entité de bloc, hors couloirs et hors autres salles. */
    private static boolean boxIsFree(ServerLevel level, BlockPos wall, Direction out,
            DungeonInstanceSavedData.PlacedRoom own,
            List<DungeonInstanceSavedData.PlacedRoom> rooms,
            List<DungeonInstanceSavedData.Bounds> corridors, Set<BlockPos> taken) {
        // The wall is tested again here so the box check holds even for a position not found by
        // findWall.
        if (!isWall(level, wall, out)) {
            return false;
        }
        for (BlockPos pos : shape(wall, out).keySet()) {
            if (!level.isLoaded(pos) || level.getBlockEntity(pos) != null || taken.contains(pos)) {
                return false;
            }
            for (DungeonInstanceSavedData.Bounds corridor : corridors) {
                if (corridor.contains(pos)) {
                    return false;
                }
            }
            for (DungeonInstanceSavedData.PlacedRoom room : rooms) {
                if (room != own && room.bounds().contains(pos)) {
                    return false;
                }
            }
            // Dans la salle elle-même, hors ouverture, seules des cases pleines peuvent être prises.
            if (own.bounds().contains(pos)
                    && !pos.equals(wall) && !pos.equals(wall.above())
                    && !level.getBlockState(pos).isSolidRender(level, pos)) {
                return false;
            }
        }
        return true;
    }

    /** Les cases des lieux déjà posés dans cette dimension. */
    private static Set<BlockPos> taken(ServerLevel level, Caches caches) {
        Set<BlockPos> taken = new HashSet<>();
        String dimension = level.dimension().location().toString();
        for (Cache cache : caches.caches) {
            if (!cache.dimension.equals(dimension)) {
                continue;
            }
            BlockPos opening = BlockPos.of(cache.opening);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (opening.relative(dir, 2).asLong() == cache.chest) {
                    taken.addAll(shape(opening, dir).keySet());
                }
            }
        }
        return taken;
    }

    /** Ce que chaque case du lieu devient. */
    private enum Part { OPENING, SHELL, AIR, CHEST, LANTERN }

    /**
     * Les cases du lieu : deux d'ouverture dans le mur, puis, derrière, un bloc de 3 de
     * profond, 5 de large et 4 de haut dont l'intérieur (2 de profond, 3 de large, 2 de
     * haut) est creusé avec le coffre et la lanterne ; le reste est la coque.
     */
    private static Map<BlockPos, Part> shape(BlockPos wall, Direction out) {
        Direction side = out.getClockWise();
        // Insertion order is kept, with the two opening cells first. carve records cells in this
        // order, and restore undoes them backwards.
        Map<BlockPos, Part> cells = new LinkedHashMap<>();
        cells.put(wall, Part.OPENING);
        cells.put(wall.above(), Part.OPENING);
        // The shape has 2 opening cells plus 3 × 5 × 4 = 60 box cells, 62 in all. The interior is
        // d 1–2, s −1..1, h 0–1, which is 12 cells as high as the opening. The chest is at d 2 in
        // the centre and the lantern beside it at s 1, both standing on shell at h −1.
        for (int d = 1; d <= 3; d++) {
            for (int s = -2; s <= 2; s++) {
                for (int h = -1; h <= 2; h++) {
                    BlockPos cell = wall.relative(out, d).relative(side, s).above(h);
                    boolean interior = d <= 2 && Math.abs(s) <= 1 && h >= 0 && h <= 1;
                    Part part;
                    if (!interior) {
                        part = Part.SHELL;
                    } else if (d == 2 && s == 0 && h == 0) {
                        part = Part.CHEST;
                    } else if (d == 2 && s == 1 && h == 0) {
                        part = Part.LANTERN;
                    } else {
                        part = Part.AIR;
                    }
                    cells.put(cell, part);
                }
            }
        }
        return cells;
    }

    /**
     * Pose le lieu : la coque, l'air, la lanterne, l'ouverture fissurée, le coffre —
     * l'ancien état de chaque case modifiée est mémorisé.  Le coffre est ensuite rempli.
     */
    public static Cache carve(ServerLevel level, BlockPos wall, Direction out,
            String instanceId, String dungeonId, DungeonRank rank) {
        // Read before the loop because the first cells carved are the wall itself and the block
        // above it. Reading later would see the cracked opening instead of the original material.
        BlockState wallState = level.getBlockState(wall);
        // La coque prend la matière du mur, sinon des briques de pierre.
        BlockState shell = wallState.isSolidRender(level, wall) && !wallState.hasBlockEntity()
                ? wallState : Blocks.STONE_BRICKS.defaultBlockState();
        // The chest sits two blocks out from the wall, which is the cell shape() marks CHEST and
        // where fill looks. createdAt uses overworld time, the same clock sweep reads, so ages
        // compare across dimensions.
        Cache cache = new Cache(level.dimension().location().toString(), instanceId, dungeonId,
                rank.id(), wall.asLong(), wall.relative(out, 2).asLong(),
                level.getServer().overworld().getGameTime());
        for (Map.Entry<BlockPos, Part> entry : shape(wall, out).entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState before = level.getBlockState(pos);
            BlockState placed = switch (entry.getValue()) {
                case OPENING -> cracked(before);
                // Solid-render blocks already in the shell are kept, so only gaps take shell
                // material.
                case SHELL -> before.isSolidRender(level, pos) ? before : shell;
                case AIR -> Blocks.AIR.defaultBlockState();
                case CHEST -> Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, out.getOpposite());
                case LANTERN -> Blocks.LANTERN.defaultBlockState();
            };
            // A block state is one shared instance per block and property set, so identity is
            // enough here. A cell that would not change is skipped and never recorded, and restore
            // never touches it.
            if (before == placed) {
                continue;
            }
            cache.cells.add(new Cell(pos.asLong(), before, placed));
            // UPDATE_CLIENTS sends the change without neighbour updates, so carving does not set
            // off the blocks around it.
            level.setBlock(pos, placed, Block.UPDATE_CLIENTS);
        }
        // This runs after the loop so the chest block and its block entity exist. If no
        // ChestBlockEntity is there, fill does nothing.
        fill(level, wall.relative(out, 2), dungeonId, rank);
        return cache;
    }

    /** La variante fissurée du matériau ; à défaut, des briques de pierre fissurées. */
    static BlockState cracked(BlockState wall) {
        Block block = wall.getBlock();
        if (block == Blocks.DEEPSLATE_BRICKS || block == Blocks.POLISHED_DEEPSLATE
                || block == Blocks.DEEPSLATE) {
            return Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        }
        if (block == Blocks.DEEPSLATE_TILES) {
            return Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        }
        if (block == Blocks.NETHER_BRICKS || block == Blocks.RED_NETHER_BRICKS
                || block == Blocks.NETHERRACK) {
            return Blocks.CRACKED_NETHER_BRICKS.defaultBlockState();
        }
        if (block == Blocks.POLISHED_BLACKSTONE_BRICKS || block == Blocks.BLACKSTONE
                || block == Blocks.POLISHED_BLACKSTONE) {
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    }

    /** Le coffre du lieu : la table {@code _shrine} du donjon, essence, cristaux et bonus, dans des cases au hasard. */
    private static void fill(ServerLevel level, BlockPos pos, String dungeonId, DungeonRank rank) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return;
        }
        List<ItemStack> loot = new ArrayList<>();
        // A blank dungeon id, which carve receives when the instance has no dungeon entry, skips
        // the shrine table. Otherwise an id d reads slrdungeons:chests/d_shrine.
        if (!dungeonId.isBlank()) {
            loot.addAll(EventSupport.roll(level,
                    ResourceLocation.fromNamespaceAndPath("slrdungeons", "chests/"
                            + dungeonId + "_shrine"), pos));
        }
        loot.add(Variety.essence(HunterItemRules.essenceFor(rank)));
        // 2 + nextInt(3) gives 2, 3 or 4 crystals.
        loot.add(EventSupport.crystals(rank, 2 + level.getRandom().nextInt(3)));
        RandomSource random = level.getRandom();
        if (random.nextDouble() < 0.30) {
            loot.add(new ItemStack(ModItems.MAP_FRAGMENT.get()));
        }
        if (random.nextDouble() < 0.08) {
            loot.add(new ItemStack(ModItems.GOLDEN_KEY.get()));
        }

        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < chest.getContainerSize(); i++) {
            slots.add(i);
        }
        Collections.shuffle(slots, new Random(random.nextLong()));
        int cursor = 0;
        // Stacks beyond the chest's slot count are dropped. Null or empty stacks use no slot.
        for (ItemStack stack : loot) {
            if (stack != null && !stack.isEmpty() && cursor < slots.size()) {
                chest.setItem(slots.get(cursor++), stack);
            }
        }
        chest.setChanged();
    }

    // --- Le geste : clic droit, clic gauche chargé, ou minage -------------------------------------

    /** Clic droit de la main principale sur l'ouverture : elle s'ouvre. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event is handled, so the off-hand event for the same click is
        // ignored.
        if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getLevel() instanceof ServerLevel level)
                || !SlrWorlds.inADungeon(level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (open(player, level, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Clic gauche : ouvre si l'attaque est chargée à 90 %, sinon le mur sonne creux. */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Only the start of a left click is handled, so holding the button does not repeat the
        // check.
        if (event.getLevel().isClientSide()
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !(event.getLevel() instanceof ServerLevel level)
                || !SlrWorlds.inADungeon(level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Caches caches = Caches.get(level);
        Cache cache = caches.caches.isEmpty() ? null : caches.openingAt(level, event.getPos());
        if (cache == null || cache.opened) {
            return;   // pas une ouverture fermée : le clic suit son cours
        }
        // At 90 % charge or more the opening gives way, and cancelling keeps the click from going
        // on to mine. A weaker hit only shows the message and lets the click continue.
        if (player.getAttackStrengthScale(0.5F) >= 0.90F) {
            open(player, level, event.getPos());
            event.setCanceled(true);
        } else {
            player.displayClientMessage(Component.translatable("message.slrdungeons.secret.hollow")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** Casser l'ouverture l'ouvre au lieu de la casser. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SlrWorlds.inADungeon(level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Cancelling stops the block from breaking. Once a cache is opened, open returns false and
        // a later break goes ahead normally.
        if (open(player, level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Ouvre le lieu dont l'ouverture est à cette position, s'il y en a un. */
    public static boolean open(@Nullable ServerPlayer player,
            ServerLevel level, BlockPos pos) {
        Caches caches = Caches.get(level);
        Cache cache = caches.caches.isEmpty() ? null : caches.openingAt(level, pos);
        if (cache == null) {
            return false;
        }
        return openCache(player, level, cache, caches);
    }

    /** Ouvre le lieu, une seule fois : l'ouverture tombe, sons, titre et signal de quête. */
    public static boolean openCache(@Nullable ServerPlayer player,
            ServerLevel level, Cache cache, @Nullable Caches caches) {
        if (cache.opened) {
            return false;
        }
        // The flag is set before any block changes, so a second call returns false. When caches is
        // null, nothing is marked dirty here.
        cache.opened = true;
        if (caches != null) {
            caches.setDirty();
        }
        BlockPos lower = BlockPos.of(cache.opening);
        var batch = ParticleBatch.broadcast(level);
        for (BlockPos pos : new BlockPos[] { lower, lower.above() }) {
            BlockState state = level.getBlockState(pos);
            // An opening block that is already air gets no particles and is not set again.
            if (state.isAir()) {
                continue;
            }
            batch.particles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 24, 0.3, 0.3, 0.3, 0.05);
            // UPDATE_ALL here, unlike the carve, so neighbouring blocks react to the opening.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Les particules partent en un seul envoi pour tout le niveau.
        batch.send();
        level.playSound(null, lower, ModSounds.FX_RUBBLE.get(), SoundSource.BLOCKS, 1.4F, 0.82F);
        level.playSound(null, lower, ModSounds.FX_CHIME.get(), SoundSource.BLOCKS, 1.6F, 1.1F);
        if (player != null) {
            EventSupport.title(player, Component.empty(),
                    Component.translatable("title.slrdungeons.secret.found")
                            .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.translatable("message.slrdungeons.secret.found")
                    .withStyle(ChatFormatting.GOLD));
            QuestSignals.emit(player, "place_discovered", PLACE_ID);
        }
        return true;
    }

    // --- L'Œil du chasseur : des particules près des ouvertures fermées ---------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SlrPoll.due(player, GLINT_POLL)
                || !SlrWorlds.inADungeon(player.level())
                || !RelicHandler.carries(player, Relic.HUNTERS_EYE)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Caches caches = Caches.get(level);
        if (caches.caches.isEmpty()) {
            return;
        }
        String dimension = level.dimension().location().toString();
        // Paquet créé seulement s'il y a quelque chose à montrer, envoyé au seul porteur.
        ParticleBatch batch = null;
        // 16 squared is 256, compared with distanceToSqr so no square root is needed.
        double reach = GLINT_RANGE * GLINT_RANGE;
        for (Cache cache : caches.caches) {
            // The data is world-wide, so caches in other dimensions are filtered out by name.
            if (cache.opened || !cache.dimension.equals(dimension)) {
                continue;
            }
            BlockPos at = BlockPos.of(cache.opening);
            // The point aimed at is Y + 1, between the two opening blocks.
            if (player.distanceToSqr(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5) > reach) {
                continue;
            }
            if (batch == null) {
                batch = ParticleBatch.to(level, player);
            }
            batch.particles(ParticleTypes.END_ROD,
                    at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 3, 0.35, 0.6, 0.35, 0.005);
            batch.particles(ParticleTypes.ENCHANT,
                    at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 8, 0.4, 0.7, 0.4, 0.2);
        }
        if (batch != null) {
            batch.send();
        }
    }

    // --- Le nettoyeur : remet en état les lieux orphelins ou vieux --------------------------------

    private static void sweep(MinecraftServer server, Caches caches) {
        long now = server.overworld().getGameTime();
        Iterator<Cache> it = caches.caches.iterator();
        while (it.hasNext()) {
            Cache cache = it.next();
            DungeonInstanceSavedData.Instance live = Variety.instance(server, cache.instance);
            boolean orphan = live == null;
            // A cache whose instance is gone is restored at the next sweep whatever its age. A
            // live one is restored only once STALE_AGE (144 000 ticks, 2 h at 20 ticks/s) has
            // passed.
            if (!orphan && now - cache.createdAt < STALE_AGE) {
                continue;
            }
            ServerLevel level = server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(cache.dimension)));
            // A missing level or an unloaded chunk leaves the entry in place for a later sweep.
            if (level != null && restore(level, cache)) {
                it.remove();
                caches.setDirty();
                continue;
            }
            // Chunk non chargée : on réessaiera plus tard, sauf passé FORGET_AGE.
            if (now - cache.createdAt > FORGET_AGE) {
                SlrLog.debug("secret rooms: forgot a cache at {} never loaded again",
                        BlockPos.of(cache.opening));
                it.remove();
                caches.setDirty();
            }
        }
    }

    /**
     * Remet chaque case à l'ancien état — {@code false} si une chunk manque, et on
     * recommencera au prochain nettoyage.
     */
    public static boolean restore(ServerLevel level, Cache cache) {
        // Every cell's chunk is checked first, so a cache is never restored in part while some of
        // its chunks are missing.
        for (Cell cell : cache.cells) {
            if (!level.isLoaded(BlockPos.of(cell.pos))) {
                return false;
            }
        }
        // Dans l'ordre inverse de la pose.
        for (int i = cache.cells.size() - 1; i >= 0; i--) {
            Cell cell = cache.cells.get(i);
            BlockPos pos = BlockPos.of(cell.pos);
            BlockState now = level.getBlockState(pos);
            // L'ouverture percée par l'ouverture du lieu compte comme la nôtre.
            boolean blown = cache.opened && cell.placed.getBlock() != Blocks.AIR
                    && now.isAir()
                    && (pos.asLong() == cache.opening
                        || pos.asLong() == BlockPos.of(cache.opening).above().asLong());
            // Seules les cases encore telles qu'on les a posées (ou le coffre) sont remises.
            if (now == cell.placed || blown
                    || (cell.placed.getBlock() == Blocks.CHEST && now.getBlock() == Blocks.CHEST)) {
                BlockEntity toDrop = level.getBlockEntity(pos);
                // The contents are cleared before the block is replaced, so removing the chest
                // does not spill its items into the world.
                if (toDrop instanceof Container container) {
                    container.clearContent();
                }
                level.setBlock(pos, cell.before, Block.UPDATE_CLIENTS);
            }
        }
        // This returns true even when some cells were skipped as changed; sweep then drops the
        // cache either way.
        return true;
    }

    // --- Cycle de vie -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // PENDING and ARMED live only in memory. Pending instances were never marked drawn, so
        // after a restart the next arrival rolls for them again.
        PENDING.clear();
        ARMED.clear();
    }

    /** (total, percés). */
    static int[] counts(ServerLevel anyLevel) {
        Caches data = Caches.get(anyLevel);
        int opened = 0;
        for (Cache cache : data.caches) {
            if (cache.opened) {
                opened++;
            }
        }
        return new int[] { data.caches.size(), opened };
    }

    // --- Données : un lieu, c'est la liste de ses cases + la position du coffre -------------------

    /** Une case du lieu : sa position, ce qu'il y avait et ce qu'on y a mis. */
    public record Cell(long pos, BlockState before, BlockState placed) {}

    /** Un lieu caché, tel qu'il vit dans {@link Caches}. */
    public static final class Cache {
        final String dimension;
        final String instance;   // l'instance hôte
        final String dungeonId;   // pour la table {@code _shrine} du coffre
        final String rank;   // le rang du coffre
        final long opening;   // la base de l'ouverture fissurée — l'identité du lieu
        final long chest;
        final long createdAt;   // temps de jeu de l'overworld à la création
        boolean opened;
        final List<Cell> cells = new ArrayList<>();

        Cache(String dimension, String instance, String dungeonId, String rank,
                long opening, long chest, long createdAt) {
            this.dimension = dimension;
            this.instance = instance;
            this.dungeonId = dungeonId;
            this.rank = rank;
            this.opening = opening;
            this.chest = chest;
            this.createdAt = createdAt;
        }

        /** La base de l'ouverture fissurée. */
        public net.minecraft.core.BlockPos openingPos() {
            return BlockPos.of(opening);
        }

        /** Le coffre du lieu. */
        public net.minecraft.core.BlockPos chestPos() {
            return BlockPos.of(chest);
        }

        /** Ouvert par un joueur. */
        public boolean opened() {
            return opened;
        }

        /** Les cases du lieu. */
        public List<Cell> cells() {
            return cells;
        }
    }

    /**
     * Les lieux cachés du monde, et les instances déjà tirées, sauvegardés avec
     * l'overworld.
     */
    public static final class Caches extends SavedData {

        private static final String NAME = "slrdungeons_secret_rooms";
        private static final int DECIDED_CAP = 512;

        final List<Cache> caches = new ArrayList<>();
        // Les instances déjà tirées, bornées à DECIDED_CAP : les plus anciennes sortent d'abord.
        final LinkedHashSet<String> decided = new LinkedHashSet<>();

        static Caches get(ServerLevel level) {
            // This is always stored on the overworld whatever level is passed, so one set serves
            // every dimension. That is why each cache carries a dimension string.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Caches::new, Caches::load), NAME);
        }

        /** L'instance a-t-elle déjà été tirée. */
        boolean isDecided(String instance) {
            return decided.contains(instance);
        }

        /** Inscrit une instance comme tirée ; {@code false} si elle l'était déjà. */
        boolean decide(String instance) {
            // An id already present is not moved, so it keeps its place in the eviction order.
            if (!decided.add(instance)) {
                return false;
            }
            // A LinkedHashSet iterates in insertion order, so eviction starts at the oldest; the
            // 513th id pushes out the first. An evicted instance can be rolled again when a player
            // next arrives.
            Iterator<String> it = decided.iterator();
            while (decided.size() > DECIDED_CAP && it.hasNext()) {
                it.next();
                it.remove();
            }
            setDirty();
            return true;
        }

        /** Nombre de lieux de l'instance. */
        int countFor(String instance) {
            int count = 0;
            for (Cache cache : caches) {
                if (cache.instance.equals(instance)) {
                    count++;
                }
            }
            return count;
        }

        void add(ServerLevel level, Cache cache) {
            caches.add(cache);
            setDirty();
        }

        /** Le lieu dont l'ouverture (bas ou haut) est à cette position, dans la dimension du niveau. */
        @Nullable
        Cache openingAt(ServerLevel level, BlockPos pos) {
            String dimension = level.dimension().location().toString();
            long base = pos.asLong();
            // A click on the upper opening block finds the cache through pos.below().
            long loweredBase = pos.below().asLong();
            for (Cache cache : caches) {
                if ((cache.opening == base || cache.opening == loweredBase)
                        && cache.dimension.equals(dimension)) {
                    return cache;
                }
            }
            return null;
        }

        private static Caches load(CompoundTag tag, HolderLookup.Provider registries) {
            Caches data = new Caches();
            HolderLookup.RegistryLookup<Block> blocks =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup();
            // Tag type 10 is compound, and type 8 further down is string. A missing list reads as
            // empty.
            ListTag list = tag.getList("caches", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                Cache cache = new Cache(entry.getString("dimension"), entry.getString("instance"),
                        entry.getString("dungeon"), entry.getString("rank"), entry.getLong("opening"),
                        entry.getLong("chest"), entry.getLong("created"));
                cache.opened = entry.getBoolean("opened");
                ListTag cells = entry.getList("cells", 10);
                for (int j = 0; j < cells.size(); j++) {
                    CompoundTag cell = cells.getCompound(j);
                    cache.cells.add(new Cell(cell.getLong("pos"),
                            NbtUtils.readBlockState(blocks, cell.getCompound("before")),
                            NbtUtils.readBlockState(blocks, cell.getCompound("placed"))));
                }
                data.caches.add(cache);
            }
            ListTag decided = tag.getList("decided", 8);
            for (int i = 0; i < decided.size(); i++) {
                data.decided.add(decided.getString(i));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Cache cache : caches) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dimension", cache.dimension);
                entry.putString("instance", cache.instance);
                entry.putString("dungeon", cache.dungeonId);
                entry.putString("rank", cache.rank);
                entry.putLong("opening", cache.opening);
                entry.putLong("chest", cache.chest);
                entry.putLong("created", cache.createdAt);
                entry.putBoolean("opened", cache.opened);
                ListTag cells = new ListTag();
                for (Cell cell : cache.cells) {
                    CompoundTag out = new CompoundTag();
                    out.putLong("pos", cell.pos);
                    out.put("before", NbtUtils.writeBlockState(cell.before));
                    out.put("placed", NbtUtils.writeBlockState(cell.placed));
                    cells.add(out);
                }
                entry.put("cells", cells);
                list.add(entry);
            }
            tag.put("caches", list);
            ListTag decided = new ListTag();
            for (String instance : this.decided) {
                decided.add(net.minecraft.nbt.StringTag.valueOf(instance));
            }
            tag.put("decided", decided);
            return tag;
        }
    }
}
