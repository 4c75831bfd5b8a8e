/*
 * Brings three allied hunter mobs into a boss fight and later sends them away, with each group
 * stored in the static COMPANIES map under a fight id. fightTick receives the ticks elapsed in the
 * fight. Once ARRIVE_AFTER has passed, players are near and the game rule allows it, arrive places
 * the three in a triangle around the site, weakens their damage, raises their health and points
 * them at the boss. After that, fightTick keeps re-aiming them. victory clears their targets and
 * sets a leave time, which aftermathTick waits for before leave discards them. The event handlers
 * block friendly damage, turn a death into a withdrawal, cancel drops and drop reloaded hunters
 * whose fight is no longer in the map.
 */
package fr.jallanor.slrdungeons.endgame.monarch;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

import org.joml.Vector3f;

/**
 * Three allied hunters that join a boss fight after a delay, fight the boss beside the players, and
 * withdraw when the fight is won or when they would die.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class NationalHunters {

    /**
     * Added to every placed hunter, and isAlly and every event handler test for it, so any entity
     * carrying this tag is treated as a hunter.
     */
    public static final String TAG = "slrdungeons_national_ally";

    /**
     * Persistent-data key holding the fight id, read back on death and on reload.
     * CompoundTag.getLong returns 0 when the key is missing.
     */
    private static final String TAG_FIGHT = "slrdungeons_national_fight";
    /**
     * Creature id handed to EventSupport.spawnCreature.
     */
    private static final String CREATURE = "national_hunter";

    /** Ticks into the fight before the three come down. */
    static final long ARRIVE_AFTER = 20L * 20;

    /** Ticks after the victory before the three leave. */
    private static final long LEAVE_AFTER = 5L * 20;

    /** Damage cut by 55%, health raised by 50%. */
    private static final double DAMAGE_SHARE = -0.55D;
    /**
     * Both shares are applied as ADD_MULTIPLIED_TOTAL, so the final value is multiplied by one
     * plus the share. For example, 20 health becomes 30 and 10 damage becomes 4.5.
     */
    private static final double HEALTH_SHARE = 0.50D;

    /**
     * One modifier id is used for both attributes. place removes it before adding it, so the add
     * never meets an existing modifier with the same id.
     */
    private static final ResourceLocation MODIFIER = SlrDungeons.id("national_ally");

    /** Ordered, so they line up in the same order every time. */
    public enum Hunter {
        /**
         * Colours are packed as 0xRRGGBB and are passed as-is to motes and rings; dust() splits
         * them into channels.
         */
        LIU("liu", 0xF2D16B, ChatFormatting.GOLD),
        REED("reed", 0x7FB2FF, ChatFormatting.AQUA),
        SIDDHARTH("siddharth", 0x9BE37A, ChatFormatting.GREEN);

        private final String id;
        private final int colour;
        private final ChatFormatting chat;

        Hunter(String id, int colour, ChatFormatting chat) {
            this.id = id;
            this.colour = colour;
            this.chat = chat;
        }

        /** Translation key of the hunter's name. */
        public String nameKey() {
            return "entity.slrdungeons.national." + id;
        }

        /**
         * Each channel is shifted out, masked and scaled to 0..1. For 0x7FB2FF that gives 127/255
         * ≈ 0.498, 178/255 ≈ 0.698 and 255/255 = 1.0.
         */
        DustParticleOptions dust() {
            return new DustParticleOptions(new Vector3f((colour >> 16 & 0xFF) / 255f,
                    (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f), 1.6F);
        }
    }

    /** One set of three, for one fight. */
    static final class Company {
        /**
         * Insertion order follows Hunter.values() because arrive fills the map in that loop. Only
         * hunters that spawned are added, and onDeath removes a hunter when it withdraws.
         */
        final Map<Hunter, UUID> standing = new LinkedHashMap<>();

        /**
         * Game time at which the company leaves. The value -1 means no victory yet, and
         * aftermathTick ignores the company until it changes.
         */
        long leaveAt = -1L;
        /**
         * Set before arrive runs, so arrival is never retried even if every spawn failed.
         */
        boolean came;
    }

    /**
     * Keyed by fight id and shared across all levels. onJoin treats a missing key as a fight that
     * no longer exists.
     */
    private static final Map<Long, Company> COMPANIES = new HashMap<>();

    private NationalHunters() {}

    /** The three of this fight still alive. Empty until they have come down. */
    public static List<Mob> standing(ServerLevel level, long fight) {
        // Builds a fresh list by looking up each UUID in this level, skipping hunters that are
        // unloaded or dead.
        List<Mob> out = new ArrayList<>();
        Company c = COMPANIES.get(fight);
        if (c == null) {
            return out;
        }

        for (UUID id : c.standing.values()) {
            if (level.getEntity(id) instanceof Mob mob && mob.isAlive()) {
                out.add(mob);
            }
        }

        return out;
    }

    public static boolean isAlly(@Nullable Entity entity) {
        return entity != null && entity.getTags().contains(TAG);
    }

    // =====================================================================
    // The drop
    // =====================================================================

    /**
     * Waits until the fight has run {@link #ARRIVE_AFTER} ticks, brings them down once, and from then on
     * keeps whatever of them are standing aimed at the boss.
     */
    static void fightTick(ServerLevel level, long fight, BlockPos site, Entity boss,
                            List<ServerPlayer> near, long into) {
        // The company is created on the first tick. Its fight then counts as live for onJoin even
        // before arrival.
        Company c = COMPANIES.computeIfAbsent(fight, id -> new Company());

        if (!c.came) {
            // If any of these conditions fails, came stays false and the check repeats on the next
            // call. The game rule defaults to enabled.
            if (into >= ARRIVE_AFTER && !near.isEmpty()
                    && SlrGameRules.enabled(level, SlrGameRules.NATIONAL_HUNTERS, true)) {
                c.came = true;
                arrive(level, fight, site, boss, near, c, 8D);
            }
            // Returns without re-aiming on the waiting ticks and on the arrival tick; arrive
            // already set the targets.
            return;
        }

        // The hunters' own target goals were removed in place, so this loop is what keeps them on
        // the boss.
        for (Map.Entry<Hunter, UUID> e : c.standing.entrySet()) {
            if (!(level.getEntity(e.getValue()) instanceof Mob ally) || !ally.isAlive()) {
                continue;
            }

            // Re-aims only at a living boss, and only when the target differs. Once the boss is
            // dead, the targets cleared by victory stay cleared.
            if (boss instanceof LivingEntity target && target.isAlive() && ally.getTarget() != target) {
                ally.setTarget(target);
            }
        }
    }

    static void arrive(ServerLevel level, long fight, BlockPos site, Entity boss,
                         List<ServerPlayer> near, Company c, double reach) {
        // The boss's level is rounded and reduced by 40, with a floor of 1. Level 55.4 gives 55 −
        // 40 = 15, and level 30 gives −10, which becomes 1.
        int shares = Math.max(1, (int) Math.round(SoloCraftCompat.getEntityLevel(boss)) - 40);
        int n = 0;

        for (Hunter who : Hunter.values()) {
            // The angles are 90°, 210° and 330°, a triangle around the site. With reach 8, LIU
            // lands at offset (0, 8), REED at (−7, −4) and SIDDHARTH at (7, −4). Because n grows
            // even when a spawn fails, each hunter keeps its own spot.
            double angle = Math.PI / 2D + n++ * (Math.PI * 2D / 3D);
            BlockPos at = site.offset((int) Math.round(Math.cos(angle) * reach), 0,
                    (int) Math.round(Math.sin(angle) * reach));

            Mob ally = place(level, fight, who, at, shares);
            if (ally == null) {
                continue;
            }

            // Only hunters that spawned are recorded and aimed at the boss.
            c.standing.put(who, ally.getUUID());
            if (boss instanceof LivingEntity target) {
                ally.setTarget(target);
            }

            land(level, ally, who);
        }

        // Every near player gets the title, the quake and the arrival chapter, even if no hunter
        // spawned.
        for (ServerPlayer hunter : near) {
            EventSupport.title(hunter,
                    Component.translatable("event.slrdungeons.nationals.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.nationals.subtitle").withStyle(ChatFormatting.GRAY));

            FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_QUAKE);
            speak(hunter, ChronicleScript.Chapter.NATIONALS_ARRIVE);
        }

        SlrLog.debug("national hunters: {} came down for fight {}", c.standing.size(), fight);
    }

    @Nullable
    static Mob place(ServerLevel level, long fight, Hunter who, BlockPos at, int shares) {
        // The ally tag and the fight id are attached through the spawn callback. Hunters spawn in
        // the ELITE role with the computed shares.
        Mob ally = EventSupport.spawnCreature(level, CREATURE, at, 2D, shares,
                DungeonMobLevelAdapter.MobRole.ELITE, mob -> {
                    mob.addTag(TAG);
                    mob.getPersistentData().putLong(TAG_FIGHT, fight);
                });

        if (ally == null) {
            return null;
        }

        // Each attribute is skipped when the mob lacks it.
        AttributeInstance attack = ally.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(MODIFIER);
            attack.addPermanentModifier(new AttributeModifier(MODIFIER, DAMAGE_SHARE,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        AttributeInstance health = ally.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.removeModifier(MODIFIER);
            health.addPermanentModifier(new AttributeModifier(MODIFIER, HEALTH_SHARE,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // The health modifier raises only the maximum, so current health is set to the new maximum
        // here. Without this, the mob would start below full health.
        ally.setHealth(ally.getMaxHealth());
        ally.setCustomName(Component.translatable(who.nameKey())
                .withStyle(who.chat, ChatFormatting.BOLD));
        ally.setCustomNameVisible(true);

        // Drop the creature's own target goals; its target is set by the fight.
        ally.targetSelector.removeAllGoals(goal -> true);
        return ally;
    }

    /**
     * Draws a column of 16 motes rising from 1 to 22 blocks (1 + 15 × 1.4) with about 0.2 blocks
     * of horizontal jitter, then a ring of radius 2.6 and an impact burst. Particles are skipped
     * when there is no audience batch, but the sound still plays.
     */
    private static void land(ServerLevel level, Mob ally, Hunter who) {
        Vec3 feet = ally.position();

        ParticleBatch batch = CombatFx.audience(level, feet);
        if (batch != null) {
            for (int i = 0; i < 16; i++) {
                SystemFx.mote(batch,
                        feet.add((level.getRandom().nextDouble() - 0.5D) * 0.4D,
                                1.0D + i * 1.4D,
                                (level.getRandom().nextDouble() - 0.5D) * 0.4D),
                        who.colour, 0.28D, -0.35D, true);
            }
            SystemFx.ring(batch, feet, 2.6D, who.colour, 40);
            CombatFx.impact(batch, feet, 4.0D, who.dust(), true, level.getRandom().nextDouble() * Math.PI);
            batch.send();
        }

        level.playSound(null, ally.blockPosition(), ModSounds.FX_HEAVY_HIT.get(), SoundSource.PLAYERS, 1.3F, 0.85F);
    }

    // =====================================================================
    // Speaking — the Chronicle's voice, or plain lines when it is silent
    // =====================================================================

    private static void speak(ServerPlayer hunter, ChronicleScript.Chapter chapter) {
        // When the Chronicle is on for this player, it tells the whole chapter and the fallback
        // below is skipped.
        if (GateChronicle.enabled(hunter)) {
            GateChronicle.tell(hunter, chapter);
            return;
        }

        // Without the Chronicle, each line goes out as a plain chat message.
        for (int i = 0; i < chapter.lines(); i++) {
            // Each line reads as the speaker's name in the speaker's colour, then a grey " : ",
            // then the line in white.
            int colour = chapter.speaker(i).colour();
            hunter.sendSystemMessage(Component.translatable(chapter.speaker(i).nameKey())
                    .withStyle(s -> s.withColor(colour))
                    .append(Component.literal(" : ").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable(chapter.lineKey(i)).withStyle(ChatFormatting.WHITE)));
        }
    }

    // =====================================================================
    // Standing down
    // =====================================================================

    /** The boss is down. They speak, stop fighting, and leave after {@link #LEAVE_AFTER} ticks. */
    static void victory(ServerLevel level, long fight, Iterable<ServerPlayer> winners) {
        // A victory before the hunters came down, or for an unknown fight, does nothing and sets
        // no leave time.
        Company c = COMPANIES.get(fight);
        if (c == null || !c.came) {
            return;
        }

        for (ServerPlayer hunter : winners) {
            speak(hunter, ChronicleScript.Chapter.NATIONALS_VICTORY);
        }

        // Sets the leave time to the current game time plus 100 ticks, which aftermathTick
        // compares against.
        c.leaveAt = level.getGameTime() + LEAVE_AFTER;

        // Each loaded hunter loses its target and stops moving while it waits to leave.
        for (UUID id : c.standing.values()) {
            if (level.getEntity(id) instanceof Mob ally) {
                ally.setTarget(null);
                ally.getNavigation().stop();
            }
        }
    }

    /**
     * Does nothing until victory has set leaveAt, then calls leave once the game time reaches it.
     */
    static void aftermathTick(ServerLevel level, long fight) {
        Company c = COMPANIES.get(fight);
        if (c != null && c.leaveAt >= 0 && level.getGameTime() >= c.leaveAt) {
            leave(level, fight);
        }
    }

    /** Forgets the fight's company and sends its hunters away. */
    static void leave(ServerLevel level, long fight) {
        // The company is removed first, so a second call finds nothing. Its hunters' fight also
        // stops counting as live for onJoin.
        Company c = COMPANIES.remove(fight);
        if (c == null) {
            return;
        }

        for (Map.Entry<Hunter, UUID> e : c.standing.entrySet()) {
            // Hunters not loaded in this level are not discarded here. If they are later loaded
            // from disk, onJoin drops them because the company is gone.
            if (level.getEntity(e.getValue()) instanceof Mob ally) {
                depart(level, ally, e.getKey());
            }
        }
    }

    /**
     * Draws 14 motes from 1 to 16.6 blocks high and a ring of radius 1.8, plays the teleport
     * sound, then discards the mob, so it leaves without dying.
     */
    private static void depart(ServerLevel level, Mob ally, Hunter who) {
        ParticleBatch batch = CombatFx.audience(level, ally.position());
        if (batch != null) {
            for (int i = 0; i < 14; i++) {
                SystemFx.mote(batch, ally.position().add(0, 1.0D + i * 1.2D, 0),
                        who.colour, 0.26D, 0.4D, true);
            }
            SystemFx.ring(batch, ally.position(), 1.8D, who.colour, 24);
            batch.send();
        }

        level.playSound(null, ally.blockPosition(), ModSounds.FX_TELEPORT.get(), SoundSource.PLAYERS, 0.9F, 1.1F);
        ally.discard();
    }

    // =====================================================================
    // Standing down early
    // =====================================================================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // isAlly returns false for null, so unrelated entities return at once.
        if (!isAlly(event.getEntity())) {
            return;
        }

        // Players, shadows and the other allies cannot hurt them.
        Entity source = event.getSource().getEntity();
        // Uses the entity credited by the damage source. Damage with no entity behind it, or from
        // any other mob, still lands.
        if (source instanceof Player || source instanceof DungeonShadowEntity || isAlly(source)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at HIGHEST priority so the death is cancelled before lower-priority listeners see
        // it.
        if (!isAlly(event.getEntity()) || !(event.getEntity() instanceof Mob ally)
                || !(ally.level() instanceof ServerLevel level)) {
            return;
        }

        // They never die: the death is cancelled and the hunter withdraws instead.
        event.setCanceled(true);
        // Sets health to 1 so the mob does not sit at zero health until depart discards it.
        ally.setHealth(1.0F);

        // A missing fight id reads as 0, which looks up fight 0.
        long fight = ally.getPersistentData().getLong(TAG_FIGHT);
        Company c = COMPANIES.get(fight);
        Hunter who = null;

        // Finds the hunter by its UUID and removes it from standing, which lowers the count that
        // standing and callNow report.
        if (c != null) {
            for (Map.Entry<Hunter, UUID> e : c.standing.entrySet()) {
                if (e.getValue().equals(ally.getUUID())) {
                    who = e.getKey();
                }
            }
            if (who != null) {
                c.standing.remove(who);
            }
        }

        // Falls back to REED's name and colour when the company or the entry cannot be found.
        Hunter shown = who != null ? who : Hunter.REED;

        // Only players within 64 blocks of the hunter are told of the withdrawal.
        for (ServerPlayer hunter : EventSupport.huntersNear(level, ally.blockPosition(), 64D)) {
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.nationals.withdraws",
                    Component.translatable(shown.nameKey()).withStyle(shown.chat)).withStyle(ChatFormatting.GRAY));
        }

        depart(level, ally, shown);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Hunters never drop loot.
        if (isAlly(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Acts only on server-side hunters loaded from disk, so freshly spawned hunters are never
        // cancelled here.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk() || !isAlly(event.getEntity())) {
            return;
        }

        // They exist only while a fight does. One loaded from disk without a live fight is dropped.
        long fight = event.getEntity().getPersistentData().getLong(TAG_FIGHT);
        // COMPANIES lives only in memory, so after a server restart it is empty and every reloaded
        // hunter is dropped.
        if (!COMPANIES.containsKey(fight)) {
            event.setCanceled(true);
        }
    }

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears all companies so their fight ids do not carry over if another server starts in
        // the same process.
        COMPANIES.clear();
    }

    // =====================================================================
    // Manual triggers
    // =====================================================================

    /** Brings the three down immediately, without waiting for the delay or the game rule. */
    public static int callNow(ServerLevel level, long fight, BlockPos site, Entity boss,
                                List<ServerPlayer> near, double reach) {
        // If the hunters already came, the call returns the current count without spawning more.
        // That count shrinks as hunters withdraw.
        Company c = COMPANIES.computeIfAbsent(fight, id -> new Company());
        if (c.came) {
            return c.standing.size();
        }

        c.came = true;
        arrive(level, fight, site, boss, near, c, reach);
        return c.standing.size();
    }

    /** Dismisses them now, without waiting out the delay. */
    public static void dismissNow(ServerLevel level, long fight) {
        // Calls leave at once, skipping LEAVE_AFTER. This also works before any victory.
        leave(level, fight);
    }
}
