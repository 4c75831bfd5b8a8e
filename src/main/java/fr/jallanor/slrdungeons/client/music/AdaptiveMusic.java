package fr.jallanor.slrdungeons.client.music;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Watches what the player faces and swaps the tracks the way a soundtrack reacts: exploration music
 * inside a dungeon, combat music while hostiles engage, a penalty track inside a penalty zone, boss
 * music while a boss bar is drawn, and a victory stinger when a boss falls.
 *
 * <p>Boss cues are read off the boss bars the game draws, through {@link BossBarWatch}. When a bar
 * vanishes, the fight's end is judged for a short window: a boss seen dead or dying nearby, or a bar
 * last seen near empty with no boss standing, counts as a win.
 *
 * <p>While a track of ours plays or fades, and for a hold after, vanilla music picks are silenced.
 * A cue whose track cannot start is logged and retried only after a cooldown.
 *
 * <p>Does nothing at all while {@link MusicSettings#enabled()} is off — vanilla music plays untouched.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class AdaptiveMusic {

    /** Re-decide the cue every this many ticks. */
    private static final int EVALUATE_EVERY = 5;

    /** Scan for hostiles around the player every this many ticks. */
    private static final int SCAN_EVERY = 10;
    /** Fade-in for a newly started track. */
    private static final int FADE_IN = 30;
    /** Fade-in for the god theme. */
    private static final int FADE_IN_GOD = 20;
    /** The quick swell onto an intro piece. */
    private static final int FADE_IN_INTRO = 6;
    /** Fade-in when a finished track is followed by the next pick for the same cue. */
    private static final int FADE_IN_NEXT_PIECE = 10;
    /** Fade-out when the music changes or stops. */
    private static final int FADE_OUT = 30;
    /** A sharp drop: when a louder cue cuts in, the old one should leave the ear first. */
    private static final int FADE_OUT_UNDER = 15;
    /** How long after the last sign of combat the combat cue holds. */
    private static final int COMBAT_HOLD = 160;
    /** Quiet after a combat-or-higher cue ends before the exploration track may return. */
    private static final int QUIET_AFTER_FIGHT = 200;
    /** Quiet after a victory before combat music may start again. */
    private static final int STINGER_ROOM = 120;
    /** Quiet after a victory before the exploration track may return. */
    private static final int QUIET_AFTER_VICTORY = 300;
    /** How long vanilla music stays held back after our track stops or fades. */
    private static final int VANILLA_HOLD = 600;
    /** Shorter hold when the level changes while our music was playing. */
    private static final int VANILLA_HOLD_NEW_LEVEL = 100;
    /**
     * Ticks to wait, after a boss bar vanishes, for a fallen boss to be seen before judging the fight
     * by the bar's last seen fill.
     */
    private static final int VICTORY_WINDOW = 40;

    /** Minimum ticks between two victory stingers. */
    private static final int STINGER_SPACING = 60;
    /** Backoff for a cue whose track could not start, so it is not retried every sweep. */
    private static final int RETRY_AFTER_FAILURE = 1200;

    /** An aggressive hostile within this many blocks marks combat. */
    private static final double NEAR = 12.0;
    /** Radius of the hostile scan. */
    private static final double SCAN_RADIUS = 32.0;
    /** Radius searched for the boss whose bar vanished. */
    private static final double BOSS_SEARCH = 96.0;
    /**
     * If the last observed fraction ({@link BossBarWatch#goneProgress()}) of the vanished bar is at or
     * below this and no boss stands nearby when the window ends, the fight counts as won.
     */
    private static final float LOW_HEALTH_WHEN_GONE = 0.1f;

    /**
     * These type tests narrow the entity scans to mobs and to dungeon bosses before any predicate
     * runs.
     */
    private static final EntityTypeTest<Entity, Mob> MOBS = EntityTypeTest.forClass(Mob.class);

    private static final EntityTypeTest<Entity, DungeonBossEntity> BOSSES = EntityTypeTest.forClass(DungeonBossEntity.class);

    /** Watches the boss bars on screen. */
    private static final BossBarWatch BARS = new BossBarWatch();

    /** Reused result of track resolution. */
    private static final MusicTracks.Choice CHOICE = new MusicTracks.Choice();

    /** Scan buffers, reused every sweep. */
    private static final List<Mob> NEARBY = new ArrayList<>();
    /**
     * Both buffers are cleared before and after each scan, so no entity stays referenced between
     * sweeps.
     */
    private static final List<DungeonBossEntity> NEARBY_BOSSES = new ArrayList<>();

    /** Client ticks counted while unpaused — the loop's clock. */
    private static int tick;

    @Nullable private static MusicTrackInstance current;  // the playing track
    @Nullable private static MusicTrackInstance outgoing; // the track fading out
    /**
     * Cues and bands are compared by ordinal throughout, so their declaration order is their rank.
     */
    private static MusicCue playingCue = MusicCue.SILENCE;
    private static MusicBand playingBand = MusicBand.CALM;
    /** The loop to play once the intro ends — or null. */
    @Nullable private static ResourceLocation loopAfterIntro;
    private static float loopVolume, loopPitch;

    /** Quiet windows: until these ticks, rising from silence to the cue is held back. */
    private static int exploreQuietUntil; // after a fight or victory: no exploration track yet
    private static int combatQuietUntil;  // after a victory: a short rest

    /** Vanilla music stays held back until this tick. */
    private static int vanillaQuietUntil;

    /**
     * Half of MIN_VALUE keeps tick minus this from overflowing. At tick 5 it gives about
     * 1073741829, far above COMBAT_HOLD, while MIN_VALUE itself would wrap negative and read as
     * recent combat.
     */
    private static int lastCombatTick = Integer.MIN_VALUE / 2;
    private static MusicBand combatBand = MusicBand.CALM;
    /** The roughest dungeon mob seen nearby — the exploration track's band. */
    private static MusicBand exploreBand = MusicBand.CALM;

    /** Tick at which the pending victory judgement resolves ({@code < 0} = nothing pending). */
    private static int victoryDeadline = -1;
    private static MusicBand victoryBand = MusicBand.CALM;
    private static float victoryProgress = 1f; // the last bar fraction seen of the vanished fight
    /**
     * This uses the same half-MIN_VALUE start, so the first victory is never blocked by
     * STINGER_SPACING.
     */
    private static int lastStinger = Integer.MIN_VALUE / 2;

    /** A cue whose track could not start — retried only after a cooldown. */
    @Nullable private static MusicCue failedCue;
    private static int failedUntil;

    @Nullable private static ClientLevel lastLevel;
    /** Whether the player is inside a penalty zone, as set through {@link #setPenaltyZone}. */
    private static volatile boolean penaltyZone;

    private AdaptiveMusic() {}

    public static void setPenaltyZone(boolean inside) { penaltyZone = inside; }

    public static boolean inPenaltyZone() { return penaltyZone; }

    public static MusicCue playing() { return playingCue; }

    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            // No level or player: stop whatever still plays.
            if (current != null || outgoing != null) stopAll(mc.getSoundManager());
            // Clearing lastLevel makes the next level, even the same one after a rejoin, count as
            // a change.
            lastLevel = null;
            return;
        }
        // Paused: freeze the whole loop, clock included.
        if (mc.isPaused()) return;
        // The clock only advances past the pause check, so quiet windows, holds and backoffs don't
        // run out while paused.
        tick++;
        SoundManager sounds = mc.getSoundManager();
        if (level != lastLevel) {
            // Changed level while something still plays: stop it, and hold vanilla back only briefly.
            if (lastLevel != null && (current != null || outgoing != null)) {
                stopAll(sounds);
                vanillaQuietUntil = tick + VANILLA_HOLD_NEW_LEVEL;
            }
            lastLevel = level;
            forgetTheFight(); // nothing tracked carries over between levels
        }
        if (!allowed(mc)) {
            // Off, or music/master volume at zero: stop, and let vanilla music pick again.
            if (current != null || outgoing != null) stopAll(sounds);
            vanillaQuietUntil = 0;
            return;
        }

        // Finished tracks are chased every tick, not only on evaluate ticks.
        followTrack(sounds);

        // Every scan tick is also an evaluate tick, and the scan runs first, so evaluate sees
        // fresh combat marks.
        if (tick % SCAN_EVERY == 0) scanSurroundings(level, player);
        if (tick % EVALUATE_EVERY == 0) evaluate(mc, level, player, sounds);
    }

    /** Vanilla music holds its tongue while our music plays or its hold lasts. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSelectMusic(SelectMusicEvent event) {
        // Lowest priority and receiveCanceled give this handler the final word over picks made by
        // other handlers.
        if (holdsVanilla()) event.overrideMusic(null);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player attacker = event.getEntity();
        // The attack event fires on both sides, so only the local player's client-side attacks are
        // counted.
        if (!(attacker.level().isClientSide() && attacker == Minecraft.getInstance().player)) return;
        if (event.getTarget() instanceof LivingEntity target && hostile(target, SlrWorlds.inADungeon(attacker.level()))) {
            markCombat(target);
        }
    }

    /** A bar about to be drawn: feed it to the watch when the watch relies on rendering. */
    @SubscribeEvent
    public static void onBossBarDrawn(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (BARS.fedByRendering()) BARS.seen(event.getBossEvent(), tick);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll(Minecraft.getInstance().getSoundManager());
        forgetTheFight();
        lastLevel = null; // the next world starts fresh
        penaltyZone = false;
        vanillaQuietUntil = 0;
        exploreQuietUntil = combatQuietUntil = 0;
        failedCue = null;
    }

    // -------------------------------------------------------------------------

    /** Is the music audible at all: enabled, and both music and master volume above zero. */
    private static boolean allowed(Minecraft mc) {
        return MusicSettings.enabled()
            && mc.options.getSoundSourceVolume(SoundSource.MUSIC) > 0f
            && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f;
    }

    /** True while this loop should keep vanilla music from playing. */
    static boolean holdsVanilla() {
        // With no level, as after logout, vanilla music is never held back.
        return lastLevel != null && MusicSettings.enabled()
            && (current != null || outgoing != null || tick < vanillaQuietUntil);
    }

    private static void forgetTheFight() {
        BARS.clear();
        exploreBand = combatBand = MusicBand.CALM;
        lastCombatTick = Integer.MIN_VALUE / 2;
        victoryDeadline = -1;
    }

    // -------------------------------------------------------------------------

    /**
     * Collect what is happening around the player: the attacker that last hurt them, and inside a
     * dungeon the strongest dungeon mob nearby and aggressive hostiles close by.
     */
    private static void scanSurroundings(ClientLevel level, LocalPlayer player) {
        boolean inDungeon = SlrWorlds.inADungeon(level);
        // the mob that last hurt the player
        DamageSource lastSrc = player.getLastDamageSource();
        if (lastSrc != null && lastSrc.getEntity() instanceof LivingEntity attacker && hostile(attacker, inDungeon)) {
            markCombat(attacker);
        }
        // Combat from the last damage source is still marked outside a dungeon, because dungeon
        // mobs count as hostile everywhere.
        if (!inDungeon) return; // the sweep below is dungeon-only

        NEARBY.clear();
        level.getEntities(MOBS, player.getBoundingBox().inflate(SCAN_RADIUS),
            AdaptiveMusic::worthNoticing, NEARBY);
        // Squared distances avoid a square root: 12 blocks compares against 144.
        double nearSqr = NEAR * NEAR;
        for (int i = 0; i < NEARBY.size(); i++) {
            Mob mob = NEARBY.get(i);
            if (mob instanceof DungeonMobEntity dungeonMob) {
                // every dungeon mob in range raises the exploration band, aggressive or not
                exploreBand = MusicBand.max(exploreBand, MusicBand.of(dungeonMob.dungeonRank()));
            }
            if (mob instanceof Enemy && mob.isAggressive() && mob.distanceToSqr(player) <= nearSqr) {
                markCombat(mob);
            }
        }
        NEARBY.clear();
    }

    /** Alive, and not a shadow. */
    private static boolean worthNoticing(Mob mob) {
        return mob.isAlive() && !(mob instanceof DungeonShadowEntity);
    }

    /**
     * Is this entity a threat? Never a shadow or a player; our own mobs always; vanilla enemies only
     * inside a dungeon.
     */
    private static boolean hostile(LivingEntity entity, boolean inDungeon) {
        if (entity instanceof DungeonShadowEntity || entity instanceof Player) return false;
        return entity instanceof DungeonMobEntity || (inDungeon && entity instanceof Enemy);
    }

    /** A threat just showed itself: feed the combat track, remembering the roughest band. */
    private static void markCombat(LivingEntity entity) {
        // Vanilla enemies carry no rank, so they borrow the current exploration band.
        MusicBand band = entity instanceof DungeonMobEntity dungeonMob
            ? MusicBand.of(dungeonMob.dungeonRank())
            : exploreBand;
        // a new engagement takes the band as is; a continued one never drops below where it stands
        combatBand = tick - lastCombatTick > COMBAT_HOLD ? band : MusicBand.max(combatBand, band);
        lastCombatTick = tick;
    }

    // -------------------------------------------------------------------------

    /**
     * The loop's one sweep: arm a pending victory judgement when a boss bar vanished, then read the
     * desired cue and band and apply them.
     */
    private static void evaluate(Minecraft mc, ClientLevel level, LocalPlayer player, SoundManager sounds) {
        BARS.scan(mc, tick);
        // A boss bar vanished while the player lives: the fight is over, one way or the other.
        if (BARS.bossGone() && !player.isDeadOrDying()) {
            // A second vanished bar re-arms the window and overwrites the band and fill saved from
            // the first.
            victoryDeadline = tick + VICTORY_WINDOW;
            victoryBand = BARS.goneBand();
            victoryProgress = BARS.goneProgress();
        }
        if (victoryDeadline >= 0) {
            judgeVictory(level, player, sounds);
            // For up to 40 ticks the cue stays frozen, and whatever plays keeps playing.
            if (victoryDeadline >= 0) return; // still waiting out the window — no other cue this tick
        }
        MusicCue desired = BARS.cue();
        MusicBand band = BARS.band();
        // Inside a penalty zone, anything below the penalty cue becomes it.
        if (penaltyZone && desired.ordinal() < MusicCue.PENALTY.ordinal()) {
            desired = MusicCue.PENALTY;
            band = MusicBand.CALM;
        }
        // Recent combat lifts the cue to combat, or raises the combat band.
        if (tick - lastCombatTick <= COMBAT_HOLD) {
            if (desired.ordinal() < MusicCue.COMBAT.ordinal()) {
                desired = MusicCue.COMBAT;
                band = combatBand;
            } else if (desired == MusicCue.COMBAT) {
                band = MusicBand.max(band, combatBand);
            }
        }
        if (desired == MusicCue.SILENCE && SlrWorlds.inADungeon(level)) {
            desired = MusicCue.EXPLORE; // inside a dungeon, it never goes quiet
            band = exploreBand;
        }
        // The failed cue is swapped for silence, not for a lower cue, until its backoff ends. 1200
        // ticks is about a minute at 20 ticks per second, but only unpaused ticks count.
        if (desired == failedCue && tick < failedUntil) desired = MusicCue.SILENCE; // stay quiet, don't re-probe
        apply(desired, band, sounds);
    }

    /**
     * Apply a reading. A rising band within the same cue restarts the track; a rising cue starts at
     * once, unless it rises from silence during a quiet window; dropping to combat or higher swaps the
     * track; dropping below combat fades to silence, and after a fight keeps the exploration track
     * away a while.
     */
    private static void apply(MusicCue desired, MusicBand band, SoundManager sounds) {
        if (desired == playingCue) {
            // A falling band within the same cue changes nothing; the track keeps its band until
            // the cue changes.
            if (desired != MusicCue.SILENCE && band.ordinal() > playingBand.ordinal()) startTrack(desired, band, sounds);
            return;
        }

        if (desired.ordinal() > playingCue.ordinal()) {
            // Quiet windows only stop a rise from silence. Rising from a playing cue, such as
            // explore to combat, ignores them.
            if (playingCue == MusicCue.SILENCE && heldBack(desired)) return;
            startTrack(desired, band, sounds);
            return;
        }

        // Dropping a cue: to combat or higher swaps the track, below it fades to nothing.
        if (desired.ordinal() >= MusicCue.COMBAT.ordinal()) {
            startTrack(desired, band, sounds);
            return;
        }
        MusicCue ended = playingCue;
        fadeOutCurrent(FADE_OUT);
        playingCue = MusicCue.SILENCE;
        playingBand = MusicBand.CALM;
        // Only ending a cue at or above combat starts the exploration quiet, and Math.max never
        // shortens a longer quiet already set.
        if (ended.ordinal() >= MusicCue.COMBAT.ordinal()) {
            exploreQuietUntil = Math.max(exploreQuietUntil, tick + QUIET_AFTER_FIGHT);
        }
    }

    /** Rising from silence is held back during the quiet after a fight or a victory. */
    private static boolean heldBack(MusicCue desired) {
        return (desired == MusicCue.EXPLORE && tick < exploreQuietUntil)
            || (desired.ordinal() <= MusicCue.COMBAT.ordinal() && tick < combatQuietUntil);
    }

    // -------------------------------------------------------------------------

    /**
     * Judge a vanished fight from the true bosses near the player: one dead or dying means victory;
     * otherwise, once the window ends, victory only if none stands and the bar's last seen fill was
     * near empty.
     */
    private static void judgeVictory(ClientLevel level, LocalPlayer player, SoundManager sounds) {
        NEARBY_BOSSES.clear();
        level.getEntities(BOSSES, player.getBoundingBox().inflate(BOSS_SEARCH), AdaptiveMusic::isTrueBoss, NEARBY_BOSSES);
        boolean slain = false, standing = false;
        for (int i = 0; i < NEARBY_BOSSES.size(); i++) {
            // A single dying boss wins at once, even before the deadline.
            if (NEARBY_BOSSES.get(i).isDeadOrDying()) slain = true;
            else standing = true;
        }
        NEARBY_BOSSES.clear();

        if (slain) {
            victory(sounds);
        } else if (tick >= victoryDeadline) {
            victoryDeadline = -1;
            // When the window ends, a bar last seen at 0.08 with no boss standing counts as a win.
            // A bar at 0.5 just ends the wait, with no stinger.
            if (!standing && victoryProgress <= LOW_HEALTH_WHEN_GONE) victory(sounds);
        }
    }

    /** Only boss-tier entities count. */
    private static boolean isTrueBoss(DungeonBossEntity boss) {
        return boss.tier() == MobTier.BOSS;
    }

    /**
     * Clear the pending judgement, play the victory stinger unless one played just now, and unless a
     * boss fight still shows, fade to a short quiet.
     */
    private static void victory(SoundManager sounds) {
        // The deadline is cleared before the spacing check, so a call swallowed by the spacing
        // still ends the judgement.
        victoryDeadline = -1; // claim it so it cannot re-fire
        // A second win within 60 ticks changes nothing, not even the fade.
        if (tick - lastStinger < STINGER_SPACING) return; // the previous win is still sounding
        lastStinger = tick;
        if (MusicTracks.resolve(MusicCue.VICTORY, victoryBand, sounds, CHOICE)) {
            // The stinger is neither stored as current nor followed; it plays alongside, relative
            // and unattenuated, so it sounds the same wherever the player stands.
            sounds.play(new SimpleSoundInstance(CHOICE.id, SoundSource.MUSIC, CHOICE.volume,
                CHOICE.pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        }
        // When another boss bar is still drawn, the boss music is left playing.
        if (BARS.cue().ordinal() >= MusicCue.BOSS.ordinal()) return; // another boss fight still shows
        fadeOutCurrent(FADE_OUT_UNDER);
        playingCue = MusicCue.SILENCE;
        playingBand = MusicBand.CALM;
        // Clearing the combat mark keeps the combat hold from lifting the cue straight back to
        // combat.
        lastCombatTick = Integer.MIN_VALUE / 2;
        combatQuietUntil = tick + STINGER_ROOM;
        exploreQuietUntil = tick + QUIET_AFTER_VICTORY;
    }

    // -------------------------------------------------------------------------

    /**
     * Start the track for a cue and band, fading out the current one. A track with an intro plays the
     * intro first and its loop after.
     */
    private static void startTrack(MusicCue cue, MusicBand band, SoundManager sounds) {
        if (!MusicTracks.resolve(cue, band, sounds, CHOICE)) {
            // A null id means no track resolved for this cue and band.
            fail(cue, null);
            return; // whatever plays keeps playing
        }
        // A rising cue cuts in; any other change fades out slower.
        boolean cutIn = cue.ordinal() > playingCue.ordinal();
        // The fade-out happens before the new sound is tried, so a refused start below still
        // leaves the old track fading.
        fadeOutCurrent(cutIn ? FADE_OUT_UNDER : FADE_OUT);
        boolean sketch = CHOICE.intro != null;
        ResourceLocation first = sketch ? CHOICE.intro : CHOICE.id;
        MusicTrackInstance next = new MusicTrackInstance(first, CHOICE.volume, CHOICE.pitch,
            !sketch && CHOICE.loop);
        next.fadeIn(sketch ? FADE_IN_INTRO : cue == MusicCue.GOD ? FADE_IN_GOD : FADE_IN);
        sounds.play(next);
        // The sound system may refuse the sound without an exception.
        if (!sounds.isActive(next)) {
            fail(cue, first);
            playingCue = MusicCue.SILENCE;
            playingBand = MusicBand.CALM;
            return;
        }
        current = next;
        playingCue = cue;
        playingBand = band;
        loopAfterIntro = sketch ? CHOICE.id : null;
        loopVolume = CHOICE.volume;
        loopPitch = CHOICE.pitch;
    }

    /**
     * Chase the playing instance: drop fades that finished; when an intro ends, start its loop; when a
     * non-looping track ends on its own, pick the next one for the same cue.
     */
    private static void followTrack(SoundManager sounds) {
        if (outgoing != null && !sounds.isActive(outgoing)) outgoing = null;
        if (current == null || sounds.isActive(current)) return;

        MusicTrackInstance ended = current;
        current = null;
        if (loopAfterIntro != null) {
            // The intro ended: carry on into its loop.
            MusicTrackInstance loop = new MusicTrackInstance(loopAfterIntro, loopVolume, loopPitch, true);
            // The loop is cleared before playing, so a loop that fails to start is not retried;
            // the code falls through to silence.
            loopAfterIntro = null;
            // The intro already swelled, so the loop starts with no fade-in.
            loop.fadeIn(0);
            sounds.play(loop);
            if (sounds.isActive(loop)) { current = loop; return; }
        } else if (!ended.isLooping() && !ended.fadingOut() && playingCue != MusicCue.SILENCE) {
            // The track came to its end: replay the playing cue.
            MusicCue cue = playingCue;
            MusicBand band = playingBand;
            // Resetting to silence makes startTrack treat this as a rise. With current already
            // null there is nothing to fade.
            playingCue = MusicCue.SILENCE; // let startTrack decide afresh
            startTrack(cue, band, sounds);
            // The next piece's fade-in is replaced with a shorter one.
            if (current != null) current.fadeIn(FADE_IN_NEXT_PIECE);
            return;
        }
        // Nothing follows: fall silent, but keep vanilla away for a while.
        playingCue = MusicCue.SILENCE;
        playingBand = MusicBand.CALM;
        // Math.max keeps a longer vanilla hold already set.
        vanillaQuietUntil = Math.max(vanillaQuietUntil, tick + VANILLA_HOLD);
    }

    /** Fade the playing track to nothing, stopping any track already fading. */
    private static void fadeOutCurrent(int ticks) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // Only one outgoing track is tracked, so an earlier fade is cut off when a second change
        // comes within it.
        if (outgoing != null) sounds.stop(outgoing); // a second change within the fade
        outgoing = current;
        current = null;
        loopAfterIntro = null;
        if (outgoing != null) {
            outgoing.fadeOut(ticks);
            vanillaQuietUntil = Math.max(vanillaQuietUntil, tick + VANILLA_HOLD);
        }
    }

    /** Stop everything at once. */
    private static void stopAll(SoundManager sounds) {
        if (current != null) sounds.stop(current);
        if (outgoing != null) sounds.stop(outgoing);
        current = outgoing = null;
        loopAfterIntro = null;
        playingCue = MusicCue.SILENCE;
        playingBand = MusicBand.CALM;
    }

    private static void fail(MusicCue cue, @Nullable ResourceLocation id) {
        // The warning is logged once per cue while its backoff lasts; a repeat failure in that
        // time only extends the backoff.
        if (failedCue != cue || tick >= failedUntil) {
            SlrLog.warn("Adaptive music: {} could not start{}; trying again in a minute",
                cue.key, id == null ? "" : " (" + id + ")");
        }
        failedCue = cue;
        failedUntil = tick + RETRY_AFTER_FAILURE;
    }
}
