/*
 * Runs a once-per-hunter night encounter with Bellion as a server-side state machine. Each player
 * poll either ticks the hunter's live Encounter or, for a complete Monarch with no recorded
 * outcome, seeds and checks a due time in persisted player data. When it is due, at night and
 * unrefused, warn opens a rift. tick then moves the encounter through WARNED, SPEAKING (arrive),
 * FIGHTING (release) and KNEELING (unbind, then kneel through cancelled deaths). arise closes the
 * encounter and sworn enlists a shadow into the army. ENCOUNTERS holds only in-memory state; the
 * persisted tags TAG_DUE, TAG_ENDED and TAG_OWED outlive logouts and restarts.
 */
package fr.jallanor.slrdungeons.army;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.cinematic.AriseScene;
import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowService;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowLevelling;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.status.EmergencyQuests;
import fr.jallanor.slrdungeons.status.SystemPopups;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.HwangDongsoo;
import fr.jallanor.slrdungeons.world.event.RedMoon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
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
import net.solocraft.util.ShadowMonarchManager;

import org.joml.Vector3f;

/**
 * Le Grand Maréchal – Bellion – rencontre de nuit réservée aux Monarques complets : un portail
 * s'ouvre, Bellion surgit avec son escorte, parle, combat, se libère à mi-vie, puis met genou à
 * terre. L'arise le relève et il rejoint l'armée d'ombres du Hunter.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GrandMarshal {

    /**
     * Entity tag put on the spawned Bellion boss; onDeath, onDrops and onJoin recognise his body
     * by it.
     */
    public static final String TAG = "slrdungeons_bellion";
    /** Bellion ramené par arise. */
    public static final String TAG_SWORN = "slrdungeons_bellion_sworn";
    /**
     * Entity tag on each escort knight, so that their deaths are cancelled, their drops suppressed
     * and their reloads checked against the encounter.
     */
    public static final String TAG_ESCORT = "slrdungeons_bellion_escort";
    /**
     * Key in an entity's persistent data holding the owning hunter's UUID; onDeath and onJoin use
     * it to find that hunter's Encounter.
     */
    private static final String TAG_FOR = "slrdungeons_bellion_for"; // UUID du hunter
    /**
     * Key in the persisted player compound for the game time of the next attempt. When it is
     * absent, the next poll seeds it, and leave pushes it forward by its again argument.
     */
    static final String TAG_DUE = "slrdungeons_bellion_due"; // game time de la prochaine tentative
    /**
     * Stays empty until arise writes "sworn". Any non-empty value stops the scheduler and makes
     * refusal answer "ended"; reset removes it.
     */
    static final String TAG_ENDED = "slrdungeons_bellion_ended";
    /** Bellion est dû au Hunter : posé au serment, retiré une fois l'ombre relevée (sinon rejoué au login). */
    static final String TAG_OWED = "slrdungeons_bellion_owed";
    /**
     * Holds the same text as TAG, but is written as a boolean flag into the shadow's roster entry
     * in raise rather than as an entity tag.
     */
    public static final String ENTRY_TAG = "slrdungeons_bellion";
    /**
     * Title id granted through HunterTitles once the oath has been delivered in sworn.
     */
    public static final String TITLE = "grand_marshals_liege";
    public static final String NAME = "Bellion";
    public static final String CREATURE = "bellion";
    /**
     * Source id given to each escort shadow entity in standEscorts.
     */
    private static final String ESCORT_CREATURE = "dread_knight";
    /**
     * Number of placement attempts, not a guaranteed count: a slot is skipped when no ground is
     * found, the entity can't be created, it collides, or the level refuses it.
     */
    private static final int ESCORTS = 6;

    /** Contrôle par joueur toutes les 10 ticks. */
    private static final int POLL = 10;
    /** Délai avant la première tentative, tiré dans cette fenêtre. */
    private static final long FIRST_LEAST = 24_000;
    /**
     * With FIRST_LEAST, the first due time is now + 24000 + nextInt(36000), so 24000 to 59999
     * ticks after the first poll, which is one to just under two and a half Minecraft days.
     */
    private static final long FIRST_MOST = 60_000;
    /** Délai avant un nouvel essai après une tentative impossible. */
    private static final long RETRY = 1_200;
    /** Délai avant une nouvelle rencontre après une fuite ou une disparition de Bellion. */
    private static final long AGAIN = 36_000;

    /** Temps entre l'ouverture du portail et l'arrivée de Bellion. */
    static final long WARNING = 300;
    /** Durée du discours avant le combat. */
    static final long SPEECH = 560;
    /** Temps laissé au choix ; au-delà, Bellion est relevé seul. */
    static final long CHOICE = 600;
    /** Pause immobile de Bellion quand il se libère. */
    private static final long UNBIND_PAUSE = 40;
    /** Délai entre l'arise et l'apparition de l'ombre de Bellion. */
    private static final int RISE_DELAY = 36;
    /** Temps hors de portée avant que Bellion ne reparte. */
    private static final long FLEE = 1_200;
    /**
     * Compared against the squared distance, so the hunter counts as away beyond 96 blocks (9216
     * squared).
     */
    private static final double FLEE_RANGE = 96.0;
    /**
     * Base reward handed to SlrGameRules.encounterPoints; the points actually granted come from
     * that call.
     */
    private static final int POINTS = 1_500;

    /**
     * Pale violet dust of size 1.6, drawn by aura around Bellion.
     */
    private static final DustParticleOptions AURA = new DustParticleOptions(
        new Vector3f(0.46f, 0.34f, 1.0f), 1.6f);
    /**
     * Near-black violet dust of size 2.2, used for the impact bursts at arrival, release, unbind
     * and the shadow's rise.
     */
    private static final DustParticleOptions DARK = new DustParticleOptions(
        new Vector3f(0.10f, 0.05f, 0.20f), 2.2f);

    /**
     * Phases only move forward. leave, dismiss or arise remove the whole Encounter instead of
     * stepping back.
     */
    enum Phase { WARNED, SPEAKING, FIGHTING, KNEELING }

    /** État de la rencontre, en mémoire seulement. */
    static final class Encounter {
        /**
         * Map key of this encounter; end removes the entry through it, not through the caller's
         * player.
         */
        final UUID hunter;
        Phase phase = Phase.WARNED;
        /**
         * Game time at which the current phase began; arrive, release and kneel reset it, and the
         * WARNED retry shifts it on purpose.
         */
        long since;
        /**
         * Dimension of the encounter. warn and arrive set it, and home falls back to the player's
         * level when it is unset or the server has no such level.
         */
        @Nullable ResourceKey<Level> home; // monde où tout se joue
        /**
         * Stays null when warn's search found no open ground. arrive overwrites it with the spot
         * where Bellion actually stood.
         */
        @Nullable BlockPos rift;
        /**
         * Set only once Bellion has spawned; every phase from SPEAKING on resolves him by this
         * UUID each poll.
         */
        @Nullable UUID bellion;
        /**
         * Holds only knights that the level accepted. arise and vanish clear it after discarding
         * them.
         */
        final List<UUID> escorts = new ArrayList<>();
        /**
         * Game time at which the hunter left range during the fight, or -1 while in range.
         */
        long awaySince = -1;
        /**
         * Set once by unbind and never cleared, so the half-health break happens a single time per
         * encounter.
         */
        boolean unbound;
        /**
         * End of the post-unbind freeze in game time, or -1. The FIGHTING tick restores AI and
         * vulnerability once it passes.
         */
        long pausedUntil = -1; // fenêtre « libéré » : Bellion immobile
        /**
         * Created lazily by showBar and dropped by hideBar, so a finished encounter leaves no bar
         * on screen.
         */
        @Nullable ServerBossEvent bar;

        /**
         * A new encounter always starts in WARNED; callers set home and rift afterwards.
         */
        Encounter(UUID hunter, long now) {
            this.hunter = hunter;
            this.since = now;
        }
    }

    /**
     * One entry per hunter UUID, kept in memory only. It is never saved, so server stop clears it
     * and a logout ends the hunter's entry through leave.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new HashMap<>();

    /**
     * Static holder; never instantiated.
     */
    private GrandMarshal() {}

    /** Bellion est-il en cours de rencontre pour ce Hunter ? */
    public static boolean active(@Nullable Player player) {
        // A null player counts as not active, so event code can pass possibly-missing players.
        return player != null && ENCOUNTERS.containsKey(player.getUUID());
    }

    /** Bellion vivant du Hunter, dans le monde de la rencontre – ou {@code null}. */
    @Nullable
    public static Mob bellion(ServerPlayer hunter) {
        // Looks Bellion up in the encounter's home level, not the player's. It returns null when
        // he was never spawned, has unloaded or been removed, or is not a Mob, and tick treats
        // null as losing him.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null || encounter.bellion == null) {
            return null;
        }
        Entity entity = home(hunter, encounter).getEntity(encounter.bellion);
        return entity instanceof Mob mob ? mob : null;
    }

    /** Monde de la rencontre, ou celui du joueur à défaut. */
    private static ServerLevel home(ServerPlayer hunter, Encounter encounter) {
        // getLevel can return null for an unloaded key, hence the second fallback to the hunter's
        // own level.
        ServerLevel served = encounter.home == null ? null : hunter.server.getLevel(encounter.home);
        return served != null ? served : hunter.serverLevel();
    }

    /** Les chevaliers encore debout. */
    public static List<Entity> escorts(ServerPlayer hunter) {
        // Returns a new list of living knights only; dead or unloaded UUIDs are skipped but stay
        // in encounter.escorts.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        List<Entity> out = new ArrayList<>();
        if (encounter != null) {
            ServerLevel level = home(hunter, encounter);
            for (UUID id : encounter.escorts) {
                Entity knight = level.getEntity(id);
                if (knight != null && knight.isAlive()) out.add(knight);
            }
        }
        return out;
    }

    /** Issue enregistrée de la rencontre, vide tant qu'elle n'a pas eu lieu. */
    public static String ended(Player player) {
        // NBT getString yields "" for a missing key, so an empty result means no outcome has been
        // recorded yet.
        return persisted(player).getString(TAG_ENDED);
    }

    /** Bellion a été réduit à genou et attend le choix du Hunter. */
    public static boolean kneeling(Player player) {
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        return encounter != null && encounter.phase == Phase.KNEELING;
    }

    /** Bellion est en train de parler. */
    public static boolean speaking(Player player) {
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        return encounter != null && encounter.phase == Phase.SPEAKING;
    }

    /** Bellion s'est libéré (mi-vie franchie). */
    public static boolean unbound(Player player) {
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        // Stays true after the break through KNEELING until the encounter is removed.
        return encounter != null && encounter.unbound;
    }

    // region Règles

    /**
     * Pourquoi la rencontre ne peut pas avoir lieu, ou {@code null} si elle le peut. Avec
     * {@code own}, la rencontre déjà en cours du Hunter n'est pas un motif de refus.
     */
    @Nullable
    static String refusal(ServerPlayer hunter) {
        // Package entry point: an encounter that is already running is reported as "already".
        return refusal(hunter, false);
    }

    @Nullable
    private static String refusal(ServerPlayer hunter, boolean own) {
        // Checks run in a fixed order and the first failure wins. For example, a creative hunter
        // who has already sworn gets "ended", not "unable". The dev call command echoes this code.
        ServerLevel level = hunter.serverLevel();
        // The Bellion game rule defaults to enabled when it is unset.
        if (!SlrGameRules.enabled(level, SlrGameRules.BELLION, true)) {
            return "off";
        }
        if (!ended(hunter).isEmpty()) {
            return "ended";
        }
        if (!own && active(hunter)) {
            return "already";
        }
        if (!hunter.isAlive() || hunter.isCreative() || hunter.isSpectator()) {
            return "unable";
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return "peaceful";
        }
        // "busy" means the hunter is outside the Overworld or inside any competing activity: a
        // dungeon, an arena, an emergency quest, a Red Moon, the Hwang Dongsoo event, a monarch
        // summoning or the island.
        if (level.dimension() != Level.OVERWORLD || SlrWorlds.inADungeon(hunter) || ArenaSupport.busy(hunter)
            || EmergencyQuests.active(hunter) || RedMoon.active(level) || HwangDongsoo.active(hunter)
            || MonarchSummons.underway(level) || JejuHandler.onIsland(level, hunter.blockPosition())) {
            return "busy";
        }
        return null;
    }

    /** Niveaux de Bellion au-dessus du joueur (game rule réglable). */
    private static int levelsAbove(ServerLevel level) {
        // Game rule count with a default of 20 levels; arrive and raise add it to the hunter's
        // level.
        return SlrGameRules.count(level, SlrGameRules.BELLION_LEVELS, 20);
    }

    /** Seuls les Monarques complets sont visités. */
    static boolean worthy(ServerPlayer hunter) {
        // The scheduler consults this, not refusal, so unworthy hunters never get a due time
        // seeded.
        return MonarchIdentity.complete(hunter);
    }

    // endregion
    // region Tirage et signal

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players, and only on polls that SlrPoll.due lets through for the POLL
        // interval, reach the encounter logic.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrPoll.due(hunter, POLL)) {
            return;
        }
        long now = hunter.serverLevel().getGameTime();
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        // While an encounter runs, the scheduler below is skipped entirely; tick alone drives the
        // encounter.
        if (encounter != null) {
            tick(hunter, encounter, now);
            return;
        }
        // Hunters who have already sworn, and hunters who are not yet complete Monarchs, are never
        // scheduled.
        if (!ended(hunter).isEmpty() || !worthy(hunter)) {
            return;
        }
        CompoundTag data = persisted(hunter);
        // The first qualifying poll only seeds the due time and returns, so the rift can never
        // open on that same poll.
        if (!data.contains(TAG_DUE)) {
            data.putLong(TAG_DUE, now + FIRST_LEAST + hunter.getRandom().nextInt((int) (FIRST_MOST - FIRST_LEAST)));
            return;
        }
        // Nothing happens before the stored due time.
        if (now < data.getLong(TAG_DUE)) {
            return;
        }
        // Nuit seulement ; sinon, nouvel essai peu après.
        if (refusal(hunter) == null && hunter.serverLevel().isNight()) {
            warn(hunter, now);
            return;
        }
        data.putLong(TAG_DUE, now + RETRY);
    }

    /** Le portail s'ouvre près du Hunter et le Système l'avertit. */
    static void warn(ServerPlayer hunter, long now) {
        // The encounter is bound to the hunter's current dimension and starts its WARNED clock at
        // now.
        Encounter encounter = new Encounter(hunter.getUUID(), now);
        ServerLevel level = hunter.serverLevel();
        encounter.home = level.dimension();
        // The rift may be null here; the arrival step searches for ground again when it is null or
        // too far away.
        encounter.rift = EventSupport.openGround(level, hunter.blockPosition(), 12, 18, 16);
        // The entry is registered before any feedback, so active() is already true for the popup
        // and for the dev warn command, which reads the rift back.
        ENCOUNTERS.put(hunter.getUUID(), encounter);
        SystemPopups.countdown(hunter, SystemPopups.Kind.NOTICE,
            Component.translatable("status.slrdungeons.popup.bellion"),
            Component.translatable("status.slrdungeons.popup.bellion.body"), 15);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
            Component.translatable("message.slrdungeons.bellion.warning"), ChatFormatting.DARK_PURPLE));
        hunter.playNotifySound(ModSounds.FX_DARK_RISE.get(), SoundSource.MASTER, 0.9f, 0.7f);
        // With no rift position there is nothing to draw, but the warning still stands.
        if (encounter.rift != null) {
            rift(level, encounter.rift, true);
        }
        SlrLog.debug("bellion: the rift opens for {}", hunter.getGameProfile().getName());
    }

    /**
     * Runs on each poll for a hunter with an encounter. Every branch that needs Bellion resolves
     * him again and, if he is lost, ends the encounter through leave or arise.
     */
    private static void tick(ServerPlayer hunter, Encounter encounter, long now) {
        ServerLevel level = home(hunter, encounter);
        switch (encounter.phase) {
            case WARNED -> {
                // Pulses only in the first half of each 20-tick cycle since the warning. With
                // since=1000, polls at 1020 and 1040 draw and polls at 1010 and 1030 don't, when
                // the polls fall on those ticks.
                if (encounter.rift != null && (now - encounter.since) % 20 < 10) {
                    rift(level, encounter.rift, false);
                }
                // Bellion arrives WARNING (300) ticks after the rift opened.
                if (now - encounter.since >= WARNING) {
                    // own=true, so the hunter's own running encounter does not count as a refusal.
                    // A refused or relocated hunter loses the encounter and is rescheduled FLEE
                    // ticks later.
                    if (refusal(hunter, true) != null || hunter.level() != level) {
                        leave(hunter, encounter, null, FLEE);
                    } else if (!arrive(level, hunter, encounter, null)) {
                        // Moves the clock so the arrival check fires again FLEE ticks from now.
                        // With now=5000, since becomes 5900, and now' - 5900 >= 300 first holds at
                        // 6200. While now - since is negative, Java's remainder is zero or
                        // negative, so the rift pulses on every poll.
                        encounter.since = now - WARNING + FLEE; // arrivée impossible : réessai plus tard
                    }
                }
            }
            case SPEAKING -> {
                Mob him = bellion(hunter);
                // If Bellion vanishes mid-speech, the encounter ends silently and returns AGAIN
                // ticks later.
                if (him == null) { leave(hunter, encounter, null, AGAIN); return; }
                // During the speech the knights face the hunter; in the fight they face Bellion
                // instead.
                face(him, hunter); faceEscorts(level, encounter, hunter); aura(level, him, 12);
                long into = now - encounter.since;
                // A 10-tick window, one poll's width, just before SPEECH. The currentAction check
                // keeps a roar that is already playing from restarting.
                if (into >= 520 && into < 530 && him instanceof DungeonMobEntity rise
                    && !"roar".equals(rise.currentAction())) {
                    rise.playAction("roar", 40); level.playSound(null, him.blockPosition(),
                        ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 1.2f, 0.78f);
                }
                // release switches the phase to FIGHTING, so the next poll takes the fight branch.
                if (into >= SPEECH) release(level, hunter, encounter, him);
            }
            case FIGHTING -> {
                Mob him = bellion(hunter);
                if (him == null) { leave(hunter, encounter, null, AGAIN); return; }
                // The bar is refreshed every poll, so its progress follows Bellion's health.
                showBar(encounter, him, hunter);
                // Inside the post-unbind freeze he only turns to the hunter. Once the time passes,
                // AI and vulnerability return and the freeze marker goes back to -1.
                if (encounter.pausedUntil >= 0) {
                    if (now >= encounter.pausedUntil) {
                        him.setNoAi(false); him.setInvulnerable(false); encounter.pausedUntil = -1;
                    } else face(him, hunter);
                }
                // The target is reasserted each poll outside the freeze, so Bellion keeps
                // returning to the hunter.
                if (encounter.pausedUntil < 0 && hunter.isAlive() && him.getTarget() != hunter) {
                    him.setTarget(hunter);
                }
                // Crossing half health by ordinary damage breaks the binding here. A single lethal
                // hit is caught by onDeath instead.
                if (!encounter.unbound && him.getHealth() <= him.getMaxHealth() * 0.5f) unbind(level, hunter, encounter, him, now);
                // The aura is denser once he is unbound: 12 dust per poll instead of 5.
                aura(level, him, encounter.unbound ? 12 : 5);
                faceEscorts(level, encounter, him);
                // Away means a different level or beyond FLEE_RANGE. After FLEE (1200) continuous
                // ticks away, for example from 8000 to 9200, Bellion leaves. Coming back into
                // range before that resets the timer.
                boolean away = hunter.level() != him.level() || hunter.distanceToSqr(him) > FLEE_RANGE * FLEE_RANGE;
                if (away) {
                    if (encounter.awaySince < 0) encounter.awaySince = now;
                    else if (now - encounter.awaySince >= FLEE) leave(hunter, encounter, "message.slrdungeons.bellion.fled", AGAIN);
                } else encounter.awaySince = -1;
            }
            case KNEELING -> {
                Mob him = bellion(hunter);
                // If Bellion is gone while kneeling, the oath is still taken; arise then places
                // the shadow at the rift or at the hunter.
                if (him == null) { arise(hunter); return; }
                face(him, hunter); kneelAll(level, encounter, him);
                // Draws the aura only in alternating 10-tick blocks of game time.
                if (now / 10 % 2 == 0) aura(level, him, 4);
                // After CHOICE (600) ticks without an answer, Bellion is raised anyway.
                if (now - encounter.since >= CHOICE) arise(hunter); // sans réponse, Bellion est relevé seul
            }
        }
    }

    // endregion
    // region Le portail

    /** Le portail sombre ; à l'ouverture, la porte et la colonne de particules en plus. */
    private static void rift(ServerLevel level, BlockPos rift, boolean opening) {
        // Effects are centred on the bottom centre of the rift block.
        Vec3 at = Vec3.atBottomCenterOf(rift);
        ParticleBatch batch = CombatFx.audience(level, at);
        // With no audience batch, the method returns before the sound too, so the opening is
        // silent.
        if (batch == null) return;
        SystemFx.ring(batch, at.add(0, 0.1, 0), 3.2, SystemFx.INDIGO, 18);
        // The opening burst uses about three times the particles of a pulse (28 against 9 wisps).
        batch.particles(ModParticles.SHADOW_WISP.get(), true, at.x, at.y + 0.3, at.z, opening ? 28 : 9,
            1.3, 0.25, 1.3, 0.02);
        batch.particles(ModParticles.SOUL_EMBER.get(), true, at.x, at.y + 0.5, at.z, opening ? 12 : 4, 1.2, 0.8, 1.2, 0.04);
        batch.particles(ParticleTypes.REVERSE_PORTAL, true, at.x, at.y + 0.2, at.z, opening ? 30 : 10, 1.1, 0.1, 1.1, 0.06);
        if (opening) {
            SystemFx.gate(batch, at, SystemFx.INDIGO, level.getRandom());
            // Adds a column of 36 motes scattered up to 14 blocks above the rift and within 0.7
            // blocks of its axis.
            for (int i = 0; i < 36; i++) {
                SystemFx.mote(batch, at.add((level.getRandom().nextDouble() - 0.5) * 1.4,
                    level.getRandom().nextDouble() * 14.0, (level.getRandom().nextDouble() - 0.5) * 1.4),
                    SystemFx.INDIGO, 0.18 + level.getRandom().nextDouble() * 0.12, 0.22, true);
            }
        }
        batch.send();
        if (opening) {
            level.playSound(null, rift, ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 1.6f, 0.72f);
        }
    }

    /**
     * Bellion surgit, immobile et invulnérable face au joueur, entouré de son escorte. {@code site}
     * impose l'emplacement ; sinon le portail ouvert s'il est à portée, ou un sol libre proche.
     * {@code false} si Bellion n'a pas pu apparaître.
     */
    static boolean arrive(ServerLevel level, ServerPlayer hunter, Encounter encounter, @Nullable BlockPos site) {
        BlockPos at = site;
        // An explicit site wins. Otherwise the warned rift is reused only while it lies under 40
        // blocks away (1600 squared); failing that, fresh open ground is sought around the hunter.
        if (at == null && encounter.rift != null && encounter.rift.distSqr(hunter.blockPosition()) < 1600.0) {
            at = encounter.rift;
        }
        if (at == null) {
            at = EventSupport.openGround(level, hunter.blockPosition(), 12, 18, 16);
        }
        // With no place to stand, the caller either schedules a retry (tick) or drops the
        // encounter (callNow).
        if (at == null) {
            return false;
        }
        // The encounter is rebound to the spot and level actually used, so later lookups and the
        // shadow's rise refer to this place.
        encounter.rift = at;
        encounter.home = level.dimension();
        // Bellion's level is the hunter's level plus the game rule offset, clamped to 1..1000. A
        // level-85 hunter with the default offset meets level 105; a level-990 hunter meets level
        // 1000.
        int levels = Mth.clamp(GateSeeding.hunterLevel(hunter) + levelsAbove(level), 1, 1000);
        UUID owner = hunter.getUUID();
        // The callback tags the mob and links it to the hunter's UUID, which onDeath and onJoin
        // depend on.
        Mob him = EventSupport.spawnCreature(level, CREATURE, at, -1.0, levels,
            DungeonMobLevelAdapter.MobRole.BOSS, made -> {
                made.addTag(TAG);
                made.getPersistentData().putUUID(TAG_FOR, owner);
            });
        if (him == null) {
            return false;
        }
        // Starts at full health.
        him.setHealth(him.getMaxHealth());
        him.setCustomName(Component.translatable("entity.slrdungeons.bellion").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        him.setCustomNameVisible(true);
        // Frozen and invulnerable through the speech; release undoes both.
        him.setNoAi(true);
        him.setInvulnerable(true); // pas encore de combat
        face(him, hunter);
        encounter.bellion = him.getUUID();
        encounter.phase = Phase.SPEAKING;
        // The speech timeline (roar at 520, release at SPEECH) counts from this arrival.
        encounter.since = level.getGameTime();
        // Knights are placed after Bellion, so a failed Bellion spawn leaves no escort behind.
        standEscorts(level, hunter, encounter, at);
        Vec3 feet = him.position();
        ParticleBatch batch = CombatFx.audience(level, feet);
        if (batch != null) {
            // Stacks 22 motes 0.75 blocks apart, a pillar about 16 blocks tall over his feet.
            for (int step = 0; step < 22; step++) {
                SystemFx.mote(batch, feet.add((level.getRandom().nextDouble() - 0.5) * 0.6, step * 0.75,
                    (level.getRandom().nextDouble() - 0.5) * 0.6), SystemFx.INDIGO, 0.34, 0.45, true);
            }
            batch.particles(ModParticles.SHADOW_WISP.get(), true, feet.x, feet.y + 0.4, feet.z, 44, 1.3, 0.7, 1.3, 0.03);
            CombatFx.impact(batch, feet, 5.0, DARK, true, level.getRandom().nextDouble() * Math.PI);
            CombatFx.debris(batch, feet, 4.0);
            SystemFx.ring(batch, feet.add(0, 0.1, 0), 5.5, SystemFx.INDIGO, 40);
            batch.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 1.5f, 0.7f);
        level.playSound(null, him.blockPosition(), ModSounds.FX_EXPLOSION.get(), SoundSource.HOSTILE, 1.2f, 0.74f);
        // Every player within 28 blocks feels the quake, not only the hunter.
        for (ServerPlayer near : SlrPlayers.in(level)) {
            if (near.distanceToSqr(him) < 28.0 * 28.0) {
                FeelNetwork.sendMove(near, FeelNetwork.MOVE_QUAKE);
            }
        }
        EventSupport.title(hunter,
            Component.translatable("event.slrdungeons.bellion.title").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
            Component.translatable("event.slrdungeons.bellion.subtitle").withStyle(ChatFormatting.GRAY));
        // The boss bar appears at arrival, before the fight starts.
        showBar(encounter, him, hunter);
        speak(hunter, ChronicleScript.Chapter.BELLION_ARRIVES);
        SlrLog.debug("bellion: rose for {} at {} with {} knight(s)", hunter.getGameProfile().getName(), at,
            encounter.escorts.size());
        return true;
    }

    // endregion
    // region L'escorte

    /** Les chevaliers se rangent en deux files entre Bellion et le Hunter, immobiles et tournés vers lui. */
    private static void standEscorts(ServerLevel level, ServerPlayer hunter, Encounter encounter, BlockPos at) {
        // Lays out two files along the horizontal line from the rift to the hunter. Knight i takes
        // flank -1 when even and +1 when odd, and rank i/2, standing 1.5 + 2.6·rank blocks toward
        // the hunter and 3.2 to the side. Knight 3 stands 4.1 toward and 3.2 to the right-hand
        // perpendicular.
        Vec3 centre = Vec3.atBottomCenterOf(at);
        Vec3 toward = new Vec3(hunter.getX() - centre.x, 0, hunter.getZ() - centre.z);
        // If the hunter stands right above the rift, the direction defaults to +Z to avoid
        // normalising a zero vector.
        toward = toward.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : toward.normalize();
        // Rotates the direction a quarter turn in the horizontal plane to get the sideways axis.
        Vec3 side = new Vec3(-toward.z, 0, toward.x);
        UUID owner = hunter.getUUID();
        for (int i = 0; i < ESCORTS; i++) {
            int flank = i % 2 == 0 ? -1 : 1;
            int rank = i / 2;
            Vec3 spot = centre.add(toward.scale(1.5 + rank * 2.6)).add(side.scale(flank * 3.2));
            // Ground is searched around the rift's height, not the knight's own spot height.
            BlockPos ground = groundNear(level, BlockPos.containing(spot.x, at.getY(), spot.z));
            if (ground == null) continue;
            DungeonShadowEntity knight = CreatureRegistry.SHADOW_TYPE.get().create(level);
            if (knight == null) continue;
            knight.setSourceId(ESCORT_CREATURE);
            knight.moveTo(spot.x, ground.getY(), spot.z, 0f, 0f);
            // The knight is positioned first so that the collision test uses its real box; one
            // that would be stuck is discarded before it ever enters the level.
            if (!level.noCollision(knight, knight.getBoundingBox())) {
                knight.discard();
                continue;
            }
            knight.setCustomName(Component.translatable("entity.slrdungeons.bellion.escort").withStyle(ChatFormatting.DARK_PURPLE));
            // Spawn finalisation runs before the freeze flags and tags are applied.
            knight.finalizeSpawn(level, level.getCurrentDifficultyAt(ground), MobSpawnType.EVENT, null);
            knight.setCustomNameVisible(false);
            knight.setNoAi(true);
            knight.setInvulnerable(true);
            knight.setSilent(true);
            knight.setPersistenceRequired();
            knight.addTag(TAG_ESCORT);
            knight.getPersistentData().putUUID(TAG_FOR, owner);
            // lookAt sets only the yaw and pitch; copying the yaw to the body and head makes the
            // knight face the hunter at once.
            knight.lookAt(EntityAnchorArgument.Anchor.EYES, hunter.getEyePosition());
            knight.setYBodyRot(knight.getYRot());
            knight.setYHeadRot(knight.getYRot());
            // Only knights that the level accepted are tracked.
            if (level.addFreshEntity(knight)) {
                encounter.escorts.add(knight.getUUID());
            }
        }
    }

    /** Un sol solide à trois blocs près, avec deux blocs d'air sec au-dessus – ou {@code null}. */
    @Nullable
    private static BlockPos groundNear(ServerLevel level, BlockPos near) {
        // Scans from three blocks above to three below and returns the highest match. Each match
        // is a feet block with a sturdy top face beneath it and no collision or fluid in it, plus
        // a free block above for the head.
        for (int dy = 3; dy >= -3; dy--) {
            BlockPos feet = near.above(dy);
            BlockPos below = feet.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty()) {
                return feet;
            }
        }
        return null;
    }

    // endregion
    // region Les phases

    static void release(ServerLevel level, ServerPlayer hunter, Encounter encounter, Mob him) {
        // Ends the speech: restores AI and vulnerability, locks onto the hunter and restarts the
        // phase clock for FIGHTING.
        him.setNoAi(false);
        him.setInvulnerable(false);
        him.setTarget(hunter);
        encounter.phase = Phase.FIGHTING;
        encounter.since = level.getGameTime();
        ParticleBatch rise = CombatFx.audience(level, him.position());
        if (rise != null) {
            CombatFx.impact(rise, him.position(), 4.0, DARK, true, 0.0);
            SystemFx.ring(rise, him.position().add(0, 0.1, 0), 4.0, SystemFx.INDIGO, 24);
            rise.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 1.3f, 0.9f);
        FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_QUAKE);
        EventSupport.title(hunter, Component.empty(), Component.translatable("event.slrdungeons.bellion.fight").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** 50 % : Bellion se libère – pause rugissante, onde qui repousse les joueurs proches, puis furie. */
    static void unbind(ServerLevel level, ServerPlayer hunter, Encounter encounter, Mob him, long now) {
        // unbound is set first, so neither the FIGHTING tick nor onDeath can trigger the break
        // twice.
        encounter.unbound = true;
        // Freezes Bellion for UNBIND_PAUSE (40) ticks; the FIGHTING tick releases him once that
        // time passes.
        encounter.pausedUntil = now + UNBIND_PAUSE;
        him.setNoAi(true);
        him.setInvulnerable(true);
        if (him instanceof DungeonMobEntity rage) rage.playAction("roar", 40);
        // Speed II and Strength II for 36000 ticks with hidden particles. kneel later removes all
        // effects.
        him.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 36_000, 1, false, false));
        him.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 36_000, 1, false, false));
        Vec3 at = him.position();
        ParticleBatch batch = CombatFx.audience(level, at);
        if (batch != null) {
            CombatFx.impact(batch, at, 7.0, DARK, true, level.getRandom().nextDouble() * Math.PI);
            SystemFx.ring(batch, at.add(0, 0.1, 0), 7.0, SystemFx.INDIGO, 40);
            SystemFx.ring(batch, at.add(0, 0.15, 0), 3.5, SystemFx.RED, 30);
            for (int i = 0; i < 30; i++) {
                SystemFx.mote(batch, at.add((level.getRandom().nextDouble() - 0.5) * 1.2,
                    level.getRandom().nextDouble() * 7.0, (level.getRandom().nextDouble() - 0.5) * 1.2),
                    SystemFx.INDIGO, 0.14 + level.getRandom().nextDouble() * 0.10, 0.30, true);
            }
            batch.particles(ModParticles.SHADOW_WISP.get(), true, at.x, at.y + 0.6, at.z, 50, 2.2, 0.8, 2.2, 0.05);
            batch.send();
        }
        for (ServerPlayer round : SlrPlayers.in(level)) {
            // Players within 8 blocks (64 squared) who are alive and not spectating get knocked
            // 1.5 outward and 0.5 up. A player right on Bellion's position is pushed along +X.
            if (round.distanceToSqr(him) < 64.0 && round.isAlive() && !round.isSpectator()) {
                Vec3 away = new Vec3(round.getX() - at.x, 0, round.getZ() - at.z);
                away = away.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : away.normalize();
                round.push(away.x * 1.5, 0.5, away.z * 1.5);
                // Marks the player so the server sends the new velocity to that player's client.
                round.hurtMarked = true; // repoussé en cercle autour du Général
            }
            // The quake reaches players within 28 blocks, including those too far to be pushed.
            if (round.distanceToSqr(him) < 28.0 * 28.0) {
                FeelNetwork.sendMove(round, FeelNetwork.MOVE_QUAKE);
            }
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 1.6f, 0.74f);
        level.playSound(null, him.blockPosition(), ModSounds.FX_SHOCKWAVE.get(), SoundSource.HOSTILE, 1.4f, 0.8f);
        EventSupport.title(hunter, Component.empty(), Component.translatable("event.slrdungeons.bellion.unbound").withStyle(ChatFormatting.DARK_PURPLE));
        speak(hunter, ChronicleScript.Chapter.BELLION_UNBOUND);
    }

    // endregion
    // region Le choix

    /** Bellion vaincu met genou à terre, immobile et invulnérable, et le choix s'affiche dans le chat. */
    static void kneel(ServerLevel level, ServerPlayer hunter, Encounter encounter, Mob him) {
        // Leaves him at 5% of max health with a floor of 1, so a 2000-health Bellion kneels at
        // 100.
        him.setHealth(Math.max(1.0f, him.getMaxHealth() * 0.05f));
        him.setNoAi(true);
        him.setInvulnerable(true);
        him.setTarget(null);
        // Clears the unbind buffs along with any other effects.
        him.removeAllEffects();
        encounter.phase = Phase.KNEELING;
        encounter.since = level.getGameTime();
        // Cancels any unbind freeze, so no later tick turns AI back on.
        encounter.pausedUntil = -1;
        kneelAll(level, encounter, him);
        showBar(encounter, him, hunter);
        ParticleBatch fall = CombatFx.audience(level, him.position());
        if (fall != null) {
            CombatFx.postureBreak(fall, him.position().add(0, him.getBbHeight() * 0.55, 0), him.position(), 2.4);
            SystemFx.ring(fall, him.position().add(0, 0.1, 0), 3.0, SystemFx.INDIGO, 60);
            fall.send();
        }
        level.playSound(null, him.blockPosition(), ModSounds.FX_POSTURE_BREAK.get(), SoundSource.HOSTILE, 1.4f, 0.86f);
        speak(hunter, ChronicleScript.Chapter.BELLION_KNEELS);
        // Offers the oath as a clickable chat entry running the arise command, with a hover hint
        // and the player's arise keybind shown.
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.bellion.choice",
            Component.translatable("message.slrdungeons.bellion.arise")
                .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/slrdungeons bellion arise"))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("message.slrdungeons.bellion.arise.hover")))),
            Component.keybind("key.slrdungeons.arise").withStyle(ChatFormatting.LIGHT_PURPLE)));
    }

    // endregion
    // region Le serment – l'arise

    /** Relève Bellion à genoux ; son ombre apparaît après la scène d'arise. */
    public static boolean arise(ServerPlayer hunter) {
        // Public entry point that delays the shadow's rise by RISE_DELAY ticks.
        return arise(hunter, true);
    }

    /** Le même serment, l'ombre apparaissant aussitôt. */
    public static boolean ariseNow(ServerPlayer hunter) {
        // Same oath, with the shadow placed in the same call.
        return arise(hunter, false);
    }

    private static boolean arise(ServerPlayer hunter, boolean waitForTheRise) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        // Only a kneeling Bellion can be sworn; in other phases this returns false and changes
        // nothing.
        if (encounter == null || encounter.phase != Phase.KNEELING) {
            return false;
        }
        ServerLevel level = home(hunter, encounter);
        Mob him = bellion(hunter);
        // The shadow's anchor is Bellion's own position, else the rift's centre, else the hunter.
        // The fallback yaw turns the shadow to face the hunter.
        Vec3 portal = (him != null) ? him.position()
            : (encounter.rift != null) ? Vec3.atBottomCenterOf(encounter.rift) : hunter.position();
        float yaw = (him != null) ? him.getYRot() : hunter.getYRot() + 180f;
        // The outcome and the debt are recorded before anything is removed, so a logout or failure
        // before the shadow appears leaves TAG_OWED for onLogin to replay.
        persisted(hunter).putString(TAG_ENDED, "sworn");
        persisted(hunter).putBoolean(TAG_OWED, true); // dû jusqu'à ce que l'ombre soit relevée
        FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_ARISE);
        ParticleBatch rite = CombatFx.audience(level, portal);
        // Les chevaliers se dissolvent en un filet d'ombre vers le Hunter.
        for (UUID id : encounter.escorts) {
            Entity knight = level.getEntity(id);
            if (knight == null) continue;
            if (rite != null) {
                stream(rite, knight.position().add(0, 1.0, 0), hunter.position().add(0, 0.6, 0));
                rite.particles(ModParticles.SHADOW_WISP.get(), true, knight.getX(), knight.getY() + 1.0, knight.getZ(), 14, 0.4, 0.8, 0.4, 0.03);
            }
            knight.discard();
        }
        encounter.escorts.clear();
        if (him != null) {
            if (rite != null) {
                rite.particles(ModParticles.SHADOW_WISP.get(), true, portal.x, portal.y + 1.0, portal.z, 40, 0.5, 1.0, 0.5, 0.04);
                rite.particles(ModParticles.SOUL_EMBER.get(), true, portal.x, portal.y + 1.0, portal.z, 18, 0.5, 1.0, 0.5, 0.06);
                SystemFx.ring(rite, portal.add(0, 0.1, 0), 2.4, SystemFx.INDIGO, 36);
            }
            // Discarding does not go through onDeath, so Bellion's body disappears without a death
            // event.
            him.discard();
        }
        if (rite != null) rite.send();
        level.playSound(null, BlockPos.containing(portal), ModSounds.FX_SOUL.get(), SoundSource.PLAYERS, 1.4f, 0.8f);
        AriseScene.play(level, hunter, List.of(portal), 1);
        // Only the UUID is captured, because the delayed action must look the player up again and
        // may find them offline.
        UUID id = hunter.getUUID();
        // The encounter is removed and its bar hidden before the shadow appears, so sworn runs
        // with no Encounter for this hunter.
        end(hunter, encounter);
        if (waitForTheRise) {
            Cinematics.run(new Delayed(RISE_DELAY, server -> sworn(server, id, portal, yaw)));
        } else {
            sworn(level.getServer(), id, portal, yaw);
        }
        return true;
    }

    /** Relève l'ombre de Bellion pour le Hunter s'il lui est encore dû, et récompense le serment. */
    static void sworn(MinecraftServer server, UUID id, Vec3 portal, float yaw) {
        // Returns at once if the hunter is offline or nothing is owed. This makes a second call,
        // such as a login replay racing the delayed rise, do nothing.
        ServerPlayer hunter = server.getPlayerList().getPlayer(id);
        if (hunter == null || !persisted(hunter).getBoolean(TAG_OWED)) {
            return; // déconnecté, ou déjà relevé
        }
        ServerLevel level = hunter.serverLevel();
        // Au portail s'il est proche dans l'overworld, sinon devant le Hunter.
        Vec3 at = hunter.level().dimension() == Level.OVERWORLD && hunter.position().distanceToSqr(portal) < 48.0 * 48.0
            ? portal : hunter.position().add(hunter.getLookAngle().multiply(2, 0, 2));
        DungeonShadowEntity shadow = raise(hunter, at, yaw);
        // On failure TAG_OWED stays set, so onLogin tries again at the next connection.
        if (shadow == null) {
            SlrLog.warn("bellion: could not raise the Grand Marshal for {}; he is owed on the next login",
                hunter.getGameProfile().getName());
            return;
        }
        // The debt is cleared before any reward, so rewards are granted only once per delivered
        // shadow.
        persisted(hunter).remove(TAG_OWED); // livré : pas de rejeu au prochain login
        shadow.addTag(TAG_SWORN);
        shadow.lookAt(EntityAnchorArgument.Anchor.EYES, hunter.getEyePosition());
        shadow.playAction("broken", 60);
        ParticleBatch batch = CombatFx.audience(level, shadow.position());
        if (batch != null) {
            CombatFx.impact(batch, shadow.position(), 3.5, DARK, true, 0.0);
            SystemFx.ring(batch, shadow.position().add(0, 0.1, 0), 3.0, SystemFx.INDIGO, 40);
            SystemFx.window(batch, hunter.position(), SystemFx.GOLD, hunter.getRandom());
            batch.send();
        }
        level.playSound(null, shadow.blockPosition(), ModSounds.FX_SUMMON.get(), SoundSource.PLAYERS, 1.4f, 0.82f);
        EventSupport.title(hunter, Component.translatable("event.slrdungeons.bellion.title").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
            Component.translatable("event.slrdungeons.bellion.sworn").withStyle(ChatFormatting.GOLD));
        speak(hunter, ChronicleScript.Chapter.BELLION_SWORN);
        // The rule-adjusted points are granted and echoed in the popup and the chat message.
        int points = SlrGameRules.encounterPoints(level, POINTS);
        StoryHandler.grantPoints(hunter, points);
        HunterTitles.grant(hunter, TITLE);
        QuestSignals.emit(hunter, "event_won", "bellion");
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS,
            Component.translatable("status.slrdungeons.popup.bellion.done"),
            Component.translatable("status.slrdungeons.popup.bellion.done.body", points), 7);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
            Component.translatable("message.slrdungeons.bellion.sworn", points),
            ChatFormatting.GOLD));
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.8f, 0.9f);
        SlrLog.debug("bellion: sworn to {}", hunter.getGameProfile().getName());
    }

    /**
     * Fait apparaître l'ombre de Bellion, liée au Hunter et inscrite à son armée avec le grade
     * Marshal. {@code null} si elle n'a pas pu être créée ou inscrite.
     */
    @Nullable
    static DungeonShadowEntity raise(ServerPlayer hunter, Vec3 at, float yaw) {
        // The order matters. The shadow is created, positioned, finalised, owned, levelled and
        // added to the level. Only then is it tagged as a summon and bound to a roster entry, and
        // the entry is stamped MARSHAL, flagged and named before ShadowService and the promotion
        // handler apply it.
        ServerLevel level = hunter.serverLevel();
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get().create(level);
        if (shadow == null) return null;
        shadow.setSourceId(CREATURE);
        shadow.moveTo(at.x, at.y, at.z, yaw, 0f);
        shadow.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
        shadow.setOwner(hunter);
        // Same level formula as the boss in arrive, so the shadow matches the Bellion that was
        // fought.
        SoloCraftCompat.setEntityLevel(shadow, Mth.clamp(GateSeeding.hunterLevel(hunter) + levelsAbove(level), 1, 1000));
        if (!level.addFreshEntity(shadow)) return null;
        ShadowMonarchManager.tagExistingSummon(hunter, shadow, ShadowArchetypes.rosterType("soldier"));
        // The summon tagging can remove the entity; a removed shadow is reported as a failure.
        if (shadow.isRemoved()) return null;
        ShadowRoster.Binding binding = ShadowRoster.bindToFreshEntry(hunter, shadow);
        CompoundTag entry = binding.entry();
        // Without a standing roster entry the shadow is discarded, so it never exists outside the
        // army.
        if (!binding.standing() || entry == null) {
            shadow.discard(); // jamais d'ombre hors de l'armée
            return null;
        }
        ShadowRoster.brand(hunter, shadow, CREATURE);
        ShadowPromotionHandler.stamp(entry, ShadowGrade.MARSHAL);
        entry.putBoolean(ENTRY_TAG, true);
        String type = ShadowArchetypes.rosterType("soldier");
        // Named with the maximum rank for the soldier roster type and the hunter's shadow level
        // cap.
        ShadowRoster.name(hunter, shadow, entry, NAME, ShadowMonarchManager.maximumRankForType(type),
            ShadowLevelling.levelCap(hunter));
        // Counts as one extraction toward the story goal.
        StoryHandler.note(hunter, StoryGoal.EXTRACT, 1);
        ShadowService.prepare(hunter, shadow, entry, ShadowService.Origin.RAISE);
        ShadowPromotionHandler.restore(shadow, entry);
        return shadow;
    }

    /** Filet de particules en arc de {@code from} à {@code to}. */
    private static void stream(ParticleBatch batch, Vec3 from, Vec3 to) {
        // Two steps per block with a minimum of 6. A 10-block path gives 20 steps and 21 motes,
        // lifted by sin(π·t)·1.4, so the arc peaks 1.4 blocks up at mid-path. Mote size shrinks
        // from 0.22 to 0.12.
        Vec3 path = to.subtract(from);
        int steps = Math.max(6, (int) (path.length() * 2.0));
        for (int step = 0; step <= steps; step++) {
            double along = (double) step / steps;
            Vec3 point = from.add(path.scale(along)).add(0, Math.sin(along * Math.PI) * 1.4, 0);
            SystemFx.mote(batch, point, SystemFx.INDIGO, 0.12 + 0.1 * (1.0 - along), 0.02, false);
        }
    }

    // endregion
    // region Fin de rencontre

    /** Bellion et son escorte se dissipent. */
    private static void vanish(ServerLevel level, Encounter encounter) {
        // Bodies are gathered first and discarded afterwards; the teleport sound plays only if
        // Bellion himself was found.
        List<Entity> gone = new ArrayList<>();
        Entity him = encounter.bellion == null ? null : level.getEntity(encounter.bellion);
        if (him != null) gone.add(him);
        for (UUID id : encounter.escorts) {
            Entity knight = level.getEntity(id);
            if (knight != null) gone.add(knight);
        }
        for (Entity body : gone) {
            ParticleBatch batch = CombatFx.audience(level, body.position());
            if (batch != null) {
                batch.particles(ModParticles.SHADOW_WISP.get(), true, body.getX(), body.getY() + 0.8, body.getZ(), 18, 0.4, 0.7, 0.4, 0.03);
                batch.send();
            }
            body.discard();
        }
        if (him != null) {
            level.playSound(null, him.blockPosition(), ModSounds.FX_TELEPORT.get(), SoundSource.HOSTILE, 1.0f, 0.72f);
        }
        encounter.escorts.clear();
    }

    /** La rencontre s'interrompt ; la prochaine tentative est repoussée de {@code again} ticks. */
    private static void leave(ServerPlayer hunter, Encounter encounter, @Nullable String line, long again) {
        // Removes the bodies in the home level, posts an optional line, closes the encounter and
        // reschedules. TAG_ENDED is untouched, so the hunter will be visited again.
        vanish(home(hunter, encounter), encounter);
        if (line != null) {
            hunter.sendSystemMessage(Component.translatable(line).withStyle(ChatFormatting.DARK_PURPLE));
        }
        end(hunter, encounter);
        // The due time uses the game time of the hunter's current level.
        persisted(hunter).putLong(TAG_DUE, hunter.serverLevel().getGameTime() + again);
    }

    private static void end(ServerPlayer hunter, Encounter encounter) {
        // Closes the encounter: hides the bar, then drops the map entry.
        hideBar(encounter);
        ENCOUNTERS.remove(encounter.hunter);
    }

    private static void showBar(Encounter encounter, Mob him, ServerPlayer hunter) {
        // The bar is built once per encounter: purple, split in ten notches, darkening the sky.
        if (encounter.bar == null) {
            encounter.bar = new ServerBossEvent(Component.translatable("event.slrdungeons.bellion.bar"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
            encounter.bar.setDarkenScreen(true);
        }
        // Health over max health clamped to 0..1; the floor of 1 on max health avoids division by
        // zero.
        encounter.bar.setProgress(Mth.clamp(him.getHealth() / Math.max(1.0f, him.getMaxHealth()), 0f, 1f));
        // The hunter is added once; later calls only update the progress.
        if (!encounter.bar.getPlayers().contains(hunter)) {
            encounter.bar.addPlayer(hunter);
        }
    }

    private static void hideBar(Encounter encounter) {
        if (encounter.bar != null) {
            // Detaches every viewer before forgetting the bar, so no client keeps a stale bar.
            encounter.bar.removeAllPlayers();
            encounter.bar = null;
        }
    }

    /** Joue le chapitre par la chronique si elle est active, sinon ligne à ligne dans le chat. */
    private static void speak(ServerPlayer hunter, ChronicleScript.Chapter chapter) {
        // When the chronicle is enabled for the hunter, it presents the chapter and nothing goes
        // to chat.
        if (GateChronicle.enabled(hunter)) {
            GateChronicle.tell(hunter, chapter);
            return;
        }
        // Otherwise each line is sent as "speaker : line", with the name in the speaker's colour,
        // the separator grey and the text white.
        for (int line = 0; line < chapter.lines(); line++) {
            int colour = chapter.speaker(line).colour();
            hunter.sendSystemMessage(Component.translatable(chapter.speaker(line).nameKey())
                .withStyle(style -> style.withColor(colour))
                .append(Component.literal(" : ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(chapter.lineKey(line)).withStyle(ChatFormatting.WHITE)));
        }
    }

    private static void face(Mob him, Entity toward) {
        // lookAt changes only the yaw and pitch; the body and head yaw are copied so a no-AI mob
        // visibly turns.
        him.lookAt(EntityAnchorArgument.Anchor.EYES, toward.getEyePosition());
        him.setYBodyRot(him.getYRot());
        him.setYHeadRot(him.getYRot());
    }

    /**
     * Knights that are unloaded or not Mobs are skipped.
     */
    private static void faceEscorts(ServerLevel level, Encounter encounter, Entity toward) {
        for (UUID id : encounter.escorts) {
            if (level.getEntity(id) instanceof Mob knight) {
                face(knight, toward);
            }
        }
    }

    /**
     * Bellion and every loaded knight take the "broken" pose.
     */
    private static void kneelAll(ServerLevel level, Encounter encounter, Mob him) {
        List<Mob> all = new ArrayList<>();
        all.add(him);
        for (UUID id : encounter.escorts) {
            if (level.getEntity(id) instanceof Mob knight) {
                all.add(knight);
            }
        }
        for (Mob kneeling : all) {
            // Only DungeonMobEntity bodies can act. A pose that is already playing is left
            // running, so polling does not restart it.
            if (kneeling instanceof DungeonMobEntity creature && !"broken".equals(creature.currentAction())) {
                creature.playAction("broken", 80);
            }
        }
    }

    /**
     * Dust is centred at mid-height; the wisp count is count/3 with a minimum of 1, so 12 gives 4
     * and both 5 and 4 give 1.
     */
    private static void aura(ServerLevel level, Mob him, int count) {
        EventSupport.particles(level, AURA, him.position().add(0, him.getBbHeight() * 0.5, 0), count,
            him.getBbWidth() * 0.7, him.getBbHeight() * 0.45, 0.02, 48.0);
        EventSupport.particles(level, ModParticles.SHADOW_WISP.get(), him.position().add(0, 0.3, 0),
            Math.max(1, count / 3), him.getBbWidth() * 0.5, 0.2, 0.01, 48.0);
    }

    // endregion
    // region Événements

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Highest priority lets this cancel the death before lower-priority listeners act on it.
        Entity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        if (dead instanceof ServerPlayer hunter) {
            Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
            // A hunter who dies before Bellion kneels loses the encounter and is rescheduled 18000
            // ticks later; the fall message is skipped while only the rift was open.
            if (encounter != null && encounter.phase != Phase.KNEELING) {
                leave(hunter, encounter,
                    encounter.phase == Phase.WARNED ? null : "message.slrdungeons.bellion.hunter_fell", 18_000);
            }
            return;
        }
        if (!(dead instanceof Mob body) || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Les chevaliers ne meurent pas : ils disparaissent.
        if (dead.getTags().contains(TAG_ESCORT)) {
            // Knight deaths are cancelled and the body removed, so knights never truly die.
            event.setCanceled(true);
            body.discard();
            return;
        }
        if (!dead.getTags().contains(TAG)) {
            return;
        }
        // Bellion's death is intercepted only when his linked hunter has a live encounter, the
        // hunter is online and this body is that encounter's Bellion.
        UUID owner = body.getPersistentData().hasUUID(TAG_FOR) ? body.getPersistentData().getUUID(TAG_FOR) : null;
        Encounter encounter = owner == null ? null : ENCOUNTERS.get(owner);
        ServerPlayer liege = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        if (encounter != null && liege != null && body.getUUID().equals(encounter.bellion)) {
            // Bellion ne meurt jamais : il se libère d'abord, puis met genou à terre.
            event.setCanceled(true);
            // A lethal hit before the break is turned into the break: health is set to half and
            // unbind runs.
            if (encounter.phase == Phase.FIGHTING && !encounter.unbound) {
                body.setHealth(Math.max(1.0f, body.getMaxHealth() * 0.5f));
                unbind(level, liege, encounter, body, level.getGameTime());
                return;
            }
            // Every other case, including a lethal hit while SPEAKING, leaves him at 5% health and
            // kneels him unless he already kneels.
            body.setHealth(Math.max(1.0f, body.getMaxHealth() * 0.05f));
            if (encounter.phase != Phase.KNEELING) {
                kneel(level, liege, encounter, body);
            }
            return;
        }
        // A tagged Bellion that matches no live encounter is removed instead of dying, so it
        // leaves no corpse or drops.
        event.setCanceled(true);
        body.discard();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // Runs at low priority and cancels every drop from Bellion and his knights.
        if (event.getEntity().getTags().contains(TAG) || event.getEntity().getTags().contains(TAG_ESCORT)) {
            event.setCanceled(true);
        }
    }

    /** Un Bellion ou un chevalier rechargé du disque sans rencontre en cours ne revient pas. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only bodies reloaded from disk are checked; freshly spawned ones pass.
        Entity joining = event.getEntity();
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
            || !(joining.getTags().contains(TAG) || joining.getTags().contains(TAG_ESCORT))) {
            return;
        }
        CompoundTag data = joining.getPersistentData();
        // After a restart ENCOUNTERS is empty, so every reloaded Bellion or knight is refused.
        // Bodies of a running encounter are kept only when their UUID is its Bellion or one of its
        // knights.
        Encounter encounter = data.hasUUID(TAG_FOR) ? ENCOUNTERS.get(data.getUUID(TAG_FOR)) : null;
        if (encounter == null
            || !joining.getUUID().equals(encounter.bellion) && !encounter.escorts.contains(joining.getUUID())) {
            event.setCanceled(true);
        }
    }

    /** Bellion encore dû : relevé peu après la connexion. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The debt is replayed 60 ticks after login at the hunter's own position, with the shadow
        // turned to face them.
        if (event.getEntity() instanceof ServerPlayer hunter && persisted(hunter).getBoolean(TAG_OWED)) {
            UUID id = hunter.getUUID();
            Cinematics.run(new Delayed(60, server -> {
                ServerPlayer back = server.getPlayerList().getPlayer(id);
                if (back != null) {
                    sworn(server, id, back.position(), back.getYRot() + 180f);
                }
            }));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out during an encounter removes the bodies and reschedules it 18000 ticks later.
        if (event.getEntity() instanceof ServerPlayer hunter) {
            Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
            if (encounter != null) {
                leave(hunter, encounter, null, 18_000);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Hides every bar and forgets all encounters; due times are not updated.
        for (Encounter encounter : ENCOUNTERS.values()) {
            hideBar(encounter);
        }
        ENCOUNTERS.clear();
    }

    // endregion
    // region Commandes

    public static boolean callNow(ServerPlayer hunter, @Nullable BlockPos site) {
        // Creates a WARNED encounter if none exists, skipping the warning, refusal and worthiness
        // checks. Only a WARNED encounter can be called.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null) {
            encounter = new Encounter(hunter.getUUID(), hunter.serverLevel().getGameTime());
            ENCOUNTERS.put(hunter.getUUID(), encounter);
        }
        if (encounter.phase != Phase.WARNED) {
            return false;
        }
        // When Bellion cannot appear, the hunter's entry is removed whether it was created here or
        // by warn.
        if (!arrive(hunter.serverLevel(), hunter, encounter, site)) {
            ENCOUNTERS.remove(hunter.getUUID());
            return false;
        }
        return true;
    }

    public static void pollNow(ServerPlayer hunter) {
        // Runs one poll of the state machine immediately, outside the player-tick cadence.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter != null) {
            tick(hunter, encounter, hunter.serverLevel().getGameTime());
        }
    }

    /**
     * Starts the fight at once, but only while Bellion is speaking.
     */
    public static void releaseNow(ServerPlayer hunter) {
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        Mob him = bellion(hunter);
        if (encounter != null && him != null && encounter.phase == Phase.SPEAKING) {
            release(hunter.serverLevel(), hunter, encounter, him);
        }
    }

    public static void dismiss(ServerPlayer hunter) {
        // Removes the bodies without effects and closes the encounter, leaving the due time
        // unchanged.
        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
        if (encounter == null) {
            return;
        }
        ServerLevel level = home(hunter, encounter);
        Entity him = encounter.bellion == null ? null : level.getEntity(encounter.bellion);
        if (him != null) {
            him.discard();
        }
        for (UUID id : encounter.escorts) {
            Entity knight = level.getEntity(id);
            if (knight != null) {
                knight.discard();
            }
        }
        end(hunter, encounter);
    }

    /**
     * Clears every persisted Bellion tag; the next qualifying poll seeds a fresh due time.
     */
    public static void reset(ServerPlayer hunter) {
        persisted(hunter).remove(TAG_ENDED);
        persisted(hunter).remove(TAG_DUE);
        persisted(hunter).remove(TAG_OWED);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /slrdungeons bellion arise for everyone and the dev bellion subtree for
        // permission level 2 and above.
        event.getDispatcher().register(Commands.literal("slrdungeons")
            .then(Commands.literal("bellion").then(Commands.literal("arise").executes(GrandMarshal::ariseCommand)))
            .then(Commands.literal("dev").requires(source -> source.hasPermission(2))
                .then(Commands.literal("bellion")
                    .then(Commands.literal("call").executes(ctx -> {
                        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                        // Calling ignores refusal reasons. refusal is only read to explain a
                        // failure, and String.valueOf prints "null" when it finds none.
                        String why = active(hunter) ? "already" : null;
                        if (why == null && callNow(hunter, null)) {
                            ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.bellion.called"), false);
                            return 1;
                        }
                        ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.dev.bellion.failed",
                            String.valueOf(why != null ? why : refusal(hunter))));
                        return 0;
                    }))
                    .then(Commands.literal("warn").executes(ctx -> {
                        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                        if (active(hunter)) {
                            return 0;
                        }
                        // The dev warning bypasses refusal and worthiness; only a running
                        // encounter blocks it.
                        warn(hunter, hunter.serverLevel().getGameTime());
                        // warn always registers an entry, so the lookup here finds one; its rift
                        // may still be null.
                        BlockPos rift = ENCOUNTERS.get(hunter.getUUID()).rift;
                        if (rift != null) {
                            ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.bellion.rift",
                                rift.getX(), rift.getY(), rift.getZ()), false);
                        }
                        return 1;
                    }))
                    .then(Commands.literal("fight").executes(ctx -> {
                        // Does nothing unless Bellion is speaking.
                        releaseNow(ctx.getSource().getPlayerOrException());
                        return 1;
                    }))
                    .then(Commands.literal("unbind").executes(ctx -> {
                        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
                        Mob him = bellion(hunter);
                        // Forces the break only in the fight phase, even if it has happened
                        // before.
                        if (encounter != null && him != null && encounter.phase == Phase.FIGHTING) {
                            unbind(hunter.serverLevel(), hunter, encounter, him, hunter.serverLevel().getGameTime());
                            return 1;
                        }
                        return 0;
                    }))
                    .then(Commands.literal("kneel").executes(ctx -> {
                        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                        Encounter encounter = ENCOUNTERS.get(hunter.getUUID());
                        Mob him = bellion(hunter);
                        // Forces kneeling from any phase once Bellion is loaded.
                        if (encounter != null && him != null) {
                            kneel(hunter.serverLevel(), hunter, encounter, him);
                            return 1;
                        }
                        return 0;
                    }))
                    .then(Commands.literal("reset").executes(ctx -> {
                        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                        // Bodies go first, then the persisted tags, so the hunter starts over from
                        // seeding.
                        dismiss(hunter);
                        reset(hunter);
                        return 1;
                    })))));
    }

    private static int ariseCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Fails with a chat message whenever no kneeling Bellion awaits this hunter.
        if (!arise(hunter)) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.bellion.no_choice"));
            return 0;
        }
        return 1;
    }

    // endregion

    private static CompoundTag persisted(Player player) {
        // Creates the "PlayerPersisted" sub-compound on first use, so every reader and writer gets
        // a mutable compound.
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Exécute l'action après {@code wait} ticks serveur. */
    private static final class Delayed implements Cinematics.Script {
        /**
         * Decrements before checking, so a wait of 36 runs the action on the 36th call. It returns
         * true while waiting and false once the action has run.
         */
        private final Consumer<MinecraftServer> action;
        private int wait;

        Delayed(int wait, Consumer<MinecraftServer> action) {
            this.wait = wait;
            this.action = action;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            if (--wait > 0) {
                return true;
            }
            action.accept(server);
            return false;
        }
    }
}
