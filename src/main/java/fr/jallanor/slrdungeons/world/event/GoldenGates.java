package fr.jallanor.slrdungeons.world.event;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;

import org.joml.Vector3f;

/**
 * The Golden Gate: an overworld gate bound to one of our dungeons may turn GOLD when it
 * is first considered, with a chance set by a game rule. Mechanics:
 *
 * <ul>
 *   <li><b>Shimmer</b> - every {@link #POLL} ticks the gold gate emits gold dust, and a
 *       wax pulse every 3 seconds, visible within 64 blocks. Coming within 32 blocks
 *       emits {@code place_discovered} once per hunter.</li>
 *   <li><b>Announcement</b> - the opening goes to the news feed and to hunters within
 *       the gate range.</li>
 *   <li><b>Treasure</b> - when the boss of the run entered through the gate dies, a
 *       treasure chest is placed at the boss with gate essence, gate crystals and maybe
 *       a map fragment or a strange crystal.</li>
 *   <li><b>Sealed chest</b> - that chest is sealed: a Golden Key opens it for an extra
 *       roll, and the key is spent.</li>
 * </ul>
 *
 * Gates are tracked by entity UUID; the golden mark lives in the entity's NBT
 * ({@link #TAG_GOLDEN}). A gate is considered at most once.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GoldenGates {
    public static final String EVENT_ID = "golden_gate";
    public static final String PLACE_ID = "golden_gate";
    public static final String TAG_GOLDEN = "slrdungeons_golden_gate";
    private static final String TAG_CONSIDERED = "slrdungeons_golden_considered";
    /**
     * Persistent-data key read from the gate entity to learn its SoloCraft instance.
     */
    private static final String GATE_INSTANCE = "slr_datapack_gate_instance";
    static final ResourceLocation TREASURE_TABLE = EventSupport.id("chests/event_golden_gate");
    static final ResourceLocation SEALED_TABLE = EventSupport.id("chests/event_golden_gate_sealed");
    private static final int POLL = 20;
    /**
     * Most golden gates tracked at once; a newcomer past this needs an eviction.
     */
    private static final int TRACK_CAP = 16;
    /**
     * Most seal records kept; the oldest is dropped past this.
     */
    private static final int SEAL_CAP = 64;
    private static final double SHIMMER_RANGE = 64.0;
    private static final double DISCOVER_RANGE = 32.0;
    private static final double WITNESS_RANGE = 128.0;
    private static final double TITLE_RANGE = 96.0;
    private static final double CLEAR_RANGE = 128.0;
    /** How long an entered run keeps its tracker without the gate being seen. */
    private static final long ENTERED_MEMORY = 72000L;
    private static final int DEFAULT_PERCENT = 3;
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.12f), 1.6f);
    /** Ticks between a gate click and the arrival it may explain. */
    private static final int CLICK_MEMORY = 400;

    private GoldenGates() {}

    /** Tracked golden gates and the sealed treasure chests placed for them. */
    static final class GoldenData extends SavedData {
        private static final String NAME = "slrdungeons_golden_gates";

        final List<Golden> gates = new ArrayList<>();
        /** Sealed chests handed out this save, oldest first - capped at {@link #SEAL_CAP}. */
        final List<Seal> seals = new ArrayList<>();

        static GoldenData get(ServerLevel level) {
            // Data always lives in the overworld's storage, whatever level is passed, so calls
            // made from a dungeon level see the same gates and seals.
            return level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(GoldenData::new, GoldenData::load), NAME);
        }

        @Nullable
        Golden find(UUID gate) {
            for (Golden golden : gates) {
                if (golden.gate.equals(gate)) return golden;
            }
            return null;
        }

        /**
         * Free one slot: prefer unentered gates whose entity is not loaded; then any
         * unloaded gate that was rewarded or not seen for {@link #ENTERED_MEMORY} ticks.
         * A tracker full of loaded gates refuses a newcomer.
         */
        boolean evictOne(ServerLevel server) {
            Iterator<Golden> it = gates.iterator();
            while (it.hasNext()) {
                Golden golden = it.next();
                // getEntity only finds entities loaded in this level, so a null here means the
                // gate is not in memory, not that it is gone.
                if (golden.instance.isEmpty() && server.getEntity(golden.gate) == null) {
                    it.remove();
                    setDirty();
                    return true;
                }
            }
            long now = server.getGameTime();
            it = gates.iterator();
            while (it.hasNext()) {
                Golden golden = it.next();
                // A gate whose entity is still loaded is never evicted, even when rewarded or
                // stale.
                if (server.getEntity(golden.gate) == null
                        && (golden.rewarded || now - golden.lastSeen > ENTERED_MEMORY)) {
                    it.remove();
                    setDirty();
                    return true;
                }
            }
            return false;
        }

        /** The seal guarding this block, if any. */
        @Nullable
        Seal sealAt(ServerLevel server, BlockPos pos) {
            String dim = server.dimension().location().toString();
            long packed = pos.asLong();
            // A seal is keyed by dimension name plus packed position, so equal coordinates in two
            // dimensions are distinct seals.
            for (Seal seal : seals) {
                if (seal.pos == packed && seal.dimension.equals(dim)) return seal;
            }
            return null;
        }

        void addSeal(Seal seal) {
            while (seals.size() >= SEAL_CAP) seals.remove(0);
            seals.add(seal);
        }

        void removeSeal(ServerLevel server, BlockPos pos) {
            Seal seal = sealAt(server, pos);
            if (seal != null) {
                seals.remove(seal);
                setDirty();
            }
        }

        private static GoldenData load(CompoundTag tag, HolderLookup.Provider provider) {
            GoldenData data = new GoldenData();
            ListTag list = tag.getList("gates", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Entries without a gate UUID are skipped. Missing keys read as empty or zero, so
                // an old entry loads as never entered, not rewarded, last seen at tick 0.
                if (!entry.hasUUID("gate")) continue;
                Golden golden = new Golden(entry.getUUID("gate"), BlockPos.of(entry.getLong("pos")),
                        entry.getString("dungeon"), entry.getString("rank"));
                golden.instance = entry.getString("instance");
                golden.rewarded = entry.getBoolean("rewarded");
                golden.lastSeen = entry.getLong("seen_at");
                // NbtUtils.createUUID writes an int-array tag, so the list is read with that
                // element type.
                ListTag seen = entry.getList("seen", Tag.TAG_INT_ARRAY);
                for (int j = 0; j < seen.size(); j++) golden.seen.add(NbtUtils.loadUUID(seen.get(j)));
                data.gates.add(golden);
            }
            ListTag sealList = tag.getList("seals", Tag.TAG_COMPOUND);
            for (int i = 0; i < sealList.size(); i++) {
                CompoundTag entry = sealList.getCompound(i);
                data.seals.add(new Seal(entry.getString("dimension"), entry.getLong("pos"),
                        entry.getString("rank")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag list = new ListTag();
            for (Golden golden : gates) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("gate", golden.gate);
                entry.putLong("pos", golden.pos.asLong());
                entry.putString("dungeon", golden.dungeonId);
                entry.putString("rank", golden.rank);
                entry.putString("instance", golden.instance);
                entry.putBoolean("rewarded", golden.rewarded);
                entry.putLong("seen_at", golden.lastSeen);
                ListTag seen = new ListTag();
                for (UUID uuid : golden.seen) seen.add(NbtUtils.createUUID(uuid));
                entry.put("seen", seen);
                list.add(entry);
            }
            tag.put("gates", list);
            ListTag sealList = new ListTag();
            for (Seal seal : seals) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dimension", seal.dimension);
                entry.putLong("pos", seal.pos);
                entry.putString("rank", seal.rank);
                sealList.add(entry);
            }
            tag.put("seals", sealList);
            return tag;
        }
    }

    /** One chest standing in the world, unlocked only by a Golden Key. */
    record Seal(String dimension, long pos, String rank) {}

    /** One golden gate's record. Plain class: mutated, then marked dirty. */
    static final class Golden {
        final UUID gate;
        BlockPos pos;
        /** Dungeon the gate leads to. */
        final String dungeonId;
        final String rank;
        /** SoloCraft dungeon instance once entered; empty = never entered. */
        String instance = "";
        /** The boss's reward has been paid out - one treasure per opening. */
        boolean rewarded;
        /** Last game time the gate entity was seen. */
        long lastSeen;
        /** Players who discovered the gate (capped) - the discovery signal fires once each. */
        final Set<UUID> seen = new HashSet<>();

        Golden(UUID gate, BlockPos pos, String dungeonId, String rank) {
            this.gate = gate;
            this.pos = pos;
            this.dungeonId = dungeonId;
            this.rank = rank;
        }
    }

    // == Selection =======================================================================

    /**
     * SoloCraft reload hook: maybe gild the gate. Runs once per gate (guarded by a
     * persistent flag). Manual gates that were not seeded, generated gates and red
     * gates are left untouched.
     */
    public static void consider(DatapackGateEntity gate) {
        // Only overworld gates can turn golden; gates in any other dimension are never marked as
        // considered and so come up again later.
        if (!(gate.level() instanceof ServerLevel server) || server.dimension() != Level.OVERWORLD) return;
        var tag = gate.getPersistentData();
        if (tag.getBoolean(TAG_CONSIDERED)) return;
        // Marked before the rule checks: a given gate comes up once only.
        tag.putBoolean(TAG_CONSIDERED, true);
        if (!SlrGameRules.enabled(server, SlrGameRules.GOLDEN_GATES, true)
                || !SlrGameRules.enabled(server, SlrGameRules.DUNGEONS,
                SlrConfig.customDungeonsEnabled())) {
            return;
        }
        // Manually placed gates are skipped unless they were seeded.
        if (DatapackDungeonGateHandler.isManual(gate)
                && !tag.getBoolean("slrdungeons_seeded_gate")) return;
        Optional<DungeonEntry> entry = boundDungeon(gate);
        // Red gates and generated gates are never gilded.
        if (entry.isEmpty() || entry.get().redGate() || DatapackDungeonGateHandler.isGenerated(gate)) {
            return;
        }
        int percent = SlrGameRules.count(server, SlrGameRules.GOLDEN_GATE_PERCENT,
                DEFAULT_PERCENT);
        // nextInt(100) yields 0..99, so a percent of 3 gilds on 0, 1 or 2, a 3% chance; 0 or less
        // never gilds, and 100 or more always does.
        if (percent <= 0 || server.getRandom().nextInt(100) >= percent) return;
        gild(server, gate, entry.get());
    }

    /**
     * Mark one gate golden: tracks it, posts the news and announces the opening.
     * Returns false when the tracker is full and nothing can be evicted.
     */
    public static boolean gild(ServerLevel server, DatapackGateEntity gate, DungeonEntry entry) {
        GoldenData data = GoldenData.get(server);
        // Already tracked counts as success, so gilding the same gate twice adds no second record,
        // news post or announcement.
        if (data.find(gate.getUUID()) != null) return true;
        if (data.gates.size() >= TRACK_CAP) {
            // Evict BEFORE marking the entity: a refusal must leave no half-golden gate.
            if (!data.evictOne(server)) {
                SlrLog.debug("golden gates: {} left ordinary, {} already tracked",
                        entry.id(), TRACK_CAP);
                return false;
            }
        }
        // Set again here because gild can be called directly, without consider, and a gilded gate
        // must never be rolled a second time.
        gate.getPersistentData().putBoolean(TAG_CONSIDERED, true);
        gate.getPersistentData().putBoolean(TAG_GOLDEN, true);
        Golden golden = new Golden(gate.getUUID(), gate.blockPosition(),
                entry.id(), entry.rank().id());
        golden.lastSeen = server.getGameTime();
        data.gates.add(golden);
        data.setDirty();
        NewsFeed.goldenGateOpened(server, entry.id(), entry.rank(), gate.blockPosition());
        announce(server, gate, entry);
        SlrLog.debug("golden gates: a rank-{} gate to {} opened gold at {}",
                entry.rank().id(), entry.id(), gate.blockPosition());
        return true;
    }

    /** True for a gate carrying the golden gate mark. */
    public static boolean isGolden(Entity entity) {
        return entity.getPersistentData().getBoolean(TAG_GOLDEN);
    }

    /** Number of golden gates currently tracked in this save. */
    public static int tracked(ServerLevel anyLevel) {
        return GoldenData.get(anyLevel).gates.size();
    }

    /** The gate's dungeon, when it is bound to one of ours. */
    private static Optional<DungeonEntry> boundDungeon(DatapackGateEntity gate) {
        // Only bindings in the slrdungeons namespace count; the path is looked up as a dungeon id.
        return DatapackDungeonGateHandler.binding(gate).filter(id -> "slrdungeons".equals(id.getNamespace()))
                .map(ResourceLocation::getPath).flatMap(ContentIndex::dungeon);
    }

    // == Tracking ========================================================================

    /**
     * Keep the shimmer alive for every known golden gate in this save: steady gold dust
     * plus a wax pulse every 3 seconds, discovery for anyone within range. Drops trackers
     * whose gate is gone from a loaded chunk, unless an entered run still holds them.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel server)) return;
        // POLL is 20, so the loop runs once a second of game time.
        if (server.dimension() != Level.OVERWORLD || server.getGameTime() % POLL != 0) return;
        GoldenData data = GoldenData.get(server);
        if (data.gates.isEmpty()) return;
        long now = server.getGameTime();
        // Game time here is always a multiple of 20, so every third poll is a multiple of 60: the
        // wax pulse comes every 3 seconds.
        boolean pulse = now % 60 == 0;
        Iterator<Golden> it = data.gates.iterator();
        while (it.hasNext()) {
            Golden golden = it.next();
            Entity found = server.getEntity(golden.gate);
            if (!(found instanceof DatapackGateEntity gate) || gate.isRemoved()) {
                // A chunk not loaded keeps the tracker: the gate may simply not be in memory.
                boolean chunkLoaded = server.isLoaded(golden.pos)
                        && server.areEntitiesLoaded(ChunkPos.asLong(golden.pos));
                // An entered run keeps its tracker until rewarded or not seen for
                // ENTERED_MEMORY ticks.
                boolean running = !golden.instance.isEmpty()
                        && !golden.rewarded
                        && now - golden.lastSeen <= ENTERED_MEMORY;
                if (!chunkLoaded || running) continue;
                it.remove();
                data.setDirty();
                continue;
            }
            golden.lastSeen = now;
            // The position is refreshed each poll so the chunk check above follows the gate if it
            // moves.
            golden.pos = gate.blockPosition();
            data.setDirty();
            // Pick up the SoloCraft instance id once the gate carries one, so the boss
            // can be matched to this gate.
            String instanceTag = gate.getPersistentData().getString(GATE_INSTANCE);
            // The gate's own instance tag wins over one recorded from a click; a blank tag never
            // clears a recorded instance.
            if (!instanceTag.isBlank() && !instanceTag.equals(golden.instance)) {
                golden.instance = instanceTag;
                data.setDirty();
            }
            if (shimmer(server, gate, golden, pulse)) data.setDirty();
        }
    }

    /** A golden gate right-clicked by a hunter, matched against the dimension change that follows. */
    private record Click(UUID gate, int tick) {}

    /**
     * In memory only, keyed by player UUID: a newer click by the same player replaces the older
     * one, and nothing survives a restart.
     */
    private static final Map<UUID, Click> CLICKS = new HashMap<>();

    @SubscribeEvent
    public static void onGateClick(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getTarget() instanceof DatapackGateEntity gate) || !isGolden(gate)) return;
        MinecraftServer server = event.getEntity().getServer();
        if (server == null) return;
        // Bounded in case arrivals never follow.
        if (CLICKS.size() > 64) CLICKS.clear();
        CLICKS.put(event.getEntity().getUUID(),
                new Click(gate.getUUID(), server.getTickCount()));
    }

    /** Arrival in a dungeon: record the run if it followed a recent click on a golden gate. */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Cheap exit, since dimension changes happen for every player.
        if (CLICKS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Consume the click either way.
        Click click = CLICKS.remove(player.getUUID());
        if (click == null
                || player.server.getTickCount() - click.tick() > CLICK_MEMORY
                || !SlrWorlds.inADungeon(player.level())) {
            return;
        }
        String instance = player.getPersistentData().getString("slr_dungeon_instance");
        // The run's instance id is read from the player's persistent data; without it no link is
        // made.
        if (instance.isBlank()) return;
        GoldenData data = GoldenData.get(player.serverLevel());
        Golden golden = data.find(click.gate());
        // Only the first arrival records the instance; later runs through the same gate keep the
        // first one.
        if (golden == null || !golden.instance.isEmpty()) return;
        golden.instance = instance;
        data.setDirty();
    }

    /** True when this SoloCraft instance was entered through one of our golden gates. */
    public static boolean isGoldenInstance(ServerLevel level, String instanceId) {
        // Null or blank never matches, so the empty instance of unentered gates cannot count as
        // golden.
        if (instanceId == null || instanceId.isBlank()) return false;
        for (Golden golden : GoldenData.get(level).gates) {
            if (instanceId.equals(golden.instance)) return true;
        }
        return false;
    }

    /** A server stops: forget the pending clicks. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CLICKS.clear();
    }

    /** One shimmer for every hunter in range; returns true if new discoverers were recorded. */
    private static boolean shimmer(ServerLevel server, DatapackGateEntity gate, Golden golden, boolean pulse) {
        double x = gate.getX();
        // Effects are centred at half the gate's bounding-box height.
        double y = gate.getY() + gate.getBbHeight() * 0.5;
        double z = gate.getZ();
        Vec3 spot = new Vec3(x, y, z);
        boolean changed = false;
        for (ServerPlayer hunter : SlrPlayers.in(server)) {
            double distance = hunter.distanceToSqr(spot);
            // Squared distances avoid a square root per hunter: 64 blocks compares against 4096.
            if (distance > SHIMMER_RANGE * SHIMMER_RANGE) continue;
            // The long-distance flag lets the dust reach hunters beyond the client's normal
            // particle range.
            server.sendParticles(hunter, GOLD, true, x, y, z, 10, 0.8, 1.3, 0.8, 0.0);
            if (pulse) {
                server.sendParticles(hunter, ParticleTypes.WAX_ON, true, x, y, z, 5, 0.9, 1.4, 0.9, 0.02);
            }
            // Spectators see the shimmer but never count as discoverers.
            if (hunter.isSpectator() || distance > DISCOVER_RANGE * DISCOVER_RANGE) continue;
            // Size is checked before adding, so the set never exceeds 64; once full, no new hunter
            // gets the discovery signal from this gate.
            if (golden.seen.size() >= 64 || !golden.seen.add(hunter.getUUID())) continue;
            QuestSignals.emit(hunter, "place_discovered", PLACE_ID);
            changed = true;
        }
        return changed;
    }

    // == Treasure ========================================================================

    /**
     * When the boss of a run entered through a golden gate dies, the treasure chest is
     * placed at the boss and every hunter nearby is credited. Paid once per gate.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossDeath(LivingDeathEvent event) {
        // Only a real boss counts: shadows never do.
        if (!(event.getEntity() instanceof DungeonMobEntity boss)
                || boss instanceof DungeonShadowEntity
                || boss.tier() != MobTier.BOSS) return;
        if (!(boss.level() instanceof ServerLevel server)
                || !SlrWorlds.inADungeon(server) || server.getServer() == null) return;
        // The boss is matched to a golden gate through its SoloCraft instance id.
        String instanceId = SoloCraftCompat.getDungeonInstanceId(boss);
        // A blank id would match every unentered gate, whose instance is empty, so it stops here.
        if (instanceId.isBlank()) return;
        GoldenData data = GoldenData.get(server);
        Golden golden = null;
        for (Golden candidate : data.gates) {
            // Only the first unrewarded gate with this instance pays out.
            if (!candidate.rewarded && instanceId.equals(candidate.instance)) {
                golden = candidate;
                break;
            }
        }
        if (golden == null) return;
        // Set before the chest is placed: if no chest can be placed the reward is still spent, and
        // a second boss in the same run pays nothing.
        golden.rewarded = true;
        data.setDirty();

        DungeonRank rank = EventSupport.rank(golden.rank);
        BlockPos chest = placeTreasure(server, boss.blockPosition(), rank);
        List<ServerPlayer> clearers = EventSupport.huntersNear(server, boss.blockPosition(),
                CLEAR_RANGE);
        server.playSound(null, boss.blockPosition(), ModSounds.FX_SUCCESS.get(),
                SoundSource.PLAYERS, 2.0f, 0.8f);
        // Without a placed chest the burst falls back to the boss's position.
        EventSupport.particles(server, GOLD,
                Vec3.atCenterOf(chest == null ? boss.blockPosition() : chest),
                40, 1.0, 1.0, 0.0, CLEAR_RANGE);
        for (ServerPlayer hunter : clearers) {
            EventSupport.title(hunter,
                    Component.translatable("event.slrdungeons.golden_gate.treasure.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.golden_gate.treasure.subtitle")
                            .withStyle(ChatFormatting.YELLOW));
            hunter.sendSystemMessage(Component.translatable(
                    "message.slrdungeons.event.golden_gate.treasure").withStyle(ChatFormatting.GOLD));
        }
        EventSupport.emit(clearers, "event_won", EVENT_ID);
        SlrLog.debug("golden gates: treasure for {} at {}, {} hunter(s) credited",
                golden.dungeonId, chest, clearers.size());
    }

    // == Sealed treasure: Golden Key + chest =============================================

    /**
     * Place the treasure chest near the given spot, with gate essence, crystals and a
     * chance of a map fragment or strange crystal, and seal it. Returns the chest's
     * position, or null when none could be placed.
     */
    @Nullable
    public static BlockPos placeTreasure(ServerLevel server, BlockPos near, DungeonRank rank) {
        List<ItemStack> extras = new ArrayList<>();
        // Integer division: rank numeric 3 gives 1 + 1 = 2 essence, numeric 10 or more gives the
        // cap of 1 + 4 = 5.
        ItemStack essence = EventSupport.stack("gate_essence", 1 + Math.min(4, rank.numeric() / 2));
        if (!essence.isEmpty()) extras.add(essence);
        // nextInt(4) adds 0..3, so 3 to 6 crystals.
        ItemStack crystals = EventSupport.crystals(rank, 3 + server.getRandom().nextInt(4));
        if (!crystals.isEmpty()) extras.add(crystals);
        EventSupport.maybeAdd(extras, server.getRandom(), 0.35, "map_fragment", 1);
        EventSupport.maybeAdd(extras, server.getRandom(), 0.25, "strange_crystal", 1);
        BlockPos chest = EventSupport.placeChest(server, near, TREASURE_TABLE, extras);
        // Only a chest that was actually placed gets a seal record.
        if (chest != null) {
            GoldenData data = GoldenData.get(server);
            data.addSeal(new Seal(server.dimension().location().toString(), chest.asLong(), rank.id()));
            data.setDirty();
        }
        return chest;
    }

    /**
     * True while a seal record exists here, whether or not a chest still stands.
     */
    public static boolean sealedAt(ServerLevel server, BlockPos pos) {
        return GoldenData.get(server).sealAt(server, pos) != null;
    }

    /** A sealed chest opens only to a held Golden Key. */
    @SubscribeEvent
    public static void onChestUse(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires once per hand; acting on the main hand only keeps one key check
        // per click, while either hand may still hold the key.
        if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel server)) return;
        GoldenData data = GoldenData.get(server);
        // Cheap reject first: blocks are used constantly.
        if (data.seals.isEmpty() || data.sealAt(server, event.getPos()) == null) return;
        if (!(server.getBlockEntity(event.getPos()) instanceof ChestBlockEntity)) {
            // The chest is gone: release the record so the cap does not bite.
            data.removeSeal(server, event.getPos());
            return;
        }
        // The main-hand key is used before an off-hand one.
        ItemStack key = EventSupport.holds(player.getMainHandItem(), "golden_key")
                ? player.getMainHandItem()
                : EventSupport.holds(player.getOffhandItem(), "golden_key")
                        ? player.getOffhandItem()
                        : null;
        if (key == null) {
            // Locked and no key in hand: a hint on the action bar, not in chat.
            player.displayClientMessage(Component.translatable(
                    "message.slrdungeons.event.golden_gate.sealed").withStyle(ChatFormatting.GOLD), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (openSeal(player, server, event.getPos(), key)) {
            // With the event canceled and SUCCESS as result, the click counts as handled and the
            // block's own use does not run.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The actual opening: one rolled haul from the sealed table plus crystals and a
     * chance of extras, handed to the player; the seal is removed and the key is spent.
     */
    public static boolean openSeal(ServerPlayer player, ServerLevel server, BlockPos pos,
                                   ItemStack key) {
        GoldenData data = GoldenData.get(server);
        Seal seal = data.sealAt(server, pos);
        if (seal == null) return false;
        DungeonRank rank = EventSupport.rank(seal.rank);
        List<ItemStack> loot = EventSupport.roll(server, SEALED_TABLE, pos);
        // Rank numeric 3 gives 4 + 3 = 7 crystals.
        ItemStack crystals = EventSupport.crystals(rank, 4 + rank.numeric());
        if (!crystals.isEmpty()) loot.add(crystals);
        EventSupport.maybeAdd(loot, server.getRandom(), 0.2, "awakening_stone", 1);
        EventSupport.maybeAdd(loot, server.getRandom(), 0.3, "strange_crystal", 1);
        // One opening in eight adds a random relic.
        if (server.getRandom().nextInt(8) == 0) {
            String relic = EventSupport.RELICS.get(server.getRandom().nextInt(EventSupport.RELICS.size()));
            // A chance of 1.0 always adds the relic once picked; the one-in-eight roll above is
            // the real chance.
            EventSupport.maybeAdd(loot, server.getRandom(), 1.0, relic, 1);
        }
        // Players in creative mode keep the key.
        if (!player.getAbilities().instabuild) key.shrink(1);
        for (ItemStack stack : loot) PendingRewards.give(player, stack);
        // The record goes, not the chest, so the same block can never be unsealed twice.
        data.removeSeal(server, pos);
        server.playSound(null, pos, ModSounds.FX_CLANG.get(), SoundSource.BLOCKS, 1.0f, 0.82f);
        server.playSound(null, pos, ModSounds.FX_CHIME.get(), SoundSource.BLOCKS, 2.0f, 1.2f);
        EventSupport.particles(server, GOLD, Vec3.atCenterOf(pos).add(0, 0.6, 0),
                30, 0.5, 0.5, 0.0, 48.0);
        player.sendSystemMessage(Component.translatable(
                "message.slrdungeons.event.golden_gate.unsealed").withStyle(ChatFormatting.GOLD));
        QuestSignals.emit(player, "item_used", "slrdungeons:golden_key");
        return true;
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        // A seal that loses its block forgets its record.
        if (!(event.getLevel() instanceof ServerLevel server)) return;
        GoldenData data = GoldenData.get(server);
        if (data.seals.isEmpty()) return;
        // Fires for every broken block in any level; removeSeal does nothing where no seal stands.
        data.removeSeal(server, event.getPos());
    }

    // == Announcement ====================================================================

    /**
     * The opening heard by every hunter within the gate range: a summary with heading,
     * plus a title when the hunter is close to the gate.
     */
    private static void announce(ServerLevel server, DatapackGateEntity gate, DungeonEntry entry) {
        BlockPos pos = gate.blockPosition();
        Vec3 centre = new Vec3(gate.getX(), gate.getY() + gate.getBbHeight() * 0.5, gate.getZ());
        server.playSound(null, pos, ModSounds.FX_POWER_UP.get(), SoundSource.NEUTRAL, 3.0f, 1.4f);
        EventSupport.particles(server, ParticleTypes.END_ROD,
                centre.add(0, 2.0, 0), 48, 0.2, 3.0, 0.02, 96.0);
        EventSupport.particles(server, GOLD, centre, 40, 1.2, 1.6, 0.0, 96.0);
        // With the default gate range of 256 the announcement reaches 320 blocks.
        double verbal = SlrGameRules.count(server, SlrGameRules.GATE_RANGE, 256) + 64.0;
        List<ServerPlayer> parties = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(server)) {
            if (hunter.isSpectator()) continue;
            // The real distance is needed here, as it is shown to the hunter as whole blocks.
            double distance = Math.sqrt(hunter.distanceToSqr(Vec3.atCenterOf(pos)));
            if (distance > verbal) continue;
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.golden_gate.announce",
                    EventSupport.dungeonName(entry), entry.rank().id(),
                    EventSupport.heading(hunter.blockPosition(), pos),
                    (int) distance).withStyle(ChatFormatting.GOLD));
            if (distance <= TITLE_RANGE) {
                EventSupport.title(hunter,
                        Component.translatable("event.slrdungeons.golden_gate.title")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.translatable("event.slrdungeons.golden_gate.subtitle")
                                .withStyle(ChatFormatting.YELLOW));
            }
            // Hunters past 128 blocks still get the message but not the witness signal; the title
            // needs 96 blocks or less.
            if (distance <= WITNESS_RANGE) parties.add(hunter);
        }
        EventSupport.emit(parties, "event_witnessed", PLACE_ID);
    }

    /**
     * A golden gate faded unentered: a burst of gold and wax, a notice to hunters
     * nearby, and its tracker is freed.
     */
    public static void fade(ServerLevel server, DatapackGateEntity gate) {
        Vec3 centre = new Vec3(gate.getX(), gate.getY() + gate.getBbHeight() * 0.5, gate.getZ());
        server.playSound(null, gate.blockPosition(), ModSounds.FX_POWER_DOWN.get(),
                SoundSource.NEUTRAL, 3.0f, 1.2f);
        EventSupport.particles(server, GOLD, centre, 60, 1.4, 1.8, 0.0, 96.0);
        EventSupport.particles(server, ParticleTypes.WAX_OFF, centre, 24, 1.0, 1.4, 0.05, 96.0);
        for (ServerPlayer hunter : EventSupport.huntersNear(server, gate.blockPosition(),
                CLEAR_RANGE)) {
            hunter.sendSystemMessage(Component.translatable(
                    "message.slrdungeons.event.golden_gate.faded").withStyle(ChatFormatting.YELLOW));
        }
        GoldenData data = GoldenData.get(server);
        Golden golden = data.find(gate.getUUID());
        // Entered runs keep their tracker; an unentered gate frees its slot.
        if (golden != null && golden.instance.isEmpty()) {
            data.gates.remove(golden);
            data.setDirty();
        }
        SlrLog.debug("golden gates: the gate at {} faded unentered", gate.blockPosition());
    }
}
