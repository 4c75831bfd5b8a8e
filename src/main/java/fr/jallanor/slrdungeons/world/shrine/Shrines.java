package fr.jallanor.slrdungeons.world.shrine;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.world.event.CampLayout;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Every shrine, stele, breach and camp on the surface: seeding near hunters, trials,
 * offerings, sealed guardians, awakenings and the blessings left behind.
 *
 * <p>Persistence lives in {@link ShrineData}, a level-attached {@code SavedData}. {@link Shrine}
 * entries keep entity UUIDs rather than live entity references, which are looked up fresh
 * whenever they are needed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Shrines {

    /** Quest objective place prefix: {@code shrine_warden}, {@code shrine_breach}. */
    public static final String PREFIX = "shrine_";

    /**
     * Persistent-data keys on spawned mobs: the owning shrine's id and the mob's role.
     */
    static final String TAG_SHRINE = "slrdungeons_shrine";
    static final String TAG_ROLE = "slrdungeons_shrine_role";
    private static final String ROLE_FOE = "foe";
    private static final String ROLE_GUARDIAN = "guardian";

    /** One second between passes over the live shrines. */
    private static final int POLL = 20;
    /** {@value} ticks = 30 seconds between seeding chances. */
    private static final int SEED_POLL = 600;
    /** Delay before a newly seen hunter's first seeding chance. */
    static final long FIRST = 2400L;
    /** Delay before a hunter's next seeding chance after a shrine rose for them. */
    static final long BETWEEN = 12000L;
    /** A hunter with a standing shrine this close gets no new one. */
    static final double CLAIM = 200.0;
    /** Minimum distance between two shrines, measured centre to centre. */
    static final double SPACING = 180.0;
    /** Standing shrines a world is allowed before new ones wait their turn. */
    static final int CAP = 40;
    /** A shrine belongs far enough from the hunter to be walked to, not rendered in their face. */
    static final int NEAREST = 56;
    /**
     * Sites are searched between NEAREST and FARTHEST blocks from the hunter.
     */
    static final int FARTHEST = 110;
    /** Reach passed to the open-ground search. */
    private static final int WILD_REACH = 12;
    /** Inside this, a hunter discovers a shrine. */
    static final double DISCOVER = 20.0;
    /** A hunter this close counts as watching the shrine. */
    private static final double WATCH = 96.0;
    /** Hunters this close are told when a shrine rises. */
    private static final double TOLD = 160.0;
    /** Inside this, a hunter belongs to a trial, and standing near at all is enough. */
    private static final double TRIAL_RANGE = 40.0;
    /** No hunter inside {@link #TRIAL_RANGE} for this long loses the trial. */
    private static final long TRIAL_ABANDON = 600L;
    /** Rest after a lost trial before another can start. */
    private static final long TRIAL_REST = 2400L;
    public static final int WAVES = 3;
    /** A wave this old with at most one foe left counts as stale. */
    private static final long WAVE_TIMEOUT = 1800L;
    /** Distance from the core at which foes come in. */
    private static final double WAVE_RING = 7.0;
    /** How far a breach's foes come in on either side of its line. */
    private static final int BREACH_SIDE = 5;
    /** Distance that wakes a sealed shrine's guardian. */
    private static final double GUARDIAN_WAKE = 12.0;
    /** How long a shrine stays awake before it is spent. */
    static final long AWAKE_TICKS = 12000L;
    /** How long a spent shrine stands unattended before it crumbles. */
    private static final long SPENT_CRUMBLE = 36000L;
    /** A dormant shrine nobody has watched for seven days is switched off. */
    private static final long DORMANT_ABANDON = 168000L;
    /** One blessing per hunter per shrine per in-game day. */
    private static final long BLESSING_REST = 24000L;
    /** Blocks in every direction around the centre whose chunks must be loaded, entities included. */
    private static final int SETTLED = 10;
    /** Failed trials a dormant shrine is allowed before it stops trying. */
    private static final int LOSSES = 2;
    /** Empty waves allowed in a row before the trial is conceded. */
    private static final int EMPTY_WAVE_TRIES = 5;
    /** How long an awake guardian that vanished is waited for before it is replaced. */
    private static final long GUARDIAN_LOST = 12000L;

    /** Loot table rolled into awakened shrines' spoils. */
    private static final ResourceLocation SPOILS =
        ResourceLocation.fromNamespaceAndPath("slrdungeons", "chests/event_escapee_camp");

    /** The player-facing phases, in the order of a shrine's life. */
    public enum State {
        /**
         * States are saved by name, so renaming one makes saved shrines in it load as DORMANT.
         */
        DORMANT, TRIAL, AWAKE, SPENT;

        /**
         * TRIAL shows the ACTIVE look. The other states map to the look of the same name.
         */
        ShrineCoreEntity.Look look() {
            return switch (this) {
                case DORMANT -> ShrineCoreEntity.Look.DORMANT;
                case TRIAL -> ShrineCoreEntity.Look.ACTIVE;
                case AWAKE -> ShrineCoreEntity.Look.AWAKE;
                case SPENT -> ShrineCoreEntity.Look.SPENT;
            };
        }
    }

    /** Last touch tick per hunter, to debounce repeated taps. */
    private static final Map<UUID, Long> TOUCHED = new HashMap<>();

    private Shrines() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Shrines live only in the overworld, and only the server advances them.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        long now = level.getGameTime();
        // One pass every 20 ticks. Everything below assumes now is a multiple of 20.
        if (now % POLL != 0) return;

        ShrineData data = ShrineData.get(level);
        // SEED_POLL is a multiple of POLL, so this test always lands on a tick that passed the one
        // above: once every 30 seconds.
        if (now % SEED_POLL == 0 && SlrGameRules.enabled(level, SlrGameRules.SHRINES, true)) {
            seed(level, data, now);
        }
        // A copy: a tick may crumble a shrine and remove it from the list.
        for (Shrine shrine : new ArrayList<>(data.shrines)) {
            tick(level, data, shrine, now);
        }
    }

    /**
     * Give each hunter whose turn has come a chance at a new shrine nearby.
     */
    private static void seed(ServerLevel level, ShrineData data, long now) {
        // No shrines rise in peaceful.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        // Hunters are seeded in turn, sharing one site search per pass.
        boolean searched = false;
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (hunter.isSpectator() || !hunter.isAlive()) continue;
            UUID id = hunter.getUUID();
            Long due = data.due.get(id);
            if (due == null) {
                // First sighting only starts the countdown.
                data.due.put(id, now + FIRST);
                data.setDirty();
                continue;
            }
            if (now < due) continue;

            // The cap ends the whole pass. Hunters not yet reached keep their due tick and try
            // again at the next seeding poll.
            if (standing(data, now) >= CAP) return;
            // A hunter already near a standing shrine does no site search. It still gets the
            // one-minute retry below, because nothing was made.
            boolean near = nearest(data, hunter.blockPosition(), CLAIM, now) != null;
            // At most one site search per pass.
            if (!near && searched) continue;
            searched |= !near;
            BlockPos site = near ? null : siteFor(level, data, hunter, null);
            ShrineKind kind = site == null ? null
                : ShrineKind.forPlace(level.getBiome(site), level.getRandom(), pick -> fits(level, site, pick));
            Shrine made = kind == null ? null : raise(level, data, hunter, kind, site);
            // A failed attempt is retried sooner than a success is followed up.
            data.due.put(id, now + (made != null ? BETWEEN : 1200L));
            data.setDirty();
        }
    }

    /**
     * Advance one shrine. Nothing happens while the chunks around it are not fully loaded.
     */
    private static void tick(ServerLevel level, ShrineData data, Shrine shrine, long now) {
        // The core, guardian and foes sit within SETTLED blocks of the centre. Without loaded
        // chunks, a missing entity could not be told apart from an unloaded one, and cores or
        // guardians would be duplicated.
        if (!settled(level, shrine.centre)) return;
        // Any hunter within WATCH resets the unwatched clock that abandonment and overdue measure
        // from.
        boolean watched = EventSupport.anyHunterNear(level, shrine.centre, WATCH);
        if (watched) {
            shrine.lastWatched = now;
            data.setDirty();
        }
        ShrineCoreEntity core = core(level, shrine);
        // A core that is gone or dead is replaced on the spot. If spawning fails, core stays null
        // and the next pass tries again.
        if (core == null) {
            core = spawnCore(level, shrine);
            data.setDirty();
        }

        if (watched) discover(level, data, shrine);

        switch (shrine.state) {
            case DORMANT -> {
                // A sealed shrine keeps its guardian in place.
                if (shrine.kind == ShrineKind.SEALED) guardianTick(level, data, shrine, now);
                // Return right after crumbling, so the discarded core is not updated below.
                if (abandoned(level, shrine, watched, now, DORMANT_ABANDON)) { crumble(level, data, shrine, false); return; }
            }
            case TRIAL -> {
                trialTick(level, data, shrine, now, core);
            }
            case AWAKE -> {
                // AWAKE lasts AWAKE_TICKS, 12000 ticks (ten minutes), from the waking tick held in
                // since.
                if (now - shrine.since > AWAKE_TICKS) {
                    // Out of charge: the shrine is spent.
                    shrine.state = State.SPENT;
                    shrine.since = now;
                    data.setDirty();
                    if (watched) level.playSound(null, shrine.centre, ModSounds.FX_POWER_DOWN.get(),
                        SoundSource.BLOCKS, 1f, 0.8f);
                }
            }
            case SPENT -> {
                if (abandoned(level, shrine, watched, now, SPENT_CRUMBLE)) { crumble(level, data, shrine, false); return; }
            }
        }
        // The name, look and progress are pushed every pass, so a replaced core catches up at
        // once.
        if (core != null) {
            core.look(shrine.state.look());
            core.progress(progress(level, shrine));
            core.setCustomName(label(level, shrine));
            // Only set when it is off.
            if (!core.isCustomNameVisible()) core.setCustomNameVisible(true);
        }

        // now is a multiple of 20, so this fires on every third pass, every three seconds.
        if (watched && now % 60 == 0 && shrine.state != State.SPENT) ambient(level, shrine);
    }

    /**
     * Whether every chunk within {@link #SETTLED} blocks of the centre is loaded, entities included.
     */
    private static boolean settled(ServerLevel level, BlockPos centre) {
        // Block to chunk coordinates by arithmetic shift, which floors negatives correctly. For x
        // = -3 the span is (-13 >> 4) = -1 to (7 >> 4) = 0, so two chunk columns are checked.
        int from = (centre.getX() - SETTLED) >> 4;
        int to = (centre.getX() + SETTLED) >> 4;
        int north = (centre.getZ() - SETTLED) >> 4;
        int south = (centre.getZ() + SETTLED) >> 4;
        for (int cx = from; cx <= to; cx++) {
            for (int cz = north; cz <= south; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    /**
     * Unwatched for longer than the limit, or in the same state past the limit with no hunter close by.
     */
    private static boolean abandoned(ServerLevel level, Shrine shrine, boolean watched, long now, long after) {
        // Two ways out: unwatched for longer than the limit, or in this state past the limit with
        // nobody within WATCH / 3 (32 blocks). The 168000-tick dormant limit is seven days of
        // 24000 ticks.
        if (!watched && now - shrine.lastWatched > after) return true;
        return now - shrine.since > after && !EventSupport.anyHunterNear(level, shrine.centre, WATCH / 3);
    }

    /**
     * Whether a shrine has gone unwatched long enough to be switched off. Such shrines count
     * neither against the cap nor against spacing.
     */
    private static boolean overdue(Shrine shrine, long now) {
        // Overdue shrines are not removed here. They still stand but are left out of the cap and
        // the spacing checks. AWAKE allows 12000 + 36000 = 48000 idle ticks.
        long idle = now - shrine.lastWatched;
        return switch (shrine.state) {
            case DORMANT, TRIAL -> idle > DORMANT_ABANDON;
            case AWAKE -> idle > AWAKE_TICKS + 36000L;
            case SPENT -> idle > SPENT_CRUMBLE;
        };
    }

    /** Shrines that are not overdue. */
    private static int standing(ShrineData data, long now) {
        int count = 0;
        for (Shrine shrine : data.shrines) if (!overdue(shrine, now)) count++;
        return count;
    }

    /**
     * Raise a shrine of the given kind for a hunter, at the given spot or at a site found near
     * them, tied to a dungeon picked for that hunter.
     *
     * @return null when the site or dungeon cannot be found or the core cannot be spawned,
     *         leaving no half-built shrine
     */
    @Nullable
    public static Shrine raise(ServerLevel level, ShrineData data, ServerPlayer hunter,
                               ShrineKind kind, @Nullable BlockPos at) {
        // A given spot skips siteFor, so the caller answers for fit, spacing and distance from
        // hunters.
        BlockPos spot = at != null ? at : siteFor(level, data, hunter, kind);
        if (spot == null) return null;
        DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
        if (dungeon == null) return null;
        // The hunter's level is forced into the dungeon's range. For example, level 3 against a 10
        // to 20 dungeon spawns at 10.
        int spawnLevel = Mth.clamp(GateSeeding.hunterLevel(hunter), dungeon.minLevel(), dungeon.maxLevel());
        long now = level.getGameTime();
        // The id is taken even if the raise fails below. Ids are never reused, so a skipped one
        // does no harm.
        Shrine shrine = new Shrine(data.nextId++, kind, spot.immutable(), dungeon.rank().id(), dungeon.id(), spawnLevel);
        shrine.since = now;
        shrine.lastWatched = now;
        // The blocks are placed before the core so that a failed core spawn can undo exactly them.
        shrine.blocks = ShrineLayout.build(level, spot, kind);
        if (spawnCore(level, shrine) == null) {
            // No core means no shrine: never leave blocks nothing will ever attend to.
            ShrineLayout.undo(level, shrine.blocks);
            return null;
        }
        if (kind == ShrineKind.OFFERING) chooseOffering(shrine, dungeon.rank(), level.getRandom());
        data.shrines.add(shrine);
        data.setDirty();
        // A failed guardian spawn leaves the shrine without one. guardianTick replaces it on a
        // later pass.
        if (kind == ShrineKind.SEALED) spawnGuardian(level, shrine);
        rise(level, shrine);
        SlrLog.debug("shrines: {} {} rose at {} for {} ({}, level {})",
            kind.id(), shrine.id, spot, hunter.getGameProfile().getName(), dungeon.id(), spawnLevel);
        return shrine;
    }

    /**
     * Open wild ground near the hunter, clear of other shrines and hunters, or null after six tries.
     */
    @Nullable
    private static BlockPos siteFor(ServerLevel level, ShrineData data, ServerPlayer hunter, @Nullable ShrineKind kind) {
        for (int attempt = 0; attempt < 6; attempt++) {
            BlockPos candidate = EventSupport.openGround(level, hunter.blockPosition(),
                NEAREST, FARTHEST, WILD_REACH);
            // With no kind yet, the fit test waits until the seeding step picks a kind for this
            // site.
            if (candidate == null || (kind != null && !fits(level, candidate, kind))) continue;
            if (nearest(data, candidate, SPACING, level.getGameTime()) != null) continue;
            if (EventSupport.anyHunterNear(level, candidate, 24)) continue;
            if (EventSupport.wildGround(level, candidate, 12)) return candidate;
        }
        return null;
    }

    /** Fit test using the warden's footprint. */
    static boolean fits(ServerLevel level, BlockPos centre) {
        return fits(level, centre, ShrineKind.WARDEN);
    }

    /**
     * Whether the ground around the centre is loaded, level, dry and open enough for the kind.
     * Camps allow less slope than the other kinds.
     */
    static boolean fits(ServerLevel level, BlockPos centre, ShrineKind kind) {
        // Eight points, 45 degrees apart, on a circle of radius reach. With reach 5, the diagonal
        // point is (4, 0, 4) because 3.54 rounds to 4.
        int reach = kind.reach();
        // The ground must lie within centre y - below to y + above: y - 1 to y for camps, y - 2 to
        // y + 1 for the rest.
        int above = kind == ShrineKind.CAMP ? 0 : 1;
        int below = kind == ShrineKind.CAMP ? 1 : 2;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            BlockPos ring = centre.offset((int) Math.round(Math.cos(angle) * reach), 0,
                (int) Math.round(Math.sin(angle) * reach));
            if (!level.isLoaded(ring)) return false;
            int ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ring).getY();
            // MOTION_BLOCKING counts leaves, which the ground heightmap does not, so a canopy
            // lower than the kind's height rules the site out.
            int roof = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, ring).getY();
            if (ground > centre.getY() + above || ground < centre.getY() - below) return false;
            if (roof > centre.getY() + kind.height()) return false;
            // ground is the first free y, so ground - 1 is the top block, which must not hold
            // fluid.
            if (!level.getFluidState(new BlockPos(ring.getX(), ground - 1, ring.getZ())).isEmpty()) return false;
        }
        return true;
    }

    /**
     * The raising itself: sounds, particles, and a word to the hunters within {@link #TOLD}.
     */
    private static void rise(ServerLevel level, Shrine shrine) {
        Vec3 dais = Vec3.atBottomCenterOf(shrine.centre).add(0, 1, 0);
        level.playSound(null, shrine.centre, ModSounds.FX_RUBBLE.get(), SoundSource.BLOCKS, 2f, 0.7f);
        level.playSound(null, shrine.centre, ModSounds.FX_CHIME.get(), SoundSource.BLOCKS, 1.4f, 0.8f);
        ParticleBatch batch = CombatFx.audience(level, dais);
        if (batch != null) {
            CombatFx.doubleShockwave(batch, dais, shrine.kind.reach() + 1.5);
            if (shrine.kind.shrine() || shrine.kind == ShrineKind.STELE) CombatFx.runeCircle(batch, dais, 3.7, 12, 0);
            CombatFx.debris(batch, dais, shrine.kind.reach());
            batch.send();
        }
        for (ServerPlayer hunter : EventSupport.huntersNear(level, shrine.centre, TOLD)) {
            hunter.sendSystemMessage(Component.translatable(shrine.kind.word("message.slrdungeons.shrine.rose"),
                    Component.translatable(shrine.kind.nameKey()).withStyle(ChatFormatting.AQUA),
                    (int) Math.round(Math.sqrt(hunter.blockPosition().distSqr(shrine.centre))),
                    EventSupport.heading(hunter.blockPosition(), shrine.centre))
                .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Remove the shrine's blocks, core, guardian and foes, and forget the shrine.
     */
    static void crumble(ServerLevel level, ShrineData data, Shrine shrine, boolean loudly) {
        // Blocks go first, then entities, then the record. getEntity only reaches entities loaded
        // in this level.
        ShrineLayout.undo(level, shrine.blocks);
        discard(level, shrine.core);
        discard(level, shrine.guardian);
        for (UUID foe : shrine.foes) discard(level, foe);
        data.shrines.remove(shrine);
        data.setDirty();
        if (loudly) level.playSound(null, shrine.centre, ModSounds.FX_RUBBLE.get(), SoundSource.BLOCKS, 1.5f, 0.6f);
        SlrLog.debug("shrines: {} {} crumbled", shrine.kind.id(), shrine.id);
    }

    private static void discard(ServerLevel level, @Nullable UUID id) {
        Entity entity = id == null ? null : level.getEntity(id);
        if (entity != null) entity.discard();
    }

    /** The shrine's live core entity, or null. */
    @Nullable
    private static ShrineCoreEntity core(ServerLevel level, Shrine shrine) {
        Entity entity = shrine.core == null ? null : level.getEntity(shrine.core);
        // A core that has died counts as absent, so tick spawns a new one.
        return entity instanceof ShrineCoreEntity core && core.isAlive() ? core : null;
    }

    /**
     * Spawn a new core for the shrine and remember its UUID; null if it could not be created or added.
     */
    @Nullable
    private static ShrineCoreEntity spawnCore(ServerLevel level, Shrine shrine) {
        ShrineCoreEntity core = CreatureRegistry.SHRINE_CORE.get().create(level);
        if (core == null) return null;
        Vec3 orb = ShrineLayout.orb(shrine.centre, shrine.kind);
        // The entity stands half a block below the orb point.
        core.moveTo(orb.x, orb.y - 0.5, orb.z, 0, 0);
        core.setUp(shrine.id, shrine.kind);
        core.look(shrine.state.look());
        core.setCustomName(label(level, shrine));
        core.setCustomNameVisible(true);
        // When the level refuses the entity, no UUID is recorded and null is returned.
        if (!level.addFreshEntity(core)) return null;
        shrine.core = core.getUUID();
        return core;
    }

    private static Component label(ServerLevel level, Shrine shrine) {
        Component name = Component.translatable(shrine.kind.nameKey())
            .withStyle(s -> s.withColor(shrine.kind.colour()).withBold(true));
        Component line = switch (shrine.state) {
            case DORMANT -> switch (shrine.kind) {
                case SEALED -> Component.translatable("shrine.slrdungeons.hint.sealed");
                case OFFERING -> Component.translatable("shrine.slrdungeons.hint.offering",
                    shrine.offerCount, offering(shrine).getHoverName());
                case WARDEN -> Component.translatable("shrine.slrdungeons.hint.warden");
                default -> Component.translatable("shrine.slrdungeons.hint." + shrine.kind.id());
            };
            case TRIAL -> Component.translatable("shrine.slrdungeons.hint.trial",
                Math.max(1, shrine.wave), shrine.kind.waves());
            case AWAKE -> Component.translatable(shrine.kind.word("shrine.slrdungeons.hint.awake"));
            case SPENT -> Component.translatable(shrine.kind.word("shrine.slrdungeons.hint.spent"));
        };
        return Component.empty().append(name)
            .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
            .append(line.copy().withStyle(ChatFormatting.GRAY));
    }

    private static float progress(ServerLevel level, Shrine shrine) {
        return switch (shrine.state) {
            // The fraction of the awake time left. 3000 ticks after waking it reads 1 - 3000 /
            // 12000 = 0.75.
            case AWAKE -> 1f - (float) (level.getGameTime() - shrine.since) / AWAKE_TICKS;
            case TRIAL -> {
                // Finished waves plus the part of the current one. With 3 waves, wave 2 of 6 foes
                // and 2 left: (1 + 1 - 2/6) / 3 = 0.56.
                float done = Math.max(0, shrine.wave - 1) + (shrine.waveSize <= 0 ? 0f
                    : 1f - (float) shrine.foes.size() / shrine.waveSize);
                yield Math.min(1f, done / Math.max(1, shrine.kind.waves()));
            }
            default -> 0f;
        };
    }

    /** Ambient particles for the shrine's kind, sent only if somebody can see them. */
    private static void ambient(ServerLevel level, Shrine shrine) {
        Vec3 dais = Vec3.atBottomCenterOf(shrine.centre).add(0, 1, 0);
        ParticleBatch batch = CombatFx.audience(level, dais);
        if (batch == null) return;
        switch (shrine.kind) {
            case BREACH -> {
                // Wisps and runes at the breach's tear.
                Vec3 tear = ShrineLayout.orb(shrine.centre, shrine.kind);
                batch.particles(ModParticles.SHADOW_WISP.get(), false, tear.x, tear.y, tear.z,
                    shrine.state == State.TRIAL ? 10 : 5, 0.9, 2.0, 0.25, 0.02);
                batch.particles(ModParticles.VIOLET_RUNE.get(), false, tear.x, tear.y, tear.z,
                    2, 1.2, 2.4, 0.2, 0.01);
            }
            case CAMP -> {
                if (shrine.state == State.DORMANT) {
                    // Ash drifts from the camp fire while the camp is dormant.
                    Vec3 fire = Vec3.atBottomCenterOf(shrine.centre);
                    batch.particles(ParticleTypes.WHITE_ASH, false, fire.x, fire.y + 0.4, fire.z,
                        6, 0.5, 0.2, 0.5, 0);
                }
            }
            default -> CombatFx.runeCircle(batch, dais, shrine.kind == ShrineKind.STELE ? 2.6 : 3.5,
                shrine.state == State.DORMANT ? 3 : 6, level.getGameTime() * 0.05);
        }
        batch.send();
    }

    /** First sight of a shrine: a title, a chime, and a quest signal. */
    private static void discover(ServerLevel level, ShrineData data, Shrine shrine) {
        // Only a dormant shrine or one in a trial can be discovered.
        if (shrine.state != State.DORMANT && shrine.state != State.TRIAL) return;
        for (ServerPlayer hunter : EventSupport.huntersNear(level, shrine.centre, DISCOVER)) {
            // At most 64 discoverers per shrine. Past that, nobody new gets the title or the quest
            // signal.
            if (shrine.discovered.size() < 64 && shrine.discovered.add(hunter.getUUID())) {
                data.setDirty();
                EventSupport.title(hunter,
                    Component.translatable(shrine.kind.nameKey())
                        .withStyle(s -> s.withColor(shrine.kind.colour()).withBold(true)),
                    Component.translatable("shrine.slrdungeons.found." + shrine.kind.id())
                        .withStyle(ChatFormatting.GRAY));
                hunter.playNotifySound(ModSounds.FX_CHIME.get(), SoundSource.AMBIENT, 0.9f, 1.1f);
                // The signal value has the form shrine_<kind>:<id>.
                QuestSignals.emit(hunter, "place_discovered", PREFIX + shrine.kind.id() + ":" + shrine.id);
            }
        }
    }

    // ------------------------------------------------------------------
    // Trials.
    // ------------------------------------------------------------------

    /**
     * A hunter touched a shrine's core. What happens depends on the shrine's state and kind.
     */
    static void touch(ServerPlayer hunter, ShrineCoreEntity core) {
        if (!(hunter.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        long now = level.getGameTime();
        // Repeat touches within half a second count as one.
        Long last = TOUCHED.get(hunter.getUUID());
        // 10 ticks is half a second. Only accepted touches reset the timer.
        if (last != null && now - last < 10) return;
        TOUCHED.put(hunter.getUUID(), now);

        ShrineData data = ShrineData.get(level);
        Shrine shrine = data.byId(core.shrineId());
        // A core whose shrine is gone is discarded, so no orphaned cores linger.
        if (shrine == null) { core.discard(); return; }

        switch (shrine.state) {
            case DORMANT -> {
                switch (shrine.kind) {
                    case SEALED -> {
                        // Touching the seal wakes its guardian.
                        say(hunter, "message.slrdungeons.shrine.sealed");
                        wakeGuardian(level, shrine, hunter);
                    }
                    case OFFERING -> offer(level, data, shrine, hunter);
                    case WARDEN, BREACH -> {
                        if (level.getDifficulty() == Difficulty.PEACEFUL) {
                            say(hunter, shrine.kind.word("message.slrdungeons.shrine.peaceful"));
                        } else if (now - shrine.restUntil < 0) {
                            say(hunter, shrine.kind.word("message.slrdungeons.shrine.resting"));
                        } else startTrial(level, data, shrine, hunter);
                    }
                    case STELE, CAMP -> wakeFree(level, data, shrine, hunter);
                }
            }
            case TRIAL -> hunter.displayClientMessage(
                Component.translatable(shrine.kind.word("message.slrdungeons.shrine.hold"),
                    Math.max(1, shrine.wave), shrine.kind.waves())
                    .withStyle(ChatFormatting.AQUA), true);
            case AWAKE -> bless(level, data, shrine, hunter);
            case SPENT -> say(hunter, shrine.kind.word("message.slrdungeons.shrine.spent"));
        }
    }

    private static void say(ServerPlayer hunter, String key) {
        hunter.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }

    /** Stele and camp wake on a touch; a camp's fire is lit. */
    private static void wakeFree(ServerLevel level, ShrineData data, Shrine shrine, ServerPlayer hunter) {
        if (shrine.kind == ShrineKind.CAMP) {
            BlockState fire = level.getBlockState(shrine.centre);
            if (fire.getBlock() instanceof CampfireBlock && !fire.getValue(CampfireBlock.LIT)) {
                level.setBlock(shrine.centre, fire.setValue(CampfireBlock.LIT, true), 3);
            }
            level.playSound(null, shrine.centre, ModSounds.FX_FIRE.get(), SoundSource.BLOCKS, 1.2f, 1f);
        } else {
            level.playSound(null, shrine.centre, ModSounds.FX_SOUL.get(), SoundSource.BLOCKS, 1.4f, 0.8f);
        }
        awaken(level, data, shrine, List.of(hunter));
    }

    private static void startTrial(ServerLevel level, ShrineData data, Shrine shrine, ServerPlayer starter) {
        long now = level.getGameTime();
        // wave is set to 0 here, and spawnWave below sets it to 1.
        shrine.state = State.TRIAL;
        shrine.since = now;
        shrine.lastAttended = now;
        shrine.wave = 0;
        // The fighters from an earlier trial are forgotten, so they cannot win this one.
        shrine.fighters.clear();
        shrine.fighters.add(starter.getUUID());
        data.setDirty();
        level.playSound(null, shrine.centre, ModSounds.FX_HORN.get(), SoundSource.HOSTILE, 1.6f, 0.9f);
        Vec3 dais = Vec3.atBottomCenterOf(shrine.centre).add(0, 1, 0);
        ParticleBatch batch = CombatFx.audience(level, dais);
        if (batch != null) {
            CombatFx.doubleShockwave(batch, dais, ring(shrine) + 2);
            batch.send();
        }
        for (ServerPlayer hunter : EventSupport.huntersNear(level, shrine.centre, TRIAL_RANGE)) {
            EventSupport.title(hunter,
                Component.translatable(shrine.kind.word("shrine.slrdungeons.trial.title"))
                    .withStyle(s -> s.withColor(shrine.kind.colour()).withBold(true)),
                Component.translatable(shrine.kind.word("shrine.slrdungeons.trial.subtitle"), shrine.kind.waves())
                    .withStyle(ChatFormatting.GRAY));
        }
        spawnWave(level, data, shrine, 1);
    }

    /**
     * The foes of one wave, drawn from the shrine's own dungeon and scaled by the hunters near.
     * The first foe of the final wave is an elite.
     */
    private static void spawnWave(ServerLevel level, ShrineData data, Shrine shrine, int wave) {
        DungeonEntry dungeon = ContentIndex.dungeon(shrine.dungeonId).orElse(null);
        shrine.wave = wave;
        shrine.waveSince = level.getGameTime();
        data.setDirty();
        // With no dungeon or no creatures, the wave is handled as empty and retried on later
        // passes.
        if (dungeon == null || dungeon.creatureIds().isEmpty()) {
            emptyWave(level, data, shrine);
            return;
        }

        // Counts at least one hunter even when none is near.
        int hunters = Math.max(1, EventSupport.huntersNear(level, shrine.centre, TRIAL_RANGE).size());
        // For example, wave 1 with one hunter gives 1 + 1 + 1 = 3 foes, and wave 3 with four
        // hunters gives 8, the cap.
        int size = Mth.clamp(1 + wave + hunters, 3, 8);
        RandomSource random = level.getRandom();
        int placed = 0;
        for (int i = 0; i < size; i++) {
            // Only the first foe of the final wave leads: it spawns elite, two levels higher.
            boolean leader = wave == shrine.kind.waves() && i == 0;
            if (foe(level, shrine, dungeon, random, i, size, leader) != null) placed++;
        }
        // Progress is measured against the foes actually placed, not against the size asked for.
        shrine.waveSize = placed;
        if (placed == 0) { emptyWave(level, data, shrine); return; }
        // A wave that placed anything ends the run of empty waves.
        shrine.emptyWaves = 0;
        level.playSound(null, shrine.centre, ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 1.3f, 0.9f + wave * 0.08f);
        for (ServerPlayer hunter : EventSupport.huntersNear(level, shrine.centre, TRIAL_RANGE)) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.shrine.wave", wave, shrine.kind.waves())
                .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * A wave that placed nothing. It is retried on later passes; after too many in a row the
     * trial is conceded.
     */
    private static void emptyWave(ServerLevel level, ShrineData data, Shrine shrine) {
        shrine.waveSize = 0;
        // The count rises before the test, so the sixth empty wave in a row concedes the trial.
        // Each pass retries once, so at one pass per second this takes about six seconds. A
        // no-room loss spends the shrine outright.
        if (++shrine.emptyWaves > EMPTY_WAVE_TRIES) failTrial(level, data, shrine, Loss.NO_ROOM);
    }

    @Nullable
    private static Mob foe(ServerLevel level, Shrine shrine, DungeonEntry dungeon, RandomSource random,
                           int index, int size, boolean leader) {
        String id = dungeon.creatureIds().get(random.nextInt(dungeon.creatureIds().size()));
        // Foes are spread evenly round the circle, each turned by up to 0.6 radians of random
        // spread.
        double angle = index * Math.PI * 2 / Math.max(1, size) + random.nextDouble() * 0.6;
        double ring = ring(shrine);
        // A breach's foes come from either side of its line; the other kinds come in a ring.
        BlockPos from = shrine.kind == ShrineKind.BREACH
            ? shrine.centre.offset((int) Math.round(Math.cos(angle) * ring), 0, index % 2 == 0 ? BREACH_SIDE : -BREACH_SIDE)
            : shrine.centre.offset((int) Math.round(Math.cos(angle) * ring), 0, (int) Math.round(Math.sin(angle) * ring));
        Mob mob = EventSupport.spawnCreature(level, id, from, 1.5, shrine.spawnLevel + (leader ? 2 : 0),
            leader ? DungeonMobLevelAdapter.MobRole.ELITE : DungeonMobLevelAdapter.MobRole.NORMAL, made -> {
                // The shrine id and role on the mob let the death handler find this shrine again.
                made.getPersistentData().putInt(TAG_SHRINE, shrine.id);
                made.getPersistentData().putString(TAG_ROLE, ROLE_FOE);
            });
        if (mob == null) return null;
        shrine.foes.add(mob.getUUID());
        // Aggro to whoever is nearest now.
        ServerPlayer target = SlrPlayers.nearest(level, mob.blockPosition(), TRIAL_RANGE);
        if (target != null) mob.setTarget(target);
        ParticleBatch batch = CombatFx.audience(level, mob.position());
        if (batch != null) { CombatFx.impact(batch, mob.position(), 1.4, null, false, CombatFx.phase(mob)); batch.send(); }
        return mob;
    }

    /**
     * One pass of a running trial: track attendance, fail on peaceful or abandonment, retry an
     * empty wave, and advance or win once a wave is cleared or stale.
     */
    private static void trialTick(ServerLevel level, ShrineData data, Shrine shrine, long now,
                                  @Nullable ShrineCoreEntity core) {
        List<ServerPlayer> near = EventSupport.huntersNear(level, shrine.centre, TRIAL_RANGE);
        if (!near.isEmpty()) {
            shrine.lastAttended = now;
            // At most 16 fighters are recorded. Later arrivals still win if they are near at the
            // end.
            for (ServerPlayer hunter : near) if (shrine.fighters.size() < 16) shrine.fighters.add(hunter.getUUID());
        }
        // A trial cannot go on in peaceful.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            failTrial(level, data, shrine, Loss.PEACEFUL);
            return;
        }
        // 600 ticks, or 30 seconds, with nobody within TRIAL_RANGE loses the trial.
        if (now - shrine.lastAttended > TRIAL_ABANDON) {
            failTrial(level, data, shrine, Loss.ABANDONED);
            return;
        }
        // An empty wave has waveSize 0. It is retried at the same number, or at wave 1 when none
        // has started yet, instead of counting as cleared.
        if (shrine.waveSize <= 0) {
            // The last wave placed nothing: try it again rather than count it cleared.
            spawnWave(level, data, shrine, Math.max(1, shrine.wave));
            return;
        }

        // Foes are only pruned while the centre chunk's entities are loaded, so unloaded foes
        // are not mistaken for dead ones.
        if (level.areEntitiesLoaded(ChunkPos.asLong(shrine.centre))) {
            shrine.foes.removeIf(id -> {
                Entity entity = level.getEntity(id);
                return entity == null || !entity.isAlive();
            });
        }
        boolean cleared = shrine.foes.isEmpty();
        // Stale means the wave is more than 1800 ticks (90 seconds) old with at most one foe left.
        // A straggler stays in the foe set and must also die before the next wave counts as
        // cleared.
        boolean stale = now - shrine.waveSince > WAVE_TIMEOUT && shrine.foes.size() <= 1;
        // A cleared or stale wave below the last one brings on the next wave. The last wave only
        // wins when it is fully cleared.
        if (cleared || stale) {
            if (shrine.wave < shrine.kind.waves()) spawnWave(level, data, shrine, shrine.wave + 1);
            else if (cleared) awaken(level, data, shrine, winners(level, shrine, near));
            // A stale final wave keeps waiting for its last foe.
        }
    }

    /**
     * Who took part: the hunters near now, plus every recorded fighter who is still online in
     * this level and not spectating.
     */
    private static List<ServerPlayer> winners(ServerLevel level, Shrine shrine, List<ServerPlayer> near) {
        // Hunters near now come first, then recorded fighters still online in this level, each
        // counted once.
        List<ServerPlayer> out = new ArrayList<>(near);
        for (UUID id : shrine.fighters) {
            ServerPlayer fighter = level.getServer().getPlayerList().getPlayer(id);
            if (fighter != null && fighter.level() == level && !fighter.isSpectator() && !out.contains(fighter)) {
                out.add(fighter);
            }
        }
        return out;
    }

    private enum Loss { ABANDONED, NO_ROOM, PEACEFUL }

    private static void failTrial(ServerLevel level, ShrineData data, Shrine shrine, Loss loss) {
        for (UUID foe : shrine.foes) discard(level, foe);
        shrine.foes.clear();
        long now = level.getGameTime();
        shrine.since = now;
        shrine.wave = 0;
        shrine.waveSize = 0;
        shrine.emptyWaves = 0;
        // Only abandoned trials count as losses; a failed wave spawn spends the shrine at once.
        if (loss == Loss.ABANDONED) shrine.losses++;
        // Out means SPENT: always for NO_ROOM, and for ABANDONED once the loss limit is reached.
        boolean out = loss == Loss.NO_ROOM || shrine.losses >= LOSSES;
        shrine.state = out ? State.SPENT : State.DORMANT;
        shrine.restUntil = now + TRIAL_REST;
        data.setDirty();
        level.playSound(null, shrine.centre, ModSounds.FX_POWER_DOWN.get(), SoundSource.BLOCKS, 1f, 0.7f);
        ShrineKind kind = shrine.kind;
        String say = kind.word(switch (loss) {
            case NO_ROOM -> "message.slrdungeons.shrine.no_room";
            case PEACEFUL -> "message.slrdungeons.shrine.peaceful";
            case ABANDONED -> out ? "message.slrdungeons.shrine.gave_up" : "message.slrdungeons.shrine.lost";
        });
        for (ServerPlayer hunter : EventSupport.huntersNear(level, shrine.centre, WATCH)) {
            say(hunter, say);
        }
    }

    // ------------------------------------------------------------------
    // Offerings.
    // ------------------------------------------------------------------

    /**
     * Pick what an offering shrine asks for: usually crystals of the dungeon's rank, otherwise
     * gold ingots or amethyst shards.
     */
    private static void chooseOffering(Shrine shrine, DungeonRank rank, RandomSource random) {
        // Below 70, crystals (3 to 5). Below 85, gold ingots (6 to 10). Otherwise amethyst shards
        // (10 to 16). With no crystals for the rank, rolls below 70 also fall through to gold.
        int roll = random.nextInt(100);
        ItemStack crystals = EventSupport.crystals(rank, 1);
        if (roll < 70 && !crystals.isEmpty()) {
            shrine.offerItem = BuiltInRegistries.ITEM.getKey(crystals.getItem()).toString();
            shrine.offerCount = 3 + random.nextInt(3);
        } else if (roll < 85) {
            shrine.offerItem = BuiltInRegistries.ITEM.getKey(Items.GOLD_INGOT).toString();
            shrine.offerCount = 6 + random.nextInt(5);
        } else {
            shrine.offerItem = BuiltInRegistries.ITEM.getKey(Items.AMETHYST_SHARD).toString();
            shrine.offerCount = 10 + random.nextInt(7);
        }
    }

    static ItemStack offering(Shrine shrine) {
        // A missing, unparsable or unknown item id asks for amethyst shards.
        ResourceLocation id = shrine.offerItem == null ? null : ResourceLocation.tryParse(shrine.offerItem);
        Item item = id == null ? Items.AMETHYST_SHARD : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AMETHYST_SHARD);
        return new ItemStack(item);
    }

    private static void offer(ServerLevel level, ShrineData data, Shrine shrine, ServerPlayer hunter) {
        ItemStack held = hunter.getMainHandItem();
        ItemStack wanted = offering(shrine);
        // Only the main-hand stack counts, and it must hold the whole amount.
        if (held.isEmpty() || !held.is(wanted.getItem()) || held.getCount() < shrine.offerCount) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.shrine.asks",
                    shrine.offerCount, wanted.getHoverName())
                .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Creative players are not charged.
        if (!hunter.getAbilities().instabuild) held.shrink(shrine.offerCount);
        level.playSound(null, shrine.centre, ModSounds.FX_SOUL.get(), SoundSource.BLOCKS, 1.2f, 1.2f);
        awaken(level, data, shrine, List.of(hunter));
    }

    // ------------------------------------------------------------------
    // Seals. The guardian is an elite creature from the shrine's dungeon.
    // ------------------------------------------------------------------

    private static void spawnGuardian(ServerLevel level, Shrine shrine) {
        DungeonEntry dungeon = ContentIndex.dungeon(shrine.dungeonId).orElse(null);
        if (dungeon == null || dungeon.creatureIds().isEmpty()) return;
        String id = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
        // The guardian spawns three blocks to the south, inside the SETTLED range, so guardianTick
        // only runs once its chunk is loaded.
        Mob mob = EventSupport.spawnCreature(level, id, shrine.centre.offset(0, 0, 3), 0.5, shrine.spawnLevel + 3,
            DungeonMobLevelAdapter.MobRole.ELITE, made -> {
            made.getPersistentData().putInt(TAG_SHRINE, shrine.id);
            made.getPersistentData().putString(TAG_ROLE, ROLE_GUARDIAN);
            // Asleep until a hunter comes close, touches the seal or strikes it.
            made.setNoAi(true);
            made.setCustomName(Component.translatable("shrine.slrdungeons.guardian", made.getName()));
        });
        if (mob != null) {
            shrine.guardian = mob.getUUID();
            shrine.guardianAwake = false;
        }
    }

    /**
     * Called every pass on a dormant sealed shrine: replaces a missing guardian when no hunter
     * is close, and wakes a sleeping one when a hunter comes within {@link #GUARDIAN_WAKE}.
     */
    private static void guardianTick(ServerLevel level, ShrineData data, Shrine shrine, long now) {
        Entity guardian = shrine.guardian == null ? null : level.getEntity(shrine.guardian);
        // A null guardian may be dead or simply not loaded. Only a guardian that was awake is
        // waited for before being replaced.
        if (guardian == null) {
            // No replacement in peaceful.
            if (level.getDifficulty() == Difficulty.PEACEFUL) return;
            // A guardian that had woken and vanished is waited for before it is replaced.
            if (shrine.guardianAwake) {
                // 0 stands for "not yet missed". The first pass that finds it missing starts the
                // 12000-tick wait.
                if (shrine.guardianLost == 0) shrine.guardianLost = now;
                if (now - shrine.guardianLost < GUARDIAN_LOST) return;
            }
            // A replacement only appears when nobody is within 32 blocks.
            if (!EventSupport.anyHunterNear(level, shrine.centre, WATCH / 3)) {
                spawnGuardian(level, shrine);
                shrine.guardianLost = 0;
                data.setDirty();
            }
            return;
        }
        // The guardian is present again, so the missing clock is cleared.
        shrine.guardianLost = 0;
        if (!shrine.guardianAwake) {
            ServerPlayer near = SlrPlayers.nearest(level, guardian.blockPosition(), GUARDIAN_WAKE);
            if (near != null && !near.isSpectator()) {
                wakeGuardian(level, shrine, near);
                data.setDirty();
            }
        }
    }

    private static void wakeGuardian(ServerLevel level, Shrine shrine, ServerPlayer hunter) {
        Entity entity = shrine.guardian == null ? null : level.getEntity(shrine.guardian);
        // Does nothing for a guardian that is not a loaded Mob or that is already awake.
        if (!(entity instanceof Mob mob) || shrine.guardianAwake) return;
        shrine.guardianAwake = true;
        mob.setNoAi(false);
        mob.setTarget(hunter);
        mob.setGlowingTag(true);
        if (mob instanceof DungeonMobEntity creature) creature.playAction("roar", 30);
        level.playSound(null, mob.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 1.6f, 0.85f);
        for (ServerPlayer near : EventSupport.huntersNear(level, shrine.centre, WATCH / 3)) {
            EventSupport.title(near,
                Component.translatable("shrine.slrdungeons.guardian.wakes")
                    .withStyle(s -> s.withColor(shrine.kind.colour()).withBold(true)),
                mob.getName().copy().withStyle(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        Entity hurt = event.getEntity();
        if (!(hurt.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer hunter)) return;
        // A cheap tag check comes first, so most damage events return before the saved data is
        // read.
        if (!ROLE_GUARDIAN.equals(hurt.getPersistentData().getString(TAG_ROLE))) return;
        ShrineData data = ShrineData.get(level);
        Shrine shrine = data.byId(hurt.getPersistentData().getInt(TAG_SHRINE));
        if (shrine == null || shrine.state != State.DORMANT || shrine.guardianAwake) return;
        // Only the current guardian wakes. An earlier one still tagged for this shrine does not.
        if (!hurt.getUUID().equals(shrine.guardian)) return;
        // Not cancelled: the blow still lands.
        wakeGuardian(level, shrine, hunter);
        data.setDirty();
    }

    // ------------------------------------------------------------------
    // Foe and guardian deaths.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        if (!dead.getPersistentData().contains(TAG_SHRINE)) return;
        ShrineData data = ShrineData.get(level);
        Shrine shrine = data.byId(dead.getPersistentData().getInt(TAG_SHRINE));
        if (shrine == null) return;
        String role = dead.getPersistentData().getString(TAG_ROLE);
        if (ROLE_FOE.equals(role)) {
            shrine.foes.remove(dead.getUUID());
            data.setDirty();
        } else if (ROLE_GUARDIAN.equals(role) && dead.getUUID().equals(shrine.guardian)) {
            shrine.guardian = null;
            data.setDirty();
            if (shrine.state == State.DORMANT) {
                // Hunters within 48 blocks share the win.
                List<ServerPlayer> winners = new ArrayList<>(EventSupport.huntersNear(level, shrine.centre, 48.0));
                // The killer counts, however far away they stood.
                if (event.getSource().getEntity() instanceof ServerPlayer killer && !winners.contains(killer)) {
                    winners.add(killer);
                }
                awaken(level, data, shrine, winners);
            }
        }
    }

    // ------------------------------------------------------------------
    // The prize.
    // ------------------------------------------------------------------

    /**
     * Wake the shrine and reward every winner: a title, a lore line, a full blessing, item
     * spoils and quest signals.
     */
    static void awaken(ServerLevel level, ShrineData data, Shrine shrine, List<ServerPlayer> winners) {
        long now = level.getGameTime();
        shrine.state = State.AWAKE;
        shrine.since = now;
        // Only the record is cleared. Any foe entities still standing are not discarded here.
        shrine.foes.clear();
        data.setDirty();
        level.playSound(null, shrine.centre, ModSounds.FX_POWER_UP.get(), SoundSource.BLOCKS, 1.8f, 1f);
        level.playSound(null, shrine.centre, ModSounds.FX_SUCCESS.get(), SoundSource.BLOCKS, 1.2f, 1f);
        Vec3 orb = ShrineLayout.orb(shrine.centre, shrine.kind);
        ParticleBatch batch = CombatFx.audience(level, orb);
        if (batch != null) {
            CombatFx.doubleShockwave(batch, Vec3.atBottomCenterOf(shrine.centre).add(0, 1, 0), shrine.kind.reach() + 3);
            CombatFx.flash(batch, orb);
            batch.send();
        }
        DungeonRank rank = EventSupport.rank(shrine.rank);
        for (ServerPlayer winner : winners) {
            EventSupport.title(winner,
                Component.translatable(shrine.kind.word("shrine.slrdungeons.awake.title"))
                    .withStyle(s -> s.withColor(shrine.kind.colour()).withBold(true)),
                Component.translatable(shrine.kind.nameKey()).withStyle(ChatFormatting.GRAY));
            winner.sendSystemMessage(Component.translatable("message.slrdungeons.shrine.awake." + shrine.kind.id())
                .withStyle(ChatFormatting.AQUA));
            lore(winner, shrine);
            blessing(winner, shrine.kind, true);
            for (ItemStack stack : spoils(level, shrine, rank)) PendingRewards.give(winner, stack);
            // A camp also gives its journal.
            if (shrine.kind == ShrineKind.CAMP) PendingRewards.give(winner, journal());
            QuestSignals.emit(winner, shrine.kind.shrine() ? "shrine_awakened" : "vestige_awakened",
                String.valueOf(shrine.id));
            // Only kinds that are not free to wake count as won events.
            if (!shrine.kind.freeToWake()) QuestSignals.emit(winner, "event_won", PREFIX + shrine.kind.id());
            // The full blessing is recorded, so touching an awake shrine the same day gets
            // "blessed already".
            shrine.blessed.put(winner.getUUID(), now);
        }
        SlrLog.debug("shrines: {} {} woke for {} hunter(s)", shrine.kind.id(), shrine.id, winners.size());
    }

    private static List<ItemStack> spoils(ServerLevel level, Shrine shrine, DungeonRank rank) {
        List<ItemStack> out = new ArrayList<>();
        RandomSource random = level.getRandom();
        switch (shrine.kind) {
            case WARDEN, SEALED -> {
                boolean warden = shrine.kind == ShrineKind.WARDEN;
                ItemStack crystals = EventSupport.crystals(rank, (warden ? 3 : 2) + random.nextInt(3));
                if (!crystals.isEmpty()) out.add(crystals);
                out.addAll(EventSupport.roll(level, SPOILS, shrine.centre));
                EventSupport.maybeAdd(out, random, warden ? 0.25 : 0.12, "awakening_stone", 1);
            }
            case OFFERING -> {
                // Some crystals back, and a chance at more.
                ItemStack returned = EventSupport.crystals(rank, 1 + random.nextInt(2));
                if (!returned.isEmpty()) out.add(returned);
                EventSupport.maybeAdd(out, random, 0.6, "mana_draught", 2);
                EventSupport.maybeAdd(out, random, 0.35, "gate_essence", 1);
                EventSupport.maybeAdd(out, random, 0.2, "return_scroll", 1);
            }
            case STELE -> {
                ItemStack crystals = EventSupport.crystals(rank, 1 + random.nextInt(2));
                if (!crystals.isEmpty()) out.add(crystals);
                EventSupport.maybeAdd(out, random, 0.4, "gate_essence", 1);
                EventSupport.maybeAdd(out, random, 0.15, "awakening_stone", 1);
            }
            case BREACH -> {
                ItemStack crystals = EventSupport.crystals(rank, 2 + random.nextInt(3));
                if (!crystals.isEmpty()) out.add(crystals);
                out.addAll(EventSupport.roll(level, SPOILS, shrine.centre));
                EventSupport.maybeAdd(out, random, 0.15, "awakening_stone", 1);
            }
            case CAMP -> {
                out.addAll(EventSupport.roll(level, SPOILS, shrine.centre));
                out.add(new ItemStack(Items.COOKED_BEEF, 4 + random.nextInt(4)));
                EventSupport.maybeAdd(out, random, 0.6, "mana_draught", 1);
                EventSupport.maybeAdd(out, random, 0.4, "return_scroll", 1);
            }
        }
        return out;
    }

    /** The effects a shrine of this kind grants; a full blessing lasts longer than a later one. */
    private static void blessing(ServerPlayer hunter, ShrineKind kind, boolean full) {
        // Effects run minutes * 1200 ticks: 6000 for a full blessing, 2400 for a later one.
        int minutes = full ? 5 : 2;
        switch (kind) {
            case WARDEN -> {
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, minutes * 1200, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, minutes * 1200, 0, true, true));
            }
            case SEALED -> {
                hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, minutes * 1200, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, minutes * 1200, 0, true, true));
            }
            case STELE -> {
                hunter.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, minutes * 1200, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.LUCK, minutes * 1200, 0, true, true));
                // Absorption II for 2400 ticks on a full blessing, or 1200 on a later one.
                hunter.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, full ? 2400 : 1200, 1, true, true));
            }
            case BREACH -> {
                hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, minutes * 1200, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, minutes * 1200, 0, true, true));
            }
            case OFFERING -> {
                // Regeneration II for 60 seconds on a full blessing, or 20 on a later one.
                hunter.addEffect(new MobEffectInstance(MobEffects.REGENERATION, (full ? 60 : 20) * 20, 1, true, true));
                // Luck runs twice as long as the other effects: 12000 ticks on a full blessing.
                hunter.addEffect(new MobEffectInstance(MobEffects.LUCK, minutes * 2 * 1200, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, minutes * 1200, 0, true, true));
            }
            case CAMP -> {
                hunter.addEffect(new MobEffectInstance(MobEffects.REGENERATION, (full ? 60 : 20) * 20, 1, true, true));
                // Saturation for 10 ticks.
                hunter.addEffect(new MobEffectInstance(MobEffects.SATURATION, 10, 0, true, true));
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, minutes * 1200, 0, true, true));
            }
        }
    }

    /**
     * One lore line per shrine, 1 to {@link ShrineKind#loreLines()}, chosen by the shrine's id.
     * Camps give their lore as a journal instead.
     */
    private static void lore(ServerPlayer hunter, Shrine shrine) {
        int lines = shrine.kind.loreLines();
        if (lines <= 0 || shrine.kind == ShrineKind.CAMP) return;
        // The shrine's id picks a fixed line, so the same shrine always tells the same one. For id
        // 7 with 3 lines: 1 + 7 mod 3 = 2.
        int line = 1 + Math.floorMod(shrine.id, lines);
        hunter.sendSystemMessage(Component.translatable("shrine.slrdungeons.lore." + shrine.kind.id() + "." + line)
            .withStyle(s -> s.withColor(shrine.kind.colour()).withItalic(true)));
    }

    /**
     * The camp's journal as a written book, one page per camp lore line.
     */
    static ItemStack journal() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        // One page per camp lore line, read from the same keys lore() would use.
        for (int page = 1; page <= ShrineKind.CAMP.loreLines(); page++) {
            pages.add(Filterable.passThrough(
                Component.translatable("shrine.slrdungeons.lore.camp." + page)));
        }
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
            Filterable.passThrough("Journal"), "Seo-yeon", 0, pages, true));
        book.set(DataComponents.CUSTOM_NAME, Component.translatable("shrine.slrdungeons.camp.journal")
            .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        return book;
    }

    // ------------------------------------------------------------------
    // Blessings.
    // ------------------------------------------------------------------

    private static double ring(Shrine shrine) {
        // A breach's foes come in at radius 3 rather than 7.
        return shrine.kind == ShrineKind.BREACH ? WAVE_RING - 4 : WAVE_RING;
    }

    private static void bless(ServerLevel level, ShrineData data, Shrine shrine, ServerPlayer hunter) {
        long now = level.getGameTime();
        Long last = shrine.blessed.get(hunter.getUUID());
        // Each hunter gets one later blessing per 24000 ticks (one in-game day) from this shrine.
        if (last != null && now - last < BLESSING_REST) {
            say(hunter, shrine.kind.word("message.slrdungeons.shrine.blessed_already"));
            return;
        }
        if (shrine.blessed.size() < 64) {
            shrine.blessed.put(hunter.getUUID(), now);
            data.setDirty();
        }
        blessing(hunter, shrine.kind, false);
        level.playSound(null, shrine.centre, ModSounds.FX_CHIME.get(), SoundSource.BLOCKS, 1f, 1.3f);
        say(hunter, shrine.kind.word("message.slrdungeons.shrine.blessed"));
    }

    // ------------------------------------------------------------------
    // Lookups.
    // ------------------------------------------------------------------

    @Nullable
    static Shrine nearest(ShrineData data, BlockPos at, double radius) {
        // The radius is inclusive. Among shrines at equal distance, the later one in the list
        // wins.
        Shrine best = null;
        double bestSq = radius * radius;
        for (Shrine shrine : data.shrines) {
            double d = shrine.centre.distSqr(at);
            if (d <= bestSq) { bestSq = d; best = shrine; }
        }
        return best;
    }

    /** As above, but never a shrine that is overdue as of {@code now}. */
    @Nullable
    static Shrine nearest(ShrineData data, BlockPos at, double radius, long now) {
        Shrine best = null;
        double bestSq = radius * radius;
        for (Shrine shrine : data.shrines) {
            double d = shrine.centre.distSqr(at);
            // Overdue shrines are skipped, so they neither claim hunters nor block spacing.
            if (d <= bestSq && !overdue(shrine, now)) { bestSq = d; best = shrine; }
        }
        return best;
    }

    /**
     * Whether the shrine with this id is still dormant or in a trial. Unknown or unparsable
     * ids read as false.
     */
    public static boolean stillWaiting(@Nullable MinecraftServer server, @Nullable String target) {
        // target is a bare decimal shrine id, as sent in the awakening signal.
        if (server == null || target == null || target.isEmpty()) return false;
        try {
            // Always reads the overworld, because shrines exist only there.
            Shrine shrine = ShrineData.get(server.overworld()).byId(Integer.parseInt(target));
            return shrine != null && (shrine.state == State.DORMANT || shrine.state == State.TRIAL);
        } catch (NumberFormatException notAShrine) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Access.
    // ------------------------------------------------------------------

    /** A copy of the shrine list. */
    public static List<Shrine> all(ServerLevel level) {
        // An immutable copy. Changes to the live list do not show through it.
        return List.copyOf(ShrineData.get(level).shrines);
    }

    public static ShrineData data(ServerLevel level) {
        return ShrineData.get(level);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // TOUCHED is static and outlives a world, so it is emptied when the server stops.
        TOUCHED.clear();
    }

    // ------------------------------------------------------------------
    // Persistent record.
    // ------------------------------------------------------------------

    /**
     * One shrine. Entities are referenced by UUID and looked up fresh every time they are needed.
     */
    public static final class Shrine {
        /**
         * since holds the tick the current state began. restUntil holds the tick before which no
         * trial can start.
         */
        public final int id;
        public final ShrineKind kind;
        public final BlockPos centre;
        final String rank;
        String dungeonId;
        final int spawnLevel;
        @Nullable UUID core;
        State state = State.DORMANT;
        long since;
        long lastWatched;
        long restUntil;
        /** What the shrine added to the world, remembered so it crumbles to exactly that and no more. */
        List<CampLayout.Placed> blocks = new ArrayList<>();
        /**
         * Capped at 64 entries by discover.
         */
        final Set<UUID> discovered = new HashSet<>();
        // Trial.
        int wave;
        int waveSize;
        int emptyWaves;
        int losses;
        long guardianLost;
        long waveSince;
        long lastAttended;
        final Set<UUID> foes = new HashSet<>();
        final Set<UUID> fighters = new HashSet<>();
        @Nullable String offerItem;
        int offerCount;
        @Nullable UUID guardian;
        boolean guardianAwake;
        final Map<UUID, Long> blessed = new HashMap<>();

        Shrine(int id, ShrineKind kind, BlockPos centre, String rank, String dungeonId, int spawnLevel) {
            this.id = id;
            this.kind = kind;
            this.centre = centre;
            this.rank = rank;
            this.dungeonId = dungeonId;
            this.spawnLevel = spawnLevel;
        }

        public State state() { return state; }
        public int wave() { return wave; }
        public int foesLeft() { return foes.size(); }
        public Set<UUID> foes() { return Collections.unmodifiableSet(foes); }
        @Nullable public UUID guardian() { return guardian; }
        public int offerCount() { return offerCount; }
        public int blocksPlaced() { return blocks.size(); }
        public int losses() { return losses; }
    }

    /** The world's ledger: shrines, and when each hunter is next due a seeding chance. */
    public static final class ShrineData extends SavedData {

        private static final String NAME = "slrdungeons_shrines";

        /**
         * Looked up by linear scan. Ticks iterate over copies because crumbling removes from it.
         */
        final List<Shrine> shrines = new ArrayList<>();
        /** Per hunter: the tick of their next seeding chance. */
        final Map<UUID, Long> due = new HashMap<>();
        /**
         * Ids start at 1 and only ever grow, including across saves.
         */
        int nextId = 1;

        static ShrineData get(ServerLevel level) {
            SavedData.Factory<ShrineData> factory = new SavedData.Factory<>(ShrineData::new, ShrineData::load);
            return level.getDataStorage().computeIfAbsent(factory, NAME);
        }

        @Nullable
        Shrine byId(int id) {
            for (Shrine shrine : shrines) if (shrine.id == id) return shrine;
            return null;
        }

        private static ShrineData load(CompoundTag tag, HolderLookup.Provider registries) {
            ShrineData data = new ShrineData();
            // A save with no counter starts at 1.
            data.nextId = Math.max(1, tag.getInt("next_id"));
            ListTag list = tag.getList("shrines", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                Shrine shrine = new Shrine(entry.getInt("id"), ShrineKind.of(entry.getString("kind")),
                    BlockPos.of(entry.getLong("centre")), entry.getString("rank"),
                    entry.getString("dungeon"), entry.getInt("level"));
                if (entry.hasUUID("core")) shrine.core = entry.getUUID("core");
                // An unknown state name falls back to DORMANT.
                try { shrine.state = State.valueOf(entry.getString("state")); }
                catch (IllegalArgumentException unknown) { shrine.state = State.DORMANT; }
                shrine.since = entry.getLong("since");
                shrine.lastWatched = entry.getLong("watched");
                shrine.restUntil = entry.getLong("rest_until");
                shrine.blocks = CampLayout.load(entry.getList("blocks", Tag.TAG_COMPOUND),
                    registries.lookupOrThrow(Registries.BLOCK));
                readUuids(entry.getList("discovered", Tag.TAG_INT_ARRAY), shrine.discovered);
                shrine.wave = entry.getInt("wave");
                shrine.waveSize = entry.getInt("wave_size");
                shrine.waveSince = entry.getLong("wave_since");
                shrine.lastAttended = entry.getLong("attended");
                readUuids(entry.getList("foes", Tag.TAG_INT_ARRAY), shrine.foes);
                readUuids(entry.getList("fighters", Tag.TAG_INT_ARRAY), shrine.fighters);
                // offer and offer_count are stored together, and only for shrines that have an
                // offer.
                if (entry.contains("offer")) {
                    shrine.offerItem = entry.getString("offer");
                    shrine.offerCount = entry.getInt("offer_count");
                }
                if (entry.hasUUID("guardian")) shrine.guardian = entry.getUUID("guardian");
                shrine.guardianAwake = entry.getBoolean("guardian_awake");
                shrine.losses = entry.getInt("losses");
                shrine.emptyWaves = entry.getInt("empty_waves");
                CompoundTag blessed = entry.getCompound("blessed");
                for (String key : blessed.getAllKeys()) {
                    try { shrine.blessed.put(UUID.fromString(key), blessed.getLong(key)); }
                    catch (IllegalArgumentException skip) { /* unreadable ids are skipped */ }
                }
                data.shrines.add(shrine);
            }
            CompoundTag due = tag.getCompound("due");
            for (String key : due.getAllKeys()) {
                try { data.due.put(UUID.fromString(key), due.getLong(key)); }
                catch (IllegalArgumentException skip) { /* unreadable ids are skipped */ }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("next_id", nextId);
            ListTag list = new ListTag();
            for (Shrine shrine : shrines) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("id", shrine.id);
                entry.putString("kind", shrine.kind.id());
                // The centre is packed into one long by BlockPos.asLong and unpacked by
                // BlockPos.of.
                entry.putLong("centre", shrine.centre.asLong());
                entry.putString("rank", shrine.rank);
                entry.putString("dungeon", shrine.dungeonId);
                entry.putInt("level", shrine.spawnLevel);
                if (shrine.core != null) entry.putUUID("core", shrine.core);
                entry.putString("state", shrine.state.name());
                entry.putLong("since", shrine.since);
                entry.putLong("watched", shrine.lastWatched);
                entry.putLong("rest_until", shrine.restUntil);
                entry.put("blocks", CampLayout.save(shrine.blocks));
                entry.put("discovered", writeUuids(shrine.discovered));
                entry.putInt("wave", shrine.wave);
                entry.putInt("wave_size", shrine.waveSize);
                entry.putLong("wave_since", shrine.waveSince);
                entry.putLong("attended", shrine.lastAttended);
                entry.put("foes", writeUuids(shrine.foes));
                entry.put("fighters", writeUuids(shrine.fighters));
                if (shrine.offerItem != null) {
                    entry.putString("offer", shrine.offerItem);
                    entry.putInt("offer_count", shrine.offerCount);
                }
                if (shrine.guardian != null) entry.putUUID("guardian", shrine.guardian);
                entry.putBoolean("guardian_awake", shrine.guardianAwake);
                entry.putInt("losses", shrine.losses);
                entry.putInt("empty_waves", shrine.emptyWaves);
                CompoundTag blessed = new CompoundTag();
                // Blessings are keyed by the UUID's string form, which the load step parses back.
                shrine.blessed.forEach((id, when) -> blessed.putLong(id.toString(), when));
                entry.put("blessed", blessed);
                list.add(entry);
            }
            tag.put("shrines", list);
            CompoundTag due = new CompoundTag();
            this.due.forEach((id, when) -> due.putLong(id.toString(), when));
            tag.put("due", due);
            return tag;
        }

        // UUIDs stored as int-array tags.
        private static void readUuids(ListTag list, Set<UUID> into) {
            for (Tag element : list) into.add(NbtUtils.loadUUID(element));
        }

        private static ListTag writeUuids(Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) list.add(NbtUtils.createUUID(id));
            return list;
        }
    }

    // ------------------------------------------------------------------
    // Direct entry points into the shrine logic.
    // ------------------------------------------------------------------

    /** The shrine this id names, if it still stands. */
    public static Optional<Shrine> byId(ServerLevel level, int id) {
        return Optional.ofNullable(ShrineData.get(level).byId(id));
    }

    /** Run one real pass over a shrine: the same code the 1 Hz poll runs. */
    public static void tickNow(ServerLevel level, Shrine shrine) {
        // now is the current game time, not a poll tick, so the three-second ambient test depends
        // on when this is called. No seeding happens here.
        tick(level, ShrineData.get(level), shrine, level.getGameTime());
    }

    /** Awaken the shrine exactly as a trial or an offering does, rewarding the given winners. */
    public static void awakenNow(ServerLevel level, Shrine shrine, List<ServerPlayer> winners) {
        awaken(level, ShrineData.get(level), shrine, winners);
    }

    /** Crumble the shrine, with its rubble sound. */
    public static void crumbleNow(ServerLevel level, Shrine shrine) {
        crumble(level, ShrineData.get(level), shrine, true);
    }

    /** Touch the shrine's core, bypassing the touch debounce. */
    public static void touchNow(ServerPlayer hunter, Shrine shrine) {
        if (!(hunter.level() instanceof ServerLevel level)) return;
        // Removing the debounce entry lets this touch through, however recent the last one was.
        TOUCHED.remove(hunter.getUUID());
        Entity core = shrine.core == null ? null : level.getEntity(shrine.core);
        // Nothing happens when the core is not loaded or is not a shrine core.
        if (core instanceof ShrineCoreEntity orb) touch(hunter, orb);
    }

    /** Set what an offering shrine asks for. */
    public static void askFor(Shrine shrine, Item item, int count) {
        shrine.offerItem = BuiltInRegistries.ITEM.getKey(item).toString();
        shrine.offerCount = count;
    }

    /** Lose the standing trial exactly as an abandoned one: rest set, loss counted. */
    public static void loseTrialNow(ServerLevel level, Shrine shrine) {
        failTrial(level, ShrineData.get(level), shrine, Loss.ABANDONED);
    }

    /** Point the shrine at a dungeon id that does not exist. */
    public static void forgetDungeonNow(Shrine shrine) {
        // Later waves and guardian replacements find no dungeon and behave as empty.
        shrine.dungeonId = "slrdungeons:no_such_dungeon";
    }

    /** An iterator over a snapshot of the shrine list. */
    static Iterator<Shrine> iterate(ShrineData data) {
        // Iterating a copy lets the caller crumble shrines along the way.
        return new ArrayList<>(data.shrines).iterator();
    }
}
