package fr.jallanor.slrdungeons.trial;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.init.SololevelingModEntities;

/**
 * The scripted opening of the Statue of God trial: the statue speaks, the hall interrupts it,
 * and the Architect arrives and speaks in turn. Captions and voices are sent to every player
 * watching, in their own language, while the statue and the Architect are held still.
 */
public final class ArchitectCinematic {
	/** Length of the whole opening, in ticks. */
	private static final int LENGTH = 1653;
	/** A caption part threshold at or above this is never reached. */
	private static final int WHOLE = 1000;

	/** How a beat's captions are styled. */
	private enum Tone {
		STATUE(ChatFormatting.WHITE),
		ARCHITECT(ChatFormatting.GRAY),
		HALL(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);

		private final ChatFormatting[] styles;

		Tone(final ChatFormatting... styles) {
			this.styles = styles;
		}

		ChatFormatting[] styles() {
			return this.styles;
		}
	}

	/** What the hall does at a beat, beyond the words. */
	private enum Cue {
		NONE, INTERRUPT, ARRIVE, SHATTER
	}

	/**
	 * One line of the scene: the tick it starts on, how long it lasts, its title and captions,
	 * its voices and its cue. The part thresholds are percentages of the beat's length, one pair
	 * per language.
	 */
	private record Beat(int at, int ticks, String titleKey, String subtitleKey, int secondAt, int thirdAt,
			int secondAtFr, int thirdAtFr, Tone tone, @Nullable Supplier<SoundEvent> voice, @Nullable Supplier<SoundEvent> voiceFr, Cue cue) {
		/** The caption part showing, by how far into the beat it is. */
		int partAt(final int elapsed, final boolean french) {
			final int second = french ? this.secondAtFr() : this.secondAt();
			final int third = french ? this.thirdAtFr() : this.thirdAt();
			// Whole percent of the beat elapsed, rounded down. For a 196-tick beat, 67 ticks in
			// gives 6700 / 196 = 34, which reaches a threshold of 34. The max guards a zero-length
			// beat.
			final int through = elapsed * 100 / Math.max(1, this.ticks());
			// A beat stays current until the next one starts, so the percentage can pass 100. It
			// can never reach WHOLE, so a WHOLE threshold keeps that part from showing.
			if (third < WHOLE && through >= third) return 2;
			return second < WHOLE && through >= second ? 1 : 0;
		}

		/** The French voice when asked for and present, otherwise the default one. */
		@Nullable Supplier<SoundEvent> voiceFor(final boolean french) {
			// A beat with no French voice plays the default one to French players too.
			return french && this.voiceFr() != null ? this.voiceFr() : this.voice();
		}

		/** The lang key of one caption part: a {@code .1}, {@code .2} or {@code .3} tail of the beat's own key. */
		String partKey(final int part) {
			// Part 0 maps to the ".1" key, part 2 to ".3".
			return this.subtitleKey() + "." + (part + 1);
		}
	}

