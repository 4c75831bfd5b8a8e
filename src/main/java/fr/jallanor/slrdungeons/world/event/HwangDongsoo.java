/*
 * Runs a once-per-hunter boss event for hunters of rank A or above, polled from the player tick. A
 * static map keyed by hunter UUID holds each running Encounter, and the encounter moves through
 * WARNED, SPEAKING, FIGHTING and KNEELING on that poll. The death hook keeps the boss from dying
 * and turns his death into kneeling. The spare or finish choice then comes back through the chat
 * buttons and the /slrdungeons dongsoo commands. Only the next due time and the final outcome are
 * stored in the hunter's persisted data, so a hunter who has reached either ending is never polled
 * into the event again.
 */
package fr.jallanor.slrdungeons.world.event;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.status.EmergencyQuests;
import fr.jallanor.slrdungeons.status.SystemPopups;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

import org.joml.Vector3f;

/**
 * Hwang Dongsoo: a per-hunter event for hunters of rank A or above.
 * After a warning, the {@code national_hunter} boss appears near the
 * hunter, speaks while frozen, then fights. Each death of the boss is
 * turned into kneeling, and the hunter then chooses: <em>spare</em> or
 * <em>finish</em>. The outcome is persisted so the event happens once.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class HwangDongsoo {

    /** Marks the spawned boss. */
    public static final String TAG = "slrdungeons_hwang_dongsoo";
    /** The boss's hunter (UUID in its persistent data). */
    private static final String TAG_FOR = "slrdungeons_hwang_dongsoo_for";
    /** Tag due time (game time); ending tag value records how it ended. */
    static final String TAG_DUE = "slrdungeons_dongsoo_due";
    /**
     * Holds "spared" or "finished" once an ending is reached; any non-empty value makes refusal
     * answer "ended" and stops the tick from scheduling again. The dev reset command removes it.
     */
    static final String TAG_ENDED = "slrdungeons_dongsoo_ended";

    /** Titles granted by the two endings. */
    public static final String TITLE_SPARED = "merciful";

    public static final String TITLE_FINISHED = "hunter_of_hunters";

    /** Registered creature id of the boss. */
    private static final String CREATURE = "national_hunter";

    /**
     * Poll period in ticks for onPlayerTick; the FIGHTING aura also alternates on it, using now /
     * POLL.
     */
    private static final int POLL = 20;
    /**
     * Lower bound of the first due delay, counted from the first poll of a worthy hunter with no
     * due time stored (24 000 ticks, one in-game day).
     */
    private static final long FIRST_LEAST = 24_000;
    /**
     * Upper bound, exclusive, of the first due delay: the random part spans FIRST_MOST -
     * FIRST_LEAST = 36 000 ticks.
     */
    private static final long FIRST_MOST = 60_000;
    /**
     * Delay before trying again when a due hunter is refused, when no spot or spawn could be found
     * on arrival, or when the hunter turned busy during the warning.
     */
    private static final long RETRY = 1_200;
    /** Cooldown after an encounter that ends without an outcome. */
    private static final long AGAIN = 36_000;
    /** Warning → appearance; the hunter has fifteen seconds. */
    static final long WARNING = 300;
    /** Speech → he rises (the roar lands near the end). */
    static final long SPEECH = 380;
    /** Kneeling → the choice lapses on the safe side. */
    static final long CHOICE = 600;
    /** Away from him that long and he leaves. */
    private static final long FLEE = 1_200;
    /**
     * Squared before comparison: beyond 96 blocks (9 216 squared), or in another level, the hunter
     * counts as away.
     */
    private static final double FLEE_RANGE = 96;

    /** The red aura around the boss. */
    private static final DustParticleOptions AURA =
            new DustParticleOptions(new Vector3f(0.92F, 0.14F, 0.10F), 1.8F);

    /**
     * Phases run in declaration order. Only arrive moves WARNED to SPEAKING, release moves
     * SPEAKING to FIGHTING, and kneel moves a phase to KNEELING; leaving KNEELING always removes
     * the encounter.
     */
    enum Phase { WARNED, SPEAKING, FIGHTING, KNEELING }

    /** Per-hunter running event. */
    static final class Encounter {
        /**
         * Key of this encounter in ENCOUNTERS; end removes the map entry by this value.
         */
        final UUID hunter;
        Phase phase = Phase.WARNED;
        /** Game time of the current phase's start. */
        long since;
        /** Dimension the boss was spawned in. */
        @Nullable ResourceKey<Level> home;
        /**
         * UUID of the spawned boss, set by arrive. onDeath and onJoin compare against it to tell
         * the live boss from a leftover tagged copy.
         */
        @Nullable UUID dongsoo;
        /** Since when the hunter has been out of range (-1 = in range). */
        long awaySince = -1;
        /** The deathblow is being dealt (its kill must not be blocked). */
        boolean finishing;

        Encounter(UUID hunter, long now) { this.hunter = hunter; this.since = now; }
    }

    /**
     * Live encounters, by hunter UUID. The map is not saved: it is emptied on server stop, and
     * onJoin then refuses any boss loaded from disk.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new HashMap<>();

    private HwangDongsoo() {}

    /** Whether this hunter's encounter holds (warning through kneeling). */
    public static boolean active(@Nullable Player player) {
        return player != null && ENCOUNTERS.containsKey(player.getUUID());
    }

    /** The hunter's live Dongsoo, if he is on the field. */
    @Nullable
    public static Mob dongsoo(ServerPlayer hunter) {
        // Null when the hunter has no encounter, or none that reached arrive yet (WARNED).
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null || encounter.dongsoo == null) return null;
        // Looks the UUID up only in the boss's home level, so an unloaded or removed boss, or a
        // non-Mob entity, reads as null. Callers treat that null as the boss being gone.
        return home(hunter, encounter).getEntity(encounter.dongsoo) instanceof Mob mob ? mob : null;
    }

    /** The level the boss was spawned in, falling back to the hunter's
     *  current one. */
    private static ServerLevel home(ServerPlayer hunter, Encounter encounter) {
        // Falls back when arrive has not set a dimension yet, or when the server no longer has
        // that level.
        ServerLevel home = encounter.home == null ? null
                : hunter.server.getLevel(encounter.home);
        return home != null ? home : hunter.serverLevel();
    }

    /** {@code ""} / {@code "spared"} / {@code "finished"}. */
    public static String ended(Player player) {
        // getString yields an empty string for a missing key, so a hunter with no ending reads as
        // empty.
        return persisted(player).getString(TAG_ENDED);
    }

    /** Whether the boss kneels, waiting on the hunter's choice. */
    public static boolean kneeling(Player player) {
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        return encounter != null && encounter.phase == Phase.KNEELING;
    }

    /**
     * Why an encounter must not start, or {@code null} when free. The
     * event waits out dungeons, arenas, emergency quests, the red moon,
     * the Grand Marshal, the monarch summons and the island.
     */
    @Nullable
    static String refusal(ServerPlayer hunter) {
        return refusal(hunter, false);
    }

    @Nullable
    private static String refusal(ServerPlayer hunter, boolean own) {
        ServerLevel level = hunter.serverLevel();
        // The game rule defaults to enabled when unset.
        if (!SlrGameRules.enabled(level, SlrGameRules.HWANG_DONGSOO, true)) return "off";
        // Checked before "already" so a finished hunter is reported as ended even while a stray
        // encounter remains.
        if (!ended(hunter).isEmpty()) return "ended";
        // `own`: the check runs for the hunter's own encounter, so it is not a block.
        if (!own && active(hunter)) return "already";
        // Creative and spectator hunters are refused, as are dead ones.
        if (!hunter.isAlive() || hunter.isCreative() || hunter.isSpectator()) return "unable";
        if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
        // Every check after the overworld test is an outside activity that owns the hunter or the
        // level; any one of them gives "busy".
        if (level.dimension() != Level.OVERWORLD
                || SlrWorlds.inADungeon(hunter)
                || ArenaSupport.busy(hunter)
                || EmergencyQuests.active(hunter)
                || RedMoon.active(level)
                || GrandMarshal.active(hunter)
                || MonarchSummons.underway(level)
                || JejuHandler.onIsland(level, hunter.blockPosition())) return "busy";
        return null;
    }

    /** Only hunters of rank A or above. */
    static boolean worthy(ServerPlayer hunter) {
        // A hunter with no rank from the compat layer counts as E, and so is never worthy.
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);
        // Compares numeric ranks, so any rank whose numeric value is at least A's passes.
        return rank.numeric() >= DungeonRank.A.numeric();
    }

    // ------------------------------------------------------------------
    // The state machine.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players take part; client-side ticks fall through here.
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        // Work runs only on poll ticks, so every timed check below is at a 20-tick grain, not
        // exact.
        if (!SlrPoll.due(hunter, POLL)) return;
        long now = hunter.serverLevel().getGameTime();

        // A running encounter takes priority: no scheduling happens while it lasts.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter != null) {
            tick(hunter, encounter, now);
            return;
        }
        // Ended or not-yet-worthy hunters are skipped without storing a due time, so the first
        // delay starts only once a hunter reaches rank A.
        if (!ended(hunter).isEmpty() || !worthy(hunter)) return;
        CompoundTag data = persisted(hunter);
        if (!data.contains(TAG_DUE)) {
            // Stores a due time 24 000 to 59 999 ticks ahead (24 000 plus nextInt(36 000)) and
            // returns, so the first poll never warns.
            data.putLong(TAG_DUE, now + FIRST_LEAST + hunter.getRandom().nextInt(
                    (int) (FIRST_MOST - FIRST_LEAST)));
            return;
        }
        // Not yet due: wait.
        if (now < data.getLong(TAG_DUE)) return;
        // Refused at the due time: push the due time RETRY ticks ahead rather than dropping the
        // event.
        if (refusal(hunter) != null) {
            data.putLong(TAG_DUE, now + RETRY);
            return;
        }
        // Due and free. The stored due time is left as is; leave rewrites it if the encounter ends
        // without an outcome.
        warn(hunter, now);
    }

    /** Starts an encounter with the warning. */
    static void warn(ServerPlayer hunter, long now) {
        Encounter encounter = new Encounter(hunter.getUUID(), now);
        // From here active() is true, so refusal without own answers "already" for this hunter.
        ENCOUNTERS.put(hunter.getUUID(), encounter);
        // The countdown runs 15 seconds, matching WARNING's 300 ticks.
        SystemPopups.countdown(hunter, SystemPopups.Kind.WARNING,
                Component.translatable("status.slrdungeons.popup.dongsoo"),
                Component.translatable("status.slrdungeons.popup.dongsoo.body"), 15);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.dongsoo.warning"),
                ChatFormatting.RED));
        hunter.playNotifySound(ModSounds.FX_PERIL.get(), SoundSource.MASTER, 0.9F, 0.9F);
        SlrLog.debug("dongsoo: warned {}", hunter.getGameProfile().getName());
    }

    private static void tick(ServerPlayer hunter, Encounter encounter, long now) {
        // In WARNED this is the hunter's current level, since home is not set yet.
        ServerLevel level = home(hunter, encounter);
        switch (encounter.phase) {
            case WARNED -> {
                // Waits out the 300-tick warning.
                if (now - encounter.since < WARNING) return;
                // Passes own = true, because the hunter's own active encounter would otherwise
                // refuse it as "already".
                if (refusal(hunter, true) != null) {
                    // Busy at arrival time: the encounter ends with no message and a due time
                    // RETRY ahead.
                    leave(hunter, encounter, null, RETRY);
                    return;
                }
                if (!arrive(level, hunter, encounter, null)) {
                    // Backdates since so the WARNING check passes again after RETRY ticks. From
                    // now = 10 000: since = 10 000 - 300 + 1 200 = 10 900, and elapsed reaches 300
                    // at 11 200.
                    encounter.since = now - WARNING + RETRY;
                }
            }
            case SPEAKING -> {
                Mob him = dongsoo(hunter);
                // A boss gone during the speech ends the encounter with the longer AGAIN cooldown.
                if (him == null) { leave(hunter, encounter, null, AGAIN); return; }
                // Re-aimed every poll because with no AI he does not turn by himself.
                face(him, hunter);
                aura(level, him, 18);
                // The roar lands near the end of the speech.
                if (now - encounter.since == SPEECH - 40
                        || (now - encounter.since >= SPEECH - 40
                            && now - encounter.since < SPEECH - 20)) {
                    // Roars when elapsed time falls at 340 or from 340 up to 359 ticks. The
                    // current-action check keeps a later poll from restarting the 40-tick roar.
                    if (him instanceof DungeonMobEntity creature
                            && !"roar".equals(creature.currentAction())) {
                        creature.playAction("roar", 40);
                    }
                }
                // After 380 ticks the boss is released and the phase becomes FIGHTING.
                if (now - encounter.since >= SPEECH) {
                    release(level, hunter, encounter, him);
                }
            }
            case FIGHTING -> {
                Mob him = dongsoo(hunter);
                // A despawned or unloaded boss ends the fight with no outcome and the AGAIN
                // cooldown.
                if (him == null) { leave(hunter, encounter, null, AGAIN); return; }
                // Keep him on his hunter.
                if (him.getTarget() == null && hunter.isAlive()) {
                    // Only re-targets when he has no target, so a target he picked up himself is
                    // kept.
                    him.setTarget(hunter);
                }
                // The smaller aura plays on every other poll period.
                if ((now / POLL) % 2 == 0) aura(level, him, 8);
                // Being in a different level than the boss counts as away, whatever the distance.
                boolean away = hunter.level() != him.level()
                        || hunter.distanceToSqr(him) > FLEE_RANGE * FLEE_RANGE;
                if (away) {
                    // Marks the first poll spent away; awaySince stays -1 while in range.
                    if (encounter.awaySince < 0) {
                        encounter.awaySince = now;
                    } else if (now - encounter.awaySince >= FLEE) {
                        // After FLEE ticks (1 200) away without a return in between, he leaves
                        // with a message and the AGAIN cooldown.
                        leave(hunter, encounter, "message.slrdungeons.dongsoo.fled", AGAIN);
                    }
                } else {
                    // Coming back in range resets the away timer.
                    encounter.awaySince = -1;
                }
            }
            case KNEELING -> {
                Mob him = dongsoo(hunter);
                // If the kneeling boss is gone, the choice resolves as a spare, rewards included.
                if (him == null) { spare(hunter); return; }
                face(him, hunter);
                // Restarts the 80-tick broken pose whenever it is no longer the current action, so
                // he stays down until the choice.
                if (him instanceof DungeonMobEntity creature
                        && !"broken".equals(creature.currentAction())) {
                    creature.playAction("broken", 80);
                }
                // After CHOICE ticks (600) without an answer, the spare is taken.
                if (now - encounter.since >= CHOICE) spare(hunter);
            }
        }
    }

    /** He appears near the hunter and speaks (frozen). */
    static boolean arrive(ServerLevel level, ServerPlayer hunter,
                                  Encounter encounter, @Nullable BlockPos site) {
        // A given site, from the dev call, skips the search for open ground around the hunter.
        BlockPos spot = site != null ? site
                : EventSupport.openGround(level, hunter.blockPosition(), 9, 14, 16);
        // No ground found: false lets the caller retry or drop the encounter.
        if (spot == null) return false;
        // Level follows the hunter plus the game rule's margin.
        int spawnLevel = Mth.clamp(
                GateSeeding.hunterLevel(hunter)
                        + SlrGameRules.count(level, SlrGameRules.DONGSOO_LEVELS, 10), 1, 1000);
        // Captured for the spawn callback, which tags the boss with his hunter's UUID.
        UUID her = hunter.getUUID();
        // The callback adds TAG and TAG_FOR to the new mob; the death, drop and join hooks
        // recognise the boss by them.
        Mob him = EventSupport.spawnCreature(level, CREATURE, spot, -1, spawnLevel,
                DungeonMobLevelAdapter.MobRole.BOSS, made -> {
                    made.addTag(TAG);
                    made.getPersistentData().putUUID(TAG_FOR, her);
                });
        // Spawn failed: nothing changed in the encounter, so the caller's retry holds.
        if (him == null) return false;
        // Recorded only after a successful spawn, so home() and dongsoo() resolve this level from
        // now on.
        encounter.home = level.dimension();
        // Refills health to maximum after the spawn.
        him.setHealth(him.getMaxHealth());
        him.setCustomName(Component.translatable("entity.slrdungeons.hwang_dongsoo")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        him.setCustomNameVisible(true);
        // Frozen and untouchable while he speaks.
        him.setNoAi(true);
        // Together with the no-AI flag this freezes him; release clears both, and kneel sets them
        // again.
        him.setInvulnerable(true);
        // Turned once at arrival; the SPEAKING tick keeps turning him every poll.
        face(him, hunter);
        // Boss UUID and phase are set before any effects, so the next poll already runs the
        // SPEAKING branch.
        encounter.dongsoo = him.getUUID();
        encounter.phase = Phase.SPEAKING;
        encounter.since = level.getGameTime();
        // The manifestation: a column of motes, an impact ring and debris.
        Vec3 at = him.position();
        // Effects are built only when the batch is non-null.
        ParticleBatch fx = CombatFx.audience(level, at);
        if (fx != null) {
            // 18 motes stacked 1.4 blocks apart from 1.0 upward reach about 24.8 blocks above him,
            // each jittered up to 0.2 sideways.
            for (int step = 0; step < 18; step++) {
                SystemFx.mote(fx, at.add((level.getRandom().nextDouble() - 0.5) * 0.4,
                        1.0 + step * 1.4,
                        (level.getRandom().nextDouble() - 0.5) * 0.4),
                        SystemFx.RED, 0.3, -0.35, true);
            }
            // The impact ring gets a random angle between 0 and pi.
            CombatFx.impact(fx, at, 5, AURA, true,
                    level.getRandom().nextDouble() * Math.PI);
            CombatFx.debris(fx, at, 4);
            fx.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_EXPLOSION.get(),
                SoundSource.HOSTILE, 1.4F, 0.8F);
        level.playSound(null, him.blockPosition(), ModSounds.FX_HEAVY_HIT.get(),
                SoundSource.HOSTILE, 1.4F, 0.7F);
        // Every player in the level within 28 blocks (784 squared) gets the quake, not only the
        // hunter.
        for (ServerPlayer near : SlrPlayers.in(level)) {
            if (near.distanceToSqr(him) < 28 * 28) {
                FeelNetwork.sendMove(near, FeelNetwork.MOVE_QUAKE);
            }
        }
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.dongsoo.title")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.translatable("event.slrdungeons.dongsoo.subtitle")
                        .withStyle(ChatFormatting.GRAY));
        // Speech goes through the chronicle when enabled, otherwise as chat lines.
        speak(hunter, ChronicleScript.Chapter.DONGSOO_ARRIVES);
        SlrLog.debug("dongsoo: arrived for {} at {}", hunter.getGameProfile().getName(), spot);
        return true;
    }

    /** The roar: the boss wakes, hunting his hunter. */
    static void release(ServerLevel level, ServerPlayer hunter, Encounter encounter, Mob him) {
        // Undoes arrive's freeze; he can now move and take damage.
        him.setNoAi(false);
        him.setInvulnerable(false);
        him.setTarget(hunter);
        // Resets since so FIGHTING starts its own clock.
        encounter.phase = Phase.FIGHTING;
        encounter.since = level.getGameTime();
        ParticleBatch fx = CombatFx.audience(level, him.position());
        if (fx != null) {
            CombatFx.impact(fx, him.position(), 4, AURA, true, 0);
            fx.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_ROAR.get(),
                SoundSource.HOSTILE, 1.3F, 1.2F);
        // Only the hunter feels this quake, unlike the one on arrival.
        FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_QUAKE);
        EventSupport.title(hunter, Component.empty(),
                Component.translatable("event.slrdungeons.dongsoo.fight")
                        .withStyle(ChatFormatting.RED));
    }

    /** The posture break: the boss at the hunter's mercy, the choice posted. */
    static void kneel(ServerLevel level, ServerPlayer hunter, Encounter encounter, Mob him) {
        // Snapped to a sliver of life, frozen.
        him.setHealth(Math.max(1.0F, him.getMaxHealth() * 0.05F));
        // Frozen again and untouchable, so only the finish can kill him.
        him.setNoAi(true);
        him.setInvulnerable(true);
        // Clears his target so he stops chasing the hunter.
        him.setTarget(null);
        if (him instanceof DungeonMobEntity creature) creature.playAction("broken", 80);
        // since restarts so the 600-tick choice window counts from here.
        encounter.phase = Phase.KNEELING;
        encounter.since = level.getGameTime();
        ParticleBatch fx = CombatFx.audience(level, him.position());
        if (fx != null) {
            CombatFx.postureBreak(fx, him.position().add(0, him.getBbHeight() * 0.55, 0),
                    him.position(), 2.4);
            SystemFx.ring(fx, him.position(), 3.0, SystemFx.RED, 60);
            fx.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_POSTURE_BREAK.get(),
                SoundSource.HOSTILE, 1.4F, 0.9F);
        speak(hunter, ChronicleScript.Chapter.DONGSOO_KNEELS);
        // The two buttons run /slrdungeons dongsoo spare and finish; both check that the encounter
        // is KNEELING.
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.dongsoo.choice",
                button("spare", ChatFormatting.AQUA),
                button("finish", ChatFormatting.RED)));
    }

    private static Component button(String which, ChatFormatting colour) {
        // Builds a clickable, bold text that runs /slrdungeons dongsoo plus which, with hover text
        // from the matching hover key.
        return Component.translatable("message.slrdungeons.dongsoo." + which)
                .withStyle(style -> style.withColor(colour).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/slrdungeons dongsoo " + which))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.slrdungeons.dongsoo." + which + ".hover"))));
    }

    // ------------------------------------------------------------------
    // The two choices.
    // ------------------------------------------------------------------

    /** The spare: he vanishes, and the hunter is rewarded. */
    public static boolean spare(ServerPlayer hunter) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        // Refuses unless kneeling, so a click or command outside that phase returns false and
        // choose reports no choice.
        if (encounter == null || encounter.phase != Phase.KNEELING) return false;
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.dongsoo.spared")
                .withStyle(ChatFormatting.RED));
        Mob him = dongsoo(hunter);
        // Removes the boss with the departure effects, and only if he is still present.
        if (him != null) vanish((ServerLevel) him.level(), him);
        // The encounter is removed before the outcome is stored.
        end(hunter, encounter);
        // Stored in persisted data, so the event never runs again for this hunter.
        persisted(hunter).putString(TAG_ENDED, "spared");
        List<ItemStack> goods = new ArrayList<>();
        // The spare gives 4 S-rank crystals plus 2 awakening stones, paid with base 700.
        goods.add(EventSupport.crystals(DungeonRank.S, 4));
        goods.add(EventSupport.stack("awakening_stone", 2));
        pay(hunter, 700, goods, TITLE_SPARED);
        return true;
    }

    /** The finish: one deathblow. */
    public static boolean finish(ServerPlayer hunter) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null || encounter.phase != Phase.KNEELING) return false;
        Mob him = dongsoo(hunter);
        // Falls back to the hunter's level when the boss is gone; the outcome and rewards still
        // apply.
        ServerLevel level = him != null ? (ServerLevel) him.level() : hunter.serverLevel();
        if (him != null) {
            // Set before the blow: onDeath sees it and lets this death through instead of turning
            // it into kneeling.
            encounter.finishing = true;
            // Lifts the kneel's invulnerability so the hurt can land.
            him.setInvulnerable(false);
            him.setNoAi(false);
            ParticleBatch fx = CombatFx.audience(level, him.position());
            if (fx != null) {
                CombatFx.deathblow(fx, him, hunter);
                fx.send();
            }
            level.playSound(null, him.blockPosition(), ModSounds.FX_DEATHBLOW.get(),
                    SoundSource.PLAYERS, 1.7F, 0.95F);
            FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_DEATHBLOW);
            // One lethal blow, credited to the hunter.
            him.setLastHurtByPlayer(hunter);
            // A single player attack with a huge amount, credited to the hunter by
            // setLastHurtByPlayer just before.
            him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
            // kill() is the fallback if the blow left him alive.
            if (him.isAlive()) him.kill();
        }
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.dongsoo.finished"),
                ChatFormatting.DARK_RED));
        // Removing the encounter here means any later death of a tagged boss no longer matches and
        // is discarded.
        end(hunter, encounter);
        // The finish gives 8 S-rank crystals plus 1 golden key, paid with base 500.
        persisted(hunter).putString(TAG_ENDED, "finished");
        List<ItemStack> goods = new ArrayList<>();
        goods.add(EventSupport.crystals(DungeonRank.S, 8));
        goods.add(EventSupport.stack("golden_key", 1));
        pay(hunter, 500, goods, TITLE_FINISHED);
        return true;
    }

    private static void pay(ServerPlayer hunter, int base, List<ItemStack> goods, String title) {
        // The game rule turns the base into the points given; that same value is shown in the
        // popup and the chat line.
        int points = SlrGameRules.encounterPoints(hunter.serverLevel(), base);
        StoryHandler.grantPoints(hunter, points);
        for (ItemStack stack : goods) {
            // Null or empty stacks are skipped; the rest go through the pending rewards.
            if (stack != null && !stack.isEmpty()) PendingRewards.give(hunter, stack);
        }
        // Both endings grant a title and emit the same event_won signal for quests.
        HunterTitles.grant(hunter, title);
        QuestSignals.emit(hunter, "event_won", "hwang_dongsoo");
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS,
                Component.translatable("status.slrdungeons.popup.dongsoo.done"),
                Component.translatable("status.slrdungeons.popup.emergency.done.body",
                        points), 6);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.dongsoo.paid", points),
                ChatFormatting.GOLD));
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.8F, 1.0F);
        ParticleBatch fx = CombatFx.audience(hunter.serverLevel(), hunter.position());
        if (fx != null) {
            SystemFx.window(fx, hunter.position(), SystemFx.GOLD, hunter.getRandom());
            fx.send();
        }
    }

    // ------------------------------------------------------------------
    // Departure and cleanup.
    // ------------------------------------------------------------------

    private static void vanish(ServerLevel level, Mob him) {
        // Effects are skipped when the batch is null; the discard below always runs.
        ParticleBatch fx = CombatFx.audience(level, him.position());
        if (fx != null) {
            CombatFx.impact(fx, him.position(), 3, AURA, false, 0);
            for (int step = 0; step < 14; step++) {
                SystemFx.mote(fx, him.position().add(0, 1.0 + step * 1.2, 0),
                        SystemFx.RED, 0.28, 0.4, true);
            }
            fx.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_TELEPORT.get(),
                SoundSource.HOSTILE, 1.0F, 0.8F);
        // Removes the entity without a death, so onDeath and onDrops never see him.
        him.discard();
    }

    /** Ends the encounter without an outcome: no reward, a new due time. */
    private static void leave(ServerPlayer hunter, Encounter encounter,
                                      @Nullable String line, long again) {
        // Vanishes the boss only if he can be found in his home level.
        Mob him = dongsoo(hunter);
        if (him != null) vanish((ServerLevel) him.level(), him);
        if (line != null) hunter.sendSystemMessage(Component.translatable(line)
                .withStyle(ChatFormatting.RED));
        // Removes the encounter first, so refusal stops answering "already".
        end(hunter, encounter);
        // Rewrites the due time from the current game time, e.g. AGAIN puts the next warning 36
        // 000 ticks out.
        persisted(hunter).putLong(TAG_DUE, hunter.serverLevel().getGameTime() + again);
    }

    private static void end(ServerPlayer hunter, Encounter encounter) {
        // Only removes the map entry; the boss and persisted data are up to the callers.
        ENCOUNTERS.remove(encounter.hunter);
    }

    /** Plays a scene through the chronicle when enabled, else as chat lines. */
    private static void speak(ServerPlayer hunter,
                                      ChronicleScript.Chapter chapter) {
        // With the chronicle enabled, no chat lines are sent.
        if (GateChronicle.enabled(hunter)) {
            GateChronicle.tell(hunter, chapter);
            return;
        }
        // One chat line per script line, as the speaker's name in their colour, a grey " : ", then
        // the white line.
        for (int line = 0; line < chapter.lines(); line++) {
            int colour = chapter.speaker(line).colour();
            hunter.sendSystemMessage(Component.translatable(chapter.speaker(line).nameKey())
                    .withStyle(s -> s.withColor(colour))
                    .append(Component.literal(" : ").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable(chapter.lineKey(line))
                            .withStyle(ChatFormatting.WHITE)));
        }
    }

    /** Turns him, body and head, towards his hunter. */
    private static void face(Mob him, ServerPlayer hunter) {
        // lookAt turns the head's yaw toward the hunter's eyes.
        him.lookAt(EntityAnchorArgument.Anchor.EYES, hunter.getEyePosition());
        // Body and head yaw are copied from the entity yaw, so a frozen mob stays turned toward
        // him.
        him.setYBodyRot(him.getYRot());
        him.setYHeadRot(him.getYRot());
    }

    private static void aura(ServerLevel level, Mob him, int count) {
        // Particles centred at half his height, spread by 0.7 of his width and 0.45 of his height.
        EventSupport.particles(level, AURA, him.position().add(0, him.getBbHeight() * 0.5, 0),
                count, him.getBbWidth() * 0.7, him.getBbHeight() * 0.45, 0.02, 48);
    }

    // ------------------------------------------------------------------
    // Combat hooks.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at HIGHEST priority, so the cancel below comes before lower-priority handlers.
        Entity dead = event.getEntity();
        // Only the server side changes state.
        if (dead.level().isClientSide()) return;
        // The hunter dies: the encounter ends.
        if (dead instanceof ServerPlayer hunter) {
            // A hunter who dies ends the encounter except while kneeling, where the choice stays
            // open.
            Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
            if (encounter != null && encounter.phase != Phase.KNEELING) {
                // No message while only warned; either way the next due time is AGAIN / 2, 18 000
                // ticks.
                leave(hunter, encounter,
                        encounter.phase == Phase.WARNED ? null
                                : "message.slrdungeons.dongsoo.hunter_fell", AGAIN / 2);
            }
            // Player deaths never reach the boss handling below.
            return;
        }
        // Only tagged mobs in a server level go on.
        if (!dead.getTags().contains(TAG)
                || !(dead instanceof Mob him) || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // The boss's death is a phase change: one that is not the live
        // encounter's boss is removed; the live one is held at a sliver
        // of health and kneels.
        UUID owner = him.getPersistentData().hasUUID(TAG_FOR)
                ? him.getPersistentData().getUUID(TAG_FOR) : null;
        // The owning encounter is found through the hunter UUID stored on the boss.
        Encounter encounter = owner == null ? null : ENCOUNTERS.get(owner);
        ServerPlayer hunter = owner == null ? null
                : level.getServer().getPlayerList().getPlayer(owner);
        // A tagged boss with no owner, an offline owner, or a UUID that is not the live one is
        // cancelled and removed.
        if (encounter == null || hunter == null || !him.getUUID().equals(encounter.dongsoo)) {
            event.setCanceled(true);
            him.discard();
            return;
        }
        // The finish's deathblow: the death proceeds and drops are handled by onDrops.
        if (encounter.finishing) return; // the deathblow may kill him
        // Any other death of the live boss is cancelled, and his health is set back to 5 percent
        // of maximum, at least 1 (a 400-health boss keeps 20).
        event.setCanceled(true);
        him.setHealth(Math.max(1.0F, him.getMaxHealth() * 0.05F));
        // Already kneeling: only the health reset applies, with no second kneel or choice message.
        if (encounter.phase == Phase.KNEELING) return;
        kneel(level, hunter, encounter, him);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // Runs at LOW priority; only tagged boss drops on the server are handled.
        if (!event.getEntity().getTags().contains(TAG)
                || !(event.getEntity().level() instanceof ServerLevel level)) return;
        CompoundTag data = event.getEntity().getPersistentData();
        ServerPlayer hunter = data.hasUUID(TAG_FOR)
                ? level.getServer().getPlayerList().getPlayer(data.getUUID(TAG_FOR)) : null;
        // World drops are cancelled whether or not the hunter is online.
        event.setCanceled(true);
        // With no hunter online the drops are lost.
        if (hunter == null) return;
        for (ItemEntity drop : event.getDrops()) {
            // Each non-empty drop's stack is copied into the hunter's pending rewards.
            if (!drop.getItem().isEmpty()) PendingRewards.give(hunter, drop.getItem().copy());
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked; a new spawn passes.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
                || !event.getEntity().getTags().contains(TAG)) return;
        CompoundTag data = event.getEntity().getPersistentData();
        // After a restart ENCOUNTERS is empty, so every saved boss has no encounter here.
        Encounter encounter = data.hasUUID(TAG_FOR)
                ? ENCOUNTERS.get(data.getUUID(TAG_FOR)) : null;
        // Cancels the join unless this entity is the live encounter's boss.
        if (encounter == null || !event.getEntity().getUUID().equals(encounter.dongsoo)) {
            // An orphan from a dead encounter never returns.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        // Logging out during any phase ends the encounter with the AGAIN / 2 due time.
        if (encounter != null) leave(hunter, encounter, null, AGAIN / 2);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops all encounters; bosses saved in the world are refused on their next load by
        // onJoin.
        ENCOUNTERS.clear();
    }

    // ------------------------------------------------------------------
    // Dev drivers.
    // ------------------------------------------------------------------

    /** The /slrdungeons dev dongsoo call. */
    public static boolean callNow(ServerPlayer hunter, @Nullable BlockPos site) {
        // Creates a WARNED encounter if none exists, skipping the warning and refusal checks.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null) {
            encounter = new Encounter(hunter.getUUID(), hunter.serverLevel().getGameTime());
            ENCOUNTERS.put(hunter.getUUID(), encounter);
        }
        // An encounter already past WARNED is not touched.
        if (encounter.phase != Phase.WARNED) return false;
        if (!arrive(hunter.serverLevel(), hunter, encounter, site)) {
            // Failed arrival removes the encounter this call may have added, and no due time is
            // written.
            ENCOUNTERS.remove(hunter.getUUID());
            return false;
        }
        return true;
    }

    /** Dev: skip the speech and let him wake. */
    public static void releaseNow(ServerPlayer hunter) {
        // Acts only during SPEAKING with the boss present; otherwise nothing happens.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        Mob him = dongsoo(hunter);
        if (encounter != null && him != null && encounter.phase == Phase.SPEAKING) {
            release(hunter.serverLevel(), hunter, encounter, him);
        }
    }

    /** Dev: drop a live encounter without its outcome. */
    public static void dismiss(ServerPlayer hunter) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null) return;
        Mob him = dongsoo(hunter);
        // Discards without the vanish effects and, unlike leave, writes no new due time.
        if (him != null) him.discard();
        end(hunter, encounter);
    }

    /** Whether this hunter's encounter is in its still, speaking window. */
    public static boolean speaking(ServerPlayer hunter) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        return encounter != null && encounter.phase == Phase.SPEAKING;
    }

    // ------------------------------------------------------------------
    // Commands.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers both the player choice commands and the dev subcommands under one slrdungeons
        // root.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("dongsoo")
                        .then(Commands.literal("spare").executes(ctx -> choose(ctx, true)))
                        .then(Commands.literal("finish").executes(ctx -> choose(ctx, false))))
                .then(Commands.literal("dev").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("dongsoo")
                                .then(Commands.literal("call").executes(ctx -> {
                                    // Dev call: on failure the reply includes the current refusal
                                    // reason, printed as "null" when there is none.
                                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                                    if (!callNow(hunter, null)) {
                                        ctx.getSource().sendFailure(Component.translatable(
                                                "message.slrdungeons.dev.dongsoo.failed",
                                                String.valueOf(refusal(hunter))));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "message.slrdungeons.dev.dongsoo.called"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("warn").executes(ctx -> {
                                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                                    // Dev warn refuses to stack a second encounter on an active
                                    // one.
                                    if (active(hunter)) return 0;
                                    warn(hunter, hunter.serverLevel().getGameTime());
                                    return 1;
                                }))
                                .then(Commands.literal("fight").executes(ctx -> {
                                    releaseNow(ctx.getSource().getPlayerOrException());
                                    return 1;
                                }))
                                .then(Commands.literal("kneel").executes(ctx -> {
                                    // Skips the fight: down now.
                                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                                    Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
                                    Mob him = dongsoo(hunter);
                                    // Dev kneel works in any phase where the boss exists,
                                    // including SPEAKING.
                                    if (encounter == null || him == null) return 0;
                                    kneel(hunter.serverLevel(), hunter, encounter, him);
                                    return 1;
                                }))
                                .then(Commands.literal("reset").executes(ctx -> {
                                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                                    // Clearing both tags makes the hunter eligible again, with a
                                    // fresh first due time on the next poll.
                                    persisted(hunter).remove(TAG_ENDED);
                                    persisted(hunter).remove(TAG_DUE);
                                    return 1;
                                })))));
    }

    private static int choose(CommandContext<CommandSourceStack> ctx, boolean spare)
            throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Routes to spare or finish; both return false unless the encounter is kneeling.
        boolean done = spare ? spare(hunter) : finish(hunter);
        // A false result sends a failure and returns 0 to the command dispatcher.
        if (!done) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.dongsoo.no_choice"));
            return 0;
        }
        return 1;
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates the PlayerPersisted compound on first use, so writes through the returned tag go
        // into the player's data.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        // Both the due time and the ending live in this compound.
        return data.getCompound("PlayerPersisted");
    }
}
