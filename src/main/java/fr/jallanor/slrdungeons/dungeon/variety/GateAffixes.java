package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.cinematic.GateEntryScene;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;

/**
 * Gate modifiers: affixes rolled onto SoloCraft gates bound to slrdungeons
 * dungeons, remembered per instance and applied to the creatures and hunters
 * inside.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GateAffixes {

    // ----- the rolls -------------------------------------------------------

    /** Stamped on the gate: its encoded affixes. */
    public static final String TAG_AFFIXES = "slrdungeons_gate_affixes";
    /** Marks a gate consider() already ran for: it rolls only once. */
    private static final String TAG_CONSIDERED = "slrdungeons_gate_affixes_considered";
    /** Set once Haste has raised a creature's experience. */
    private static final String TAG_XP_RAISED = "slrdungeons_affix_xp_raised";

    /** Default value of the gate modifier percent game rule. */
    static final int DEFAULT_PERCENT = 35;

    private GateAffixes() {}

    /**
     * Rolls a gate's affixes, exactly once per gate, outside dungeons and only
     * while both game rules allow it.
     */
    public static void consider(DatapackGateEntity gate) {
        if (!(gate.level() instanceof ServerLevel level) || SlrWorlds.inADungeon(level)) return;
        var tags = gate.getPersistentData();
        // The flag is set before the game rule and binding checks, so a gate first seen while
        // modifiers are off, or while it is unbound, never rolls later. Gates seen inside a
        // dungeon return above without the flag and can still roll once they are outside.
        if (tags.getBoolean(TAG_CONSIDERED)) return;
        tags.putBoolean(TAG_CONSIDERED, true);

        // Both switches are checked here, and generated gates are left alone.
        if (!SlrGameRules.enabled(level, SlrGameRules.GATE_MODIFIERS, true)
                || !(SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled()))
                || DatapackDungeonGateHandler.isGenerated(gate)) return;
        // Only gates bound to an slrdungeons dungeon roll.
        var dungeon = boundDungeon(gate);
        if (dungeon.isEmpty()) return;

        int percent = SlrGameRules.count(level, SlrGameRules.GATE_MODIFIER_PERCENT, DEFAULT_PERCENT);
        Set<GateAffix> rolled = GateAffix.roll(level.getRandom(), dungeon.get().rank(), dungeon.get().redGate(), percent);
        if (rolled.isEmpty()) return;
        // An empty roll stamps nothing, but the gate stays marked as considered.
        tags.putString(TAG_AFFIXES, GateAffix.encode(rolled));
        SlrLog.debug("gate affixes: a rank-{} gate to {} rolled {}",
                dungeon.get().rank().id(), dungeon.get().id(), GateAffix.encode(rolled));
    }

    /** The affixes stamped on a gate. */
    public static Set<GateAffix> ofGate(Entity gate) {
        return GateAffix.decode(gate.getPersistentData().getString(TAG_AFFIXES));
    }

    /**
     * Dev hook: dress a gate by hand. The gate is marked considered so a
     * later roll never overwrites the choice.
     */
    public static void forceGate(DatapackGateEntity gate, Set<GateAffix> affixes) {
        // Marking the gate as considered comes first, so a later consider() cannot replace a
        // hand-set choice, including an empty one.
        gate.getPersistentData().putBoolean(TAG_CONSIDERED, true);
        if (affixes.isEmpty()) gate.getPersistentData().remove(TAG_AFFIXES);
        else gate.getPersistentData().putString(TAG_AFFIXES, GateAffix.encode(affixes));
    }

    /** The slrdungeons dungeon a gate binds to - none for other namespaces. */
    static Optional<DungeonEntry> boundDungeon(DatapackGateEntity gate) {
        // Only bindings in the slrdungeons namespace resolve. The path is looked up as the dungeon
        // id.
        return DatapackDungeonGateHandler.binding(gate)
                .filter(id -> "slrdungeons".equals(id.getNamespace()))
                .map(ResourceLocation::getPath)
                .flatMap(ContentIndex::dungeon);
    }

    // ----- the story: what the hunter is walking into -----------------------

    private static final double LOOK_RANGE = 24.0;
    private static final double LOOK_COSINE = 0.96;
    private static final int LOOK_POLL = 20;
    private static final int INSIDE_POLL = 40;
    /** Ticks a gate click stays valid for the hunter's arrival. */
    private static final int CLICK_MEMORY = 400;
    private static final double RETRO_RANGE = 160.0;

    /** Ticks after a gate click during which looking at gates stays silent. */
    private static final long QUIET_AFTER_CLICK = 80L;

    /** A gate click: its affixes, its dungeon and the server tick it happened on. */
    private record Click(String affixes, String dungeonId, int tick) {}

    private static final Map<UUID, Click> CLICKS = new HashMap<>();
    private static final Set<String> TOLD = new HashSet<>();
    /** Game time of the last gate-click chat block per hunter. */
    private static final Map<UUID, Long> INFO_SHOWN = new HashMap<>();
    /** Game time of the last gate click per hunter. */
    private static final Map<UUID, Long> LAST_GATE_CLICK = new HashMap<>();

    /** A hunter who right-clicks a gate with the main hand: their affixes, in chat, with the numbers. */
    @SubscribeEvent
    public static void onGateClick(PlayerInteractEvent.EntityInteract event) {
        // Only the server handles clicks, since gate data and chat are server-side.
        if (event.getLevel().isClientSide()) return;
        // Main hand only, so one click shows one chat block.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof DatapackGateEntity gate)
                || !(event.getEntity() instanceof ServerPlayer hunter)) return;
        // Stamp the click: looking at a gate right after it shows nothing.
        if (LAST_GATE_CLICK.size() > 256) LAST_GATE_CLICK.clear();
        // Every gate click is stamped, including clicks on gates without affixes, so the look hint
        // stays quiet either way. This map uses game time, while Click uses the server tick count.
        LAST_GATE_CLICK.put(hunter.getUUID(), hunter.serverLevel().getGameTime());
        Set<GateAffix> affixes = ofGate(gate);
        if (affixes.isEmpty()) return;
        if (CLICKS.size() > 64) CLICKS.clear();
        // A gate without an slrdungeons binding records an empty dungeon id.
        CLICKS.put(hunter.getUUID(), new Click(
                GateAffix.encode(affixes),
                boundDungeon(gate).map(DungeonEntry::id).orElse(""),
                hunter.server.getTickCount()));
        // The chat block shows at most once every 60 ticks per hunter.
        long now = hunter.serverLevel().getGameTime();
        Long shown = INFO_SHOWN.get(hunter.getUUID());
        // 60 is measured in game ticks since the last chat block shown to this hunter.
        if (shown == null || now - shown > 60L) {
            if (INFO_SHOWN.size() > 256) INFO_SHOWN.clear();
            INFO_SHOWN.put(hunter.getUUID(), now);
            describe(hunter, affixes, false);
        }
    }

    /** Inside: ambience every other second, the look poll every second only outside. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Spectators are skipped entirely.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || hunter.isSpectator()) return;
        long slrTimer = SlrProfiler.start();
        try {
            if (SlrWorlds.inADungeon(hunter.level())) {
                if (SlrPoll.due(hunter, INSIDE_POLL)) inside(hunter);
                return;
            }
            if (SlrPoll.due(hunter, LOOK_POLL)) lookedAt(hunter);
        } finally {
            SlrProfiler.stop("gate-affixes", slrTimer);
        }
    }

    /** Outside: a crosshair straight at a conditioned gate shows its affixes on the action bar. */
    private static void lookedAt(ServerPlayer hunter) {
        if (!SlrGameRules.enabled(hunter.level(), SlrGameRules.GATE_MODIFIERS, true)) return;
        // Silent for a while after a gate click.
        Long clicked = LAST_GATE_CLICK.get(hunter.getUUID());
        long now = hunter.serverLevel().getGameTime();
        // The quiet window only applies when the stamp is not ahead of the current game time.
        if (clicked != null && now >= clicked && now - clicked < QUIET_AFTER_CLICK) return;
        Vec3 eye = hunter.getEyePosition();
        Vec3 aim = hunter.getViewVector(1f);
        DatapackGateEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (DatapackGateEntity gate : hunter.level().getEntitiesOfClass(
                DatapackGateEntity.class, hunter.getBoundingBox().inflate(LOOK_RANGE))) {
            Vec3 toGate = gate.getBoundingBox().getCenter().subtract(eye);
            double distance = toGate.length();
            // Near-zero distances are skipped so normalize() is never asked for a degenerate
            // direction. A gate no closer than the current best cannot replace it.
            if (distance < 0.01 || distance > LOOK_RANGE || distance >= bestDistance) continue;
            // Wider and closer gates allow more aim tolerance, capped at 0.5.
            double allowance = Math.min(0.5, gate.getBbWidth() * 0.5 / distance);
            if (toGate.normalize().dot(aim) >= LOOK_COSINE - allowance
                    && gate.getPersistentData().contains(TAG_AFFIXES)) {
                best = gate;
                bestDistance = distance;
            }
        }
        if (best == null) return;
        hunter.displayClientMessage(
                Component.translatable("message.slrdungeons.affix.look", GateAffix.names(ofGate(best)))
                        .withStyle(ChatFormatting.DARK_AQUA),
                true);
    }

    // ----- the story: crossing the arch -------------------------------------

    /** Arriving inside: records the clicked gate's affixes for a new instance, or announces the known ones. */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)
                || !SlrWorlds.inADungeon(hunter.level())) return;
        String instance = Variety.instanceOf(hunter);
        // The click is consumed on every arrival inside, even when the instance turns out blank
        // below, so a stale click never carries over to a later trip.
        Click click = CLICKS.remove(hunter.getUUID());
        if (instance.isBlank()) return;
        ServerLevel level = hunter.serverLevel();
        // First arrival after a recent click writes the book; every later
        // dweller of the instance reads it.
        Records records = Records.get(level);
        Records.Entry entry = records.entries.get(instance);
        // Only the first arrival with no entry yet can write the record, and only within
        // CLICK_MEMORY server ticks of the click. A click at tick 1000 still counts at tick 1350,
        // but not at tick 1450. Once an entry exists, later clicks are ignored.
        if (entry == null && click != null && hunter.server.getTickCount() - click.tick() <= CLICK_MEMORY) {
            record(level, instance, GateAffix.decode(click.affixes()), click.dungeonId());
            // No announce here: record() queues it for every dweller of the instance, this hunter
            // included. An empty roll is stored but announces nothing.
            return;
        }
        if (entry != null && !entry.affixes.isEmpty()) announce(hunter, instance, entry.affixes);
    }

    /**
     * Remembers an instance's affixes. On the next server tick, the creatures
     * already there are dressed and the instance's hunters told (TOLD keeps it
     * to one block each).
     */
    static void record(ServerLevel level, String instance, Set<GateAffix> affixes, String dungeonId) {
        Records records = Records.get(level);
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, hence the explicit noneOf. The stored set is a copy, so later changes
        // to the caller's set do not reach the record.
        records.put(instance, new Records.Entry(EnumSet.copyOf(
                affixes.isEmpty() ? EnumSet.noneOf(GateAffix.class) : affixes), dungeonId, level.getGameTime()));
        if (affixes.isEmpty()) return;
        MinecraftServer server = level.getServer();
        // The dressing and telling run from the server task queue rather than inside this event,
        // after the current dimension change has been handled.
        server.tell(new TickTask(server.getTickCount(), () -> {
            var dwellers = Variety.huntersOf(level, instance);
            retroApply(level, instance, dwellers);
            for (ServerPlayer dweller : dwellers) announce(dweller, instance, affixes);
        }));
        SlrLog.debug("gate affixes: instance {} of {} carries {}", instance, dungeonId, GateAffix.encode(affixes));
    }

    /** Dev hook: dress a live instance by hand (empty strips it). */
    public static Component forceInstance(ServerPlayer hunter, Set<GateAffix> affixes) {
        String instance = Variety.instanceOf(hunter);
        if (instance.isBlank() || !SlrWorlds.inADungeon(hunter.level())) {
            return Component.translatable("message.slrdungeons.dev.variety.not_inside");
        }
        // The told marks for this instance are dropped so the forced affixes are announced again,
        // even to hunters already told.
        TOLD.removeIf(key -> key.startsWith(instance + "|"));
        record(hunter.serverLevel(), instance, affixes, "");
        return Component.translatable("message.slrdungeons.dev.variety.modifier.instance",
                affixes.isEmpty() ? Component.literal("-") : GateAffix.names(affixes));
    }

    /**
     * Dresses what is already in the world near the instance's hunters, each
     * creature once.
     */
    private static void retroApply(ServerLevel level, String instance, java.util.List<ServerPlayer> hunters) {
        Set<UUID> done = new HashSet<>();
        for (ServerPlayer hunter : hunters) {
            for (DungeonMobEntity creature : level.getEntitiesOfClass(
                    DungeonMobEntity.class, hunter.getBoundingBox().inflate(RETRO_RANGE),
                    m -> !(m instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity)
                            && instance.equals(Variety.instanceOf(m)))) {
                // A creature near several hunters is dressed only once per pass. The XP flag in
                // raiseExperience guards Haste against repeats across passes.
                if (done.add(creature.getUUID())) apply(creature);
            }
        }
    }

    /** The arrival title and chat block, deduplicated per instance and hunter. */
    private static void announce(ServerPlayer hunter, String instance, Set<GateAffix> affixes) {
        if (affixes.isEmpty()) return;
        if (TOLD.size() > 1024) TOLD.clear();
        // Dedup key is instance plus hunter UUID: each hunter gets the block once per instance,
        // until the set is cleared.
        if (!TOLD.add(instance + "|" + hunter.getUUID())) return;
        // While the entry scene covers the hunter, the title and sound are skipped.
        boolean scene = GateEntryScene.covers(hunter);
        if (!scene) {
            EventSupport.title(hunter,
                    Component.translatable("title.slrdungeons.affix.entered")
                            .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD),
                    GateAffix.names(affixes));
        }
        describe(hunter, affixes, true);
        if (!scene) {
            hunter.playNotifySound(ModSounds.FX_HUM.get(), SoundSource.AMBIENT, 0.8f, 0.82f);
        }
    }

    /** One chat line per affix, then the reward bonus. */
    private static void describe(ServerPlayer hunter, Set<GateAffix> affixes, boolean inside) {
        hunter.sendSystemMessage(Component.translatable(inside ? "message.slrdungeons.affix.inside"
                : "message.slrdungeons.affix.gate").withStyle(ChatFormatting.DARK_AQUA));
        for (GateAffix affix : affixes) {
            hunter.sendSystemMessage(Component.literal("  ").append(affix.displayName())
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(affix.description()));
        }
        // A multiplier of 1.25 is shown as a bonus of 25.
        int bonus = (int) Math.round((GateAffix.lootMultiplier(affixes) - 1.0) * 100);
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.affix.reward", bonus)
                .withStyle(ChatFormatting.GOLD));
    }

    // ----- the rules wearing them --------------------------------------------

    /** What this instance wears: answered by whichever level asks, remembered in the overworld. */
    public static Set<GateAffix> ofInstance(ServerLevel anyLevel, String instance) {
        if (instance == null || instance.isBlank()) return EnumSet.noneOf(GateAffix.class);
        Records.Entry entry = Records.get(anyLevel).entries.get(instance);
        // This returns the stored set itself, not a copy, so callers must not modify it.
        return entry == null ? EnumSet.noneOf(GateAffix.class) : entry.affixes;
    }

    /** What a mob wears: its instance's modifiers, read from the inside. */
    public static Set<GateAffix> of(DungeonMobEntity creature) {
        // Outside a dungeon, or with the gate modifier rule off, a creature wears nothing,
        // whatever its instance has recorded.
        if (!(creature.level() instanceof ServerLevel level) || !SlrWorlds.inADungeon(level)
                || !SlrGameRules.enabled(level, SlrGameRules.GATE_MODIFIERS, true)) return EnumSet.noneOf(GateAffix.class);
        return ofInstance(level, Variety.instanceOf(creature));
    }

    /** Every creature a dungeon spawns, except shadows and rescues: dressed on the way in. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCreatureJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof DungeonMobEntity creature)
                || creature instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity
                || !SlrWorlds.inADungeon(event.getLevel())
                || Rescues.isRescue(creature)) return;
        apply(creature);
    }

    /** Applies every affix of the creature's instance. */
    public static void apply(DungeonMobEntity creature) {
        Set<GateAffix> affixes = of(creature);
        if (affixes.isEmpty()) return;
        for (GateAffix affix : affixes) affix.apply(creature);
        if (affixes.contains(GateAffix.HASTE)) raiseExperience(creature);
    }

    /**
     * Haste raises a creature's base experience by 30% - once, so applying
     * again never compounds it.
     */
    private static void raiseExperience(DungeonMobEntity creature) {
        CompoundTag tags = creature.getPersistentData();
        // Creatures without a stored base experience are left alone. A base of 40 becomes round(40
        // * 1.30) = 52.
        if (tags.getBoolean(TAG_XP_RAISED) || !tags.contains("slr_dungeon_base_xp")) return;
        tags.putBoolean(TAG_XP_RAISED, true);
        tags.putInt("slr_dungeon_base_xp",
                (int) Math.round(tags.getInt("slr_dungeon_base_xp") * 1.30));
    }

    // ----- the road in: the affixes' quiet hours ------------------------------

    /** Mist's cadence: a short darkness once every 200 ticks. */
    private static final int MIST_EVERY = 200;
    private static final int MIST_TICKS = 70;
    /** Hungry Shadows: the share of its maximum health a shadow loses per poll. */
    private static final double HUNGER_SHARE = 0.015;
    /** The hunger stops at about a third of a shadow's maximum health. */
    private static final double HUNGER_FLOOR = 0.34;
    private static final double HUNGER_RANGE = 48.0;
    private static final int HUNGER_CAP = 24;

    private static void inside(ServerPlayer hunter) {
        ServerLevel level = hunter.serverLevel();
        if (!SlrGameRules.enabled(level, SlrGameRules.GATE_MODIFIERS, true)) return;
        Set<GateAffix> affixes = ofInstance(level, Variety.instanceOf(hunter));
        if (affixes.isEmpty()) return;

        // The window matches the poll interval, so each hunter is hit once per cycle.
        if (affixes.contains(GateAffix.MIST)
                && (level.getGameTime() + hunter.getId()) % MIST_EVERY < INSIDE_POLL) {
            hunter.addEffect(new MobEffectInstance(MobEffects.DARKNESS, MIST_TICKS, 0, false, false, true));
        }
        if (affixes.contains(GateAffix.HUNGRY_SHADOWS)) starveShadows(level, hunter);
    }

    /** The hunter's nearby shadows pay for their army with their own health. */
    private static void starveShadows(ServerLevel level, ServerPlayer hunter) {
        UUID owner = hunter.getUUID();
        // Shadows of this mod and of SoloCraft both count.
        java.util.List<LivingEntity> shadows = level.getEntitiesOfClass(
                LivingEntity.class, hunter.getBoundingBox().inflate(HUNGER_RANGE),
                m -> m != hunter && m.isAlive() && ownedBy(m, owner));
        if (shadows.isEmpty()) return;
        ParticleBatch batch = ParticleBatch.to(level, hunter);
        int drained = 0;
        for (LivingEntity shadow : shadows) {
            // The cap counts every shadow visited, including those skipped at the floor, so at
            // most 24 shadows are looked at per poll.
            if (drained++ >= HUNGER_CAP) break;
            float max = shadow.getMaxHealth();
            float floor = (float) (max * HUNGER_FLOOR);
            if (shadow.getHealth() <= floor) continue;
            // The loss is 1.5% of maximum health with a minimum of 0.5, and it never goes below
            // the floor. For a 100-health shadow it loses 1.5 per poll down to 34. A 20-health
            // shadow loses 0.5 per poll down to 6.8.
            shadow.setHealth(Math.max(floor, shadow.getHealth() - (float) Math.max(0.5, max * HUNGER_SHARE)));
            batch.particles(ParticleTypes.SMOKE, shadow.getX(), shadow.getY() + shadow.getBbHeight() * 0.6,
                    shadow.getZ(), 4, 0.2, 0.3, 0.2, 0.01);
        }
        batch.send();
    }

    /** Whether an entity is a shadow of the given owner, this mod's or SoloCraft's. */
    private static boolean ownedBy(LivingEntity entity, UUID owner) {
        if (entity instanceof DungeonShadowEntity shadow) return owner.equals(shadow.ownerId());
        // Shadows of this mod are matched first, because they are also DungeonMobEntity. Other
        // dungeon creatures and players are never SoloCraft shadows.
        if (entity instanceof DungeonMobEntity || entity instanceof Player) return false;
        if (entity instanceof Mob) return owner.equals(SoloCraftCompat.shadowOwnerOf(entity));
        return false;
    }

    // ----- the road out: the affixes' exactions -------------------------------

    /**
     * Blood Price: small heals (one point or less) are cancelled for a hunter
     * inside a stamped instance, unless regeneration is active.
     */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Heals above one point, and every heal under regeneration, pass untouched.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || event.getAmount() > 1f
                || !SlrWorlds.inADungeon(hunter.level()) || hunter.hasEffect(MobEffects.REGENERATION)) return;
        if (ofInstance(hunter.serverLevel(), Variety.instanceOf(hunter)).contains(GateAffix.BLOOD)
                && SlrGameRules.enabled(hunter.level(), SlrGameRules.GATE_MODIFIERS, true)) {
            event.setCanceled(true);
        }
    }

    /**
     * Volatile: an elite creature explodes on death, without breaking blocks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // With the lowest priority this runs after other death handlers. Deaths cancelled earlier
        // are not received, since the subscription does not ask for cancelled events.
        if (!(event.getEntity() instanceof DungeonMobEntity creature)
                || creature instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity
                || creature.tier() != MobTier.ELITE
                || !(creature.level() instanceof ServerLevel level) || !SlrWorlds.inADungeon(level)
                || !of(creature).contains(GateAffix.VOLATILE)) return;
        level.playSound(null, creature.blockPosition(), ModSounds.FX_FUSE.get(),
                SoundSource.HOSTILE, 1f, 1.4f);
        // ExplosionInteraction.NONE keeps blocks intact. Passing the creature as source ties the
        // blast to it.
        level.explode(creature, creature.getX(), creature.getY() + creature.getBbHeight() * 0.5,
                creature.getZ(), VOLATILE_POWER, Level.ExplosionInteraction.NONE);
    }

    /** Volatile: the explosion power of a dying elite. */
    private static final float VOLATILE_POWER = 1.6f;

    /** Extra boss drops: bonus essence, and by the loot bonus chance scrolls, map fragments and golden keys. */
    public static java.util.List<ItemStack> bossBonus(DungeonMobEntity boss, RandomSource random, boolean materials) {
        java.util.List<ItemStack> extra = new java.util.ArrayList<>();
        Set<GateAffix> affixes = of(boss);
        if (affixes.isEmpty()) return extra;
        fr.jallanor.slrdungeons.api.DungeonRank rank = boss.dungeonRank();
        if (materials) {
            ItemStack essence = Variety.essence(GateAffix.bonusEssence(affixes, rank));
            if (!essence.isEmpty()) extra.add(essence);
        }
        // The bonus chance is the loot multiplier minus one. A multiplier of 1.25 gives a 25%
        // chance for each of the scroll and the fragment rolls.
        double chance = GateAffix.lootMultiplier(affixes) - 1.0;
        if (random.nextDouble() < chance)
            extra.add(new ItemStack(ModItems.RETURN_SCROLL.get()));
        if (random.nextDouble() < chance)
            extra.add(new ItemStack(ModItems.MAP_FRAGMENT.get()));
        // Golden keys are far rarer.
        if (random.nextDouble() < chance * 0.04 * 5.0)
            extra.add(new ItemStack(ModItems.GOLDEN_KEY.get()));
        return extra;
    }

    /**
     * By the affixes' loot bonus chance, one essence goes into the chest's
     * first empty slot.
     */
    static void chestBonus(ServerPlayer hunter, net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity chest,
                           String instance) {
        Set<GateAffix> affixes = ofInstance(hunter.serverLevel(), instance);
        // The same loot-bonus chance gates the chest essence. A multiplier of 1.0 or less never
        // passes.
        if (affixes.isEmpty() || !SlrGameRules.enabled(hunter.level(), SlrGameRules.GATE_MODIFIERS, true)
                || hunter.getRandom().nextDouble() >= GateAffix.lootMultiplier(affixes) - 1.0) return;
        // Fill the loot table first, so the essence joins what it rolls.
        chest.unpackLootTable(hunter);
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).isEmpty()) {
                chest.setItem(slot, Variety.essence(1));
                chest.setChanged();
                return;
            }
        }
        // No empty slot: the bonus essence is lost.
    }

    static int[] counts(ServerLevel anyLevel) {
        int with = 0;
        Records records = Records.get(anyLevel);
        for (Records.Entry entry : records.entries.values()) if (!entry.affixes.isEmpty()) with++;
        // Returns two numbers: the total number of recorded instances, then how many carry at
        // least one affix.
        return new int[] {records.entries.size(), with};
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These static maps live as long as the class, so they are cleared to keep them from
        // carrying over to another server start in the same process.
        CLICKS.clear();
        TOLD.clear();
        INFO_SHOWN.clear();
    }

    // ----- the book: which instance wears what ---------------------------------

    /** One entry per instance, kept in the overworld and capped at the newest entries. */
    static final class Records extends SavedData {
        private static final String NAME = "slrdungeons_gate_affix_instances";
        private static final int MEMORY = 256;

        static final class Entry {
            final Set<GateAffix> affixes;
            final String dungeonId;
            final long at;
            Entry(Set<GateAffix> affixes, String dungeonId, long at) {
                this.affixes = affixes;
                this.dungeonId = dungeonId;
                this.at = at;
            }
        }

        final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

        static Records get(ServerLevel level) {
            // Every level resolves to the overworld's storage, so all dimensions share one book.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Records::new, Records::load), NAME);
        }

        void put(String instance, Entry entry) {
            // Removing before putting moves a re-recorded instance to the end of the insertion
            // order. Eviction then drops the oldest entries from the front until at most MEMORY
            // remain.
            entries.remove(instance);
            entries.put(instance, entry);
            java.util.Iterator<String> it = entries.keySet().iterator();
            while (entries.size() > MEMORY && it.hasNext()) {
                it.next();
                it.remove();
            }
            setDirty();
        }

        private static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            Records records = new Records();
            // Entries are restored in saved order, which keeps the oldest-first eviction order. No
            // cap is applied while loading.
            ListTag list = tag.getList("instances", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                records.entries.put(entry.getString("instance"), new Entry(
                        GateAffix.decode(entry.getString("affixes")),
                        entry.getString("dungeon"),
                        entry.getLong("at")));
            }
            return records;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                CompoundTag out = new CompoundTag();
                out.putString("instance", entry.getKey());
                out.putString("affixes", GateAffix.encode(entry.getValue().affixes));
                out.putString("dungeon", entry.getValue().dungeonId);
                out.putLong("at", entry.getValue().at);
                list.add(out);
            }
            tag.put("instances", list);
            return tag;
        }
    }
}