	/** Every beat of the opening, in order of the tick it starts on. */
	private static final List<Beat> SCRIPT = List.of(
			new Beat(10, 172, "cinematic.slrdungeons.statue.name", "cinematic.slrdungeons.statue.law", 43, WHOLE, 45, WHOLE, Tone.STATUE, ModSounds.STATUE_LAW, ModSounds.STATUE_LAW_FR, Cue.NONE),
			new Beat(194, 196, null, "cinematic.slrdungeons.statue.commandments", 34, 65, 34, 66, Tone.STATUE, ModSounds.STATUE_COMMANDMENTS, ModSounds.STATUE_COMMANDMENTS_FR, Cue.NONE),
			new Beat(390, 36, null, "cinematic.slrdungeons.hall.interrupt", WHOLE, WHOLE, WHOLE, WHOLE, Tone.HALL, null, null, Cue.INTERRUPT),
			new Beat(426, 30, "cinematic.slrdungeons.architect.name", "cinematic.slrdungeons.hall.arrive", WHOLE, WHOLE, WHOLE, WHOLE, Tone.HALL, null, null, Cue.ARRIVE),
			new Beat(456, 45, null, "cinematic.slrdungeons.hall.shatter", WHOLE, WHOLE, WHOLE, WHOLE, Tone.HALL, null, null, Cue.SHATTER),
			new Beat(513, 157, null, "cinematic.slrdungeons.architect.arrival", 12, 42, 16, 47, Tone.ARCHITECT, ModSounds.ARCHITECT_ARRIVAL, ModSounds.ARCHITECT_ARRIVAL_FR, Cue.NONE),
			new Beat(682, 192, null, "cinematic.slrdungeons.architect.statues", 24, 46, 32, 53, Tone.ARCHITECT, ModSounds.ARCHITECT_DEATH, ModSounds.ARCHITECT_DEATH_FR, Cue.NONE),
			new Beat(886, 172, null, "cinematic.slrdungeons.architect.count", 22, 53, 19, 56, Tone.ARCHITECT, ModSounds.ARCHITECT_COUNT, ModSounds.ARCHITECT_COUNT_FR, Cue.NONE),
			new Beat(1070, 187, null, "cinematic.slrdungeons.architect.test", 25, 60, 29, 64, Tone.ARCHITECT, ModSounds.ARCHITECT_TEST, ModSounds.ARCHITECT_TEST_FR, Cue.NONE),
			new Beat(1269, 180, null, "cinematic.slrdungeons.architect.challenge", 24, 58, 33, 64, Tone.ARCHITECT, ModSounds.ARCHITECT_PHASE, ModSounds.ARCHITECT_PHASE_FR, Cue.NONE),
			new Beat(1461, 172, null, "cinematic.slrdungeons.architect.begin", 27, 39, 31, 52, Tone.ARCHITECT, ModSounds.ARCHITECT_SEAL, ModSounds.ARCHITECT_SEAL_FR, Cue.NONE)
	);

	/** One opening scene running in a level. */
	private static final class Scene {
		/** The level the scene plays in. */
		private final ResourceKey<Level> level;
		/**
		 * The arena origin from which the throne, entrance and arrival spots are all worked out.
		 */
		private final BlockPos centre;
		/** The throne: particles rise here, and watchers are measured from here. */
		private final Vec3 where;
		/** The centre of the hall at entrance height, where the dust falls around. */
		private final Vec3 floor;
		/** The statue speaking; replaced by another one standing on the throne if it goes. */
		private Mob statue;
		/**
		 * May return null, and then the scene ends at the ARRIVE beat.
		 */
		private final Supplier<Mob> summon;
		@Nullable
		private Mob architect;
		/** Whether each speaker was ever present. */
		private boolean statueSeen;
		private boolean architectSeen;
		/** The tick the Architect arrived. */
		private int arrived;
		/**
		 * Ticks the scene has run. It is raised before each frame, so the first frame sees 1, and
		 * a beat at tick 0 would never fire.
		 */
		private int done;
		/** The beat whose captions are on screen, and the part of it showing per language. */
		private int spoken = -1;
		/**
		 * -1 never equals a part, so the first part of each beat is always sent.
		 */
		private int part = -1;
		private int partFr = -1;
		/** The voices to stop when the scene is cut short — null once nothing is playing. */
		@Nullable
		private ResourceLocation speaking;
		@Nullable
		private ResourceLocation speakingFr;
		/** Ticks of falling dust left. */
		private int quake;

		private Scene(final ResourceKey<Level> level, final BlockPos centre, final Vec3 where, final Vec3 floor,
				final Mob statue, final Supplier<Mob> summon) {
			this.level = level;
			this.centre = centre;
			this.where = where;
			this.floor = floor;
			this.statue = statue;
			this.summon = summon;
		}
	}

	/** Every scene running right now. */
	private static final List<Scene> RUNNING = new ArrayList<>();

	/**
	 * RUNNING is static and holds mobs of the stopping server. Clearing it keeps them from
	 * carrying over into the next server started in the same process.
	 */
	@SubscribeEvent
	public static void onServerStopping(final ServerStoppingEvent event) {
		for (final Scene scene : RUNNING) {
			release(scene.statue);
			release(scene.architect);
		}
		RUNNING.clear();
	}

	private ArchitectCinematic() {
	}

	/** Persistent-data flag marking a mob frozen by a scene. */
	public static final String HELD_BY_SCENE = "slrdungeons_held_by_scene";

	/**
	 * How long, in ticks, a missing speaker is tolerated before the scene is dropped: the statue
	 * from the start of the scene, the Architect from its arrival.
	 */
	private static final int SETTLE = 100;

	/** How long the falling dust after the interrupt lasts, in ticks. */
	private static final int QUAKE = 50;

	/** Title fade-in, fade-out and minimum hold, in ticks. */
	private static final int FADE_IN = 8;
	private static final int FADE_OUT = 12;
	private static final int NAME_HOLD = 80;

	/**
	 * Starts the opening in a level, holding the statue still. {@code summon} brings the Architect
	 * when its beat comes. Returns {@code false} when private scenes are switched off.
	 */
	public static boolean begin(final ServerLevel level, final Mob statue, final BlockPos centre, final Supplier<Mob> summon) {
		// The rule counts as on when unset.
		if (!SlrGameRules.enabled(level, SlrGameRules.PRIVATE_SCENES, true)) return false;
		// One scene per level at a time.
		end(level, "a second opening started over it");
		// Held before the scene is listed, so the statue is frozen from its first tick.
		hold(statue);
		RUNNING.add(new Scene(level.dimension(), centre, Vec3.atBottomCenterOf(StatueTrialArena.throne(centre)),
				new Vec3(centre.getX() + 0.5, StatueTrialArena.entrance(centre).getY(), centre.getZ() + 0.5), statue, summon));
		SlrLog.debug("trial: the statue is speaking");
		return true;
	}

	/** Whether a scene is still running in {@code level}. */
	public static boolean isRunning(final ServerLevel level) {
		for (final Scene scene : RUNNING) if (scene.level.equals(level.dimension())) return true;
		return false;
	}

	/** Drops every scene cueing {@code held}, freeing the mobs it held, and frees {@code held}. */
	public static void interrupt(final Mob held) {
		// Looks through scenes in every level, not just the held mob's one.
		final var runs = RUNNING.iterator();
		while (runs.hasNext()) {
			final Scene scene = runs.next();
			if (scene.statue != held && scene.architect != held) continue;
			// Free both mobs of the scene, not just the one asked about.
			if (held.level() instanceof final ServerLevel level) {
				drop(level, scene, "something ended it early");
			} else {
				release(scene.statue);
				release(scene.architect);
			}
			runs.remove();
		}
		// Freed even when no scene was cueing it.
		release(held);
	}

	/** Unfreezes a mob held by a scene, if it still lives. */
	private static void release(@Nullable final Mob creature) {
		// Dead mobs keep their flag untouched.
		if (creature == null || !creature.isAlive()) return;
		creature.getPersistentData().remove(HELD_BY_SCENE);
		creature.setNoAi(false);
		creature.setInvulnerable(false);
	}

	/** Cancels damage to mobs a scene is holding. */
	@SubscribeEvent
	public static void onStruck(final LivingIncomingDamageEvent event) {
		// The flag is only honoured while some scene runs in any level. A mob still flagged after
		// that takes damage again.
		if (RUNNING.isEmpty() || !(event.getEntity() instanceof final Mob struck)) return;
		if (struck.getPersistentData().getBoolean(HELD_BY_SCENE)) {
			event.setCanceled(true);
		}
	}

	/** Freezes a mob for a scene: flagged, without AI and invulnerable. */
	public static void hold(final Mob held) {
		held.getPersistentData().putBoolean(HELD_BY_SCENE, true);
		held.setNoAi(true);
		held.setInvulnerable(true);
	}

	/** Whether a player is within 64 blocks of the throne. */
	private static boolean watching(final ServerPlayer player, final Scene scene) {
		// Compares squared distances, boundary included.
		return player.position().distanceToSqr(scene.where) <= 64.0 * 64.0;
	}

	/** Shows a caption part on the action bar of every watching player of one language. */
	private static void showPart(final ServerLevel level, final Scene scene, final Beat beat, final int part, final boolean french) {
		for (final ServerPlayer player : SlrPlayers.in(level)) {
			// English and French players track their parts separately, so each pass reaches one
			// language only.
			if (!watching(player, scene) || SlrPlayers.french(player) != french) continue;
			// true puts the caption on the action bar rather than in chat.
			player.displayClientMessage(Component.translatable(beat.partKey(part)).withStyle(beat.tone().styles()), true);
		}
	}

	@SubscribeEvent
	public static void onLevelTick(final LevelTickEvent.Post event) {
		final long slrTimer = SlrProfiler.start();
		try {
			// Returning inside the try still stops the profiler timer in finally.
			if (!(event.getLevel() instanceof final ServerLevel level) || RUNNING.isEmpty()) return;
			final var runs = RUNNING.iterator();
			while (runs.hasNext()) {
				final Scene scene = runs.next();
				// The event fires once per level, so only this level's scenes advance here.
				if (!scene.level.equals(level.dimension())) continue;
				// Checked before advancing, so a lost speaker ends the scene without playing
				// another frame.
				final String gone = missing(level, scene);
				if (gone != null) {
					drop(level, scene, gone);
					runs.remove();
					continue;
				}
				// Tick 1653 ends the scene without a frame, so the last frame is 1652. The last
				// beat, at 1461 lasting 172, ends at 1633. Finishing this way frees the mobs but
				// sends no stop for the voices.
				if (++scene.done >= LENGTH) {
					SlrLog.debug("trial: the opening scene finished; the hall is the hunter's");
					release(scene.statue);
					release(scene.architect);
					runs.remove();
					continue;
				}
				frame(level, scene);
			}
		} finally {
			SlrProfiler.stop("architect-cinematic", slrTimer);
		}
	}

	/** Ends a scene early: stops its voices and frees its mobs. */
	private static void drop(final ServerLevel level, final Scene scene, final String why) {
		SlrLog.debug("trial: the opening scene ended at tick {} of {} - {}", scene.done, LENGTH, why);
		hush(level, scene);
		release(scene.statue);
		release(scene.architect);
	}

	/** Drops every scene running in {@code level}. */
	private static void end(final ServerLevel level, final String why) {
		final var runs = RUNNING.iterator();
		while (runs.hasNext()) {
			final Scene scene = runs.next();
			if (!scene.level.equals(level.dimension())) continue;
			drop(level, scene, why);
			runs.remove();
		}
	}

	/** Why this scene can no longer finish what it started, or {@code null} while everything it cues is still on its mark. */
	@Nullable
	private static String missing(final ServerLevel level, final Scene scene) {
		// The statue is checked first. The Architect only counts once it has been summoned.
		if (!speaker(level, scene)) {
			return scene.statueSeen ? "the Statue of God it was anchored to is gone" : "no Statue of God ever reached the throne";
		}
		if (scene.architect != null && !answerer(level, scene)) {
			return scene.architectSeen ? "the Architect is gone" : "the Architect never landed on the dais";
		}
		return null;
	}

	/**
	 * Whether the statue is present, adopting one standing on the throne if the original is gone.
	 * A statue never seen is tolerated for the first {@link #SETTLE} ticks.
	 */
	private static boolean speaker(final ServerLevel level, final Scene scene) {
		if (scene.statue != null && scene.statue.isAlive()) {
			scene.statueSeen = true;
			return true;
		}
		// A replacement within six blocks of the throne is adopted and frozen like the original.
		final Mob standing = nearest(level, StatueTrialArena.throne(scene.centre), SololevelingModEntities.STATUE_OF_GOD.get());
		if (standing != null) {
			hold(standing);
			scene.statue = standing;
			SlrLog.debug("trial: the scene adopted the Statue of God standing on the throne at tick {}", scene.done);
			scene.statueSeen = true;
			return true;
		}
		// The grace only covers a statue never seen. For example, at tick 99 it is still waited
		// for and at tick 100 the scene drops. Once seen, losing it with no replacement drops the
		// scene at once.
		return !scene.statueSeen && scene.done < SETTLE;
	}

	/**
	 * Whether the Architect is present, adopting one standing on the dais if the original is gone.
	 * An Architect never seen is tolerated for {@link #SETTLE} ticks after its arrival.
	 */
	private static boolean answerer(final ServerLevel level, final Scene scene) {
		// Non-null here: the caller only asks once the Architect is set.
		if (scene.architect.isAlive()) {
			scene.architectSeen = true;
			return true;
		}
		final Mob landed = nearest(level, StatueTrialArena.arrival(scene.centre), CreatureRegistry.type("the_architect"));
		if (landed != null) {
			hold(landed);
			scene.architect = landed;
			SlrLog.debug("trial: the scene adopted the Architect standing on the dais at tick {}", scene.done);
			scene.architectSeen = true;
			return true;
		}
		// Counted from the arrival tick. With arrival at 426, a never-seen Architect is given up
		// at 526.
		return !scene.architectSeen && scene.done - scene.arrived < SETTLE;
	}

	/** The first live mob of {@code kind} within six blocks of {@code spot}. */
	@Nullable
	private static Mob nearest(final ServerLevel level, final BlockPos spot, @Nullable final EntityType<?> kind) {
		// An unregistered type means nothing can be adopted.
		if (kind == null) return null;
		// The one-block box grows by six on every side, to 13×13×13. "First" is whatever order the
		// level returns, not the closest.
		for (final Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(spot).inflate(6.0),
				m -> m.isAlive() && m.getType() == kind)) {
			return mob;
		}
		return null;
	}

	private static void frame(final ServerLevel level, final Scene scene) {
		// Beats fire only on an exact tick match. A beat whose tick is skipped, or that lies past
		// LENGTH, never plays.
		for (int index = 0; index < SCRIPT.size(); index++) {
			final Beat beat = SCRIPT.get(index);
			if (beat.at() == scene.done) {
				// The cue runs before the words, so an INTERRUPT silences the statue before the
				// hall line.
				strike(level, scene, beat.cue());
				say(level, scene, beat);
				// Stays set until the next beat fires, so captions keep updating past the beat's
				// own length.
				scene.spoken = index;
				scene.part = -1;
				scene.partFr = -1;
			}
			if (scene.spoken != index) continue;
			final int wanted = beat.partAt(scene.done - beat.at(), false);
			if (wanted != scene.part) {
				scene.part = wanted;
				showPart(level, scene, beat, wanted, false);
			}
			final int wantedFr = beat.partAt(scene.done - beat.at(), true);
			if (wantedFr != scene.partFr) {
				scene.partFr = wantedFr;
				showPart(level, scene, beat, wantedFr, true);
			}
		}
		// Three END_ROD particles above the throne every third tick.
		if (scene.done % 3 == 0) {
			level.sendParticles(ParticleTypes.END_ROD, scene.where.x, scene.where.y + 1.2, scene.where.z, 3, 0.6, 1.4, 0.6, 0.02);
		}
		// Once the Architect has arrived.
		if (scene.architect != null && scene.done % 20 == 0) {
			// Every 20 ticks, one second.
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, scene.where.x, scene.where.y + 2.4, scene.where.z, 24, 1.6, 0.8, 1.6, 0.06);
		}
		// QUAKE is set and spent in the same frame, so dust falls on 50 frames: ticks 390 to 439
		// for the interrupt at 390.
		if (scene.quake > 0) {
			scene.quake--;
			dust(level, scene);
		}
	}

	private static void strike(final ServerLevel level, final Scene scene, final Cue cue) {
		switch (cue) {
			case INTERRUPT -> {
				hush(level, scene);
				scene.quake = QUAKE;
				toEveryone(level, scene, ModSounds.DOUBLE_DUNGEON.get(), 1f, 0.55f);
				toEveryone(level, scene, ModSounds.FX_POWER_DOWN.get(), 0.9f, 0.4f);
			}
			case ARRIVE -> arrive(level, scene);
			case SHATTER -> {
				StatueTrialArena.shatterTablet(level, scene.centre);
				// Faces the Architect to yaw 0.
				if (scene.architect != null && scene.architect.isAlive()) look(scene.architect, 0f);
			}
			default -> {
			}
		}
	}

	/** Stops the voice lines still playing, for every player in the level. */
	private static void hush(final ServerLevel level, final Scene scene) {
		if (scene.speaking == null && scene.speakingFr == null) return;
		// Sent to every player in the level, not just watchers, so someone who walked away still
		// gets the stop.
		for (final ServerPlayer player : SlrPlayers.in(level)) {
			// Stop packets are matched by source, so this must stay HOSTILE like sendFlat.
			if (scene.speaking != null) player.connection.send(new ClientboundStopSoundPacket(scene.speaking, SoundSource.HOSTILE));
			if (scene.speakingFr != null) player.connection.send(new ClientboundStopSoundPacket(scene.speakingFr, SoundSource.HOSTILE));
		}
		scene.speaking = null;
		scene.speakingFr = null;
	}

	/** Summons the Architect onto the dais with a flash; ends the scene if nothing came. */
	private static void arrive(final ServerLevel level, final Scene scene) {
		// A null result sets done to LENGTH. The next tick then finishes the scene through the
		// normal end, freeing the statue.
		final Mob architect = scene.summon.get();
		if (architect == null) {
			SlrLog.debug("trial: nothing arrived to answer the statue; ending the scene");
			scene.done = LENGTH;
			return;
		}
		hold(architect);
		scene.architect = architect;
		// Starts the SETTLE window for an Architect never seen.
		scene.arrived = scene.done;
		final BlockPos spot = StatueTrialArena.arrival(scene.centre);
		level.sendParticles(ParticleTypes.FLASH, spot.getX() + 0.5, spot.getY() + 1.2, spot.getZ() + 0.5, 4, 0.0, 0.0, 0.0, 0.0);
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, spot.getX() + 0.5, spot.getY() + 1.2, spot.getZ() + 0.5, 120, 0.8, 1.4, 0.8, 0.6);
		level.sendParticles(ParticleTypes.END_ROD, spot.getX() + 0.5, spot.getY() + 1.2, spot.getZ() + 0.5, 60, 0.6, 1.2, 0.6, 0.12);
		toEveryone(level, scene, ModSounds.DUNGEON_BREAK.get(), 1f, 0.6f);
	}

	/** Turns a mob's body and head to {@code yaw}. */
	private static void look(final Mob mob, final float yaw) {
		mob.setYRot(yaw);
		mob.setYHeadRot(yaw);
		mob.setYBodyRot(yaw);
	}

	/** Ash falling over the hall while it shakes. */
	private static void dust(final ServerLevel level, final Scene scene) {
		final RandomSource random = level.getRandom();
		for (int fall = 0; fall < 6; fall++) {
			// (r - 0.5) × 60 spreads x and z over [-30, 30) blocks around the hall centre.
			final double x = scene.floor.x + (random.nextDouble() - 0.5) * (30.0 * 2);
			final double z = scene.floor.z + (random.nextDouble() - 0.5) * (30.0 * 2);
			// Six spots, three ash each, 19 blocks above the entrance floor.
			level.sendParticles(ParticleTypes.ASH, x, scene.floor.y + 22.0 - 3, z, 3, 0.5, 0.3, 0.5, 0.0);
		}
	}

	private static void say(final ServerLevel level, final Scene scene, final Beat beat) {
		for (final ServerPlayer player : SlrPlayers.in(level)) {
			if (!watching(player, scene)) continue;
			if (beat.titleKey() != null) {
				// A 172-tick beat holds its title for 172 − 8 − 12 = 152 ticks. A 30-tick beat
				// would get 10, so NAME_HOLD's 80 is used, and the title outlasts the beat.
				final int stay = Math.max(NAME_HOLD, beat.ticks() - FADE_IN - FADE_OUT);
				// The timing is sent before the text so the new title uses it.
				player.connection.send(new ClientboundSetTitlesAnimationPacket(FADE_IN, stay, FADE_OUT));
				player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(beat.titleKey())
						.withStyle(beat.tone().styles()).withStyle(ChatFormatting.BOLD)));
			}
			// Each player hears the voice in their own language.
			final Supplier<SoundEvent> voice = beat.voiceFor(SlrPlayers.french(player));
			if (voice != null) sendFlat(player, level, voice.get(), 1f, 1f);
		}
		// Remembered so an interrupt can stop them.
		if (beat.voice() != null) {
			// Beats without a default voice leave the remembered voices as they were. The default
			// voice decides whether the French one is remembered at all.
			scene.speaking = beat.voice().get().getLocation();
			scene.speakingFr = beat.voiceFr() != null ? beat.voiceFr().get().getLocation() : null;
		}
	}

	/** Plays a sound to every watching player. */
	private static void toEveryone(final ServerLevel level, final Scene scene, final SoundEvent sound, final float volume, final float pitch) {
		for (final ServerPlayer player : SlrPlayers.in(level)) {
			if (!watching(player, scene)) continue;
			sendFlat(player, level, sound, volume, pitch);
		}
	}

	/** Plays a sound at the player's own position, so it is heard at full volume wherever they stand. */
	private static void sendFlat(final ServerPlayer player, final ServerLevel level, final SoundEvent sound, final float volume, final float pitch) {
		// Each packet gets a fresh seed from the level's random source.
		player.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.HOSTILE,
				player.getX(), player.getY(), player.getZ(), volume, pitch, level.getRandom().nextLong()));
	}
}
