package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.access.GateAccessHandler;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.entity.DatapackGateEntity;

/**
 * When a <b>guild</b> claims a gate, a <b>small team of its hunters</b> walks in to do the job:
 * a handful of the guild's own hunters, spawned beside the claimed gate, walk into it, stay inside
 * for a time set by its rank, and the survivors come back out.
 *
 * <h2>The resolution is the existing expedition rules</h2>
 *
 * <p>The outcome is not improvised here. The team is resolved through {@link Expedition#resolve};
 * this class handles spawning the team, walking it in, timing its stay, and bringing the
 * survivors back out.
 *
 * <ul>
 *   <li><b>Spend it.</b> The team's stay is cut short when the gate's {@code PortalLife} would not
 *       leave it time to get back out.</li>
 *   <li><b>Do the job.</b> A successful team back out from its own claimed gate, if the gate was not
 *       already broken, honours the guild's claim.</li>
 * </ul>
 *
 * <h2>They walk; they do not teleport</h2>
 *
 * <p>These hunters spawn a few blocks away, find the gate on foot and walk in.
 */
public final class GuildGateExpedition {

  /** The roster the team was spawned with. Guild hunters, and only guild hunters. */
  private static final String TAG_ROSTER = "slrdungeons_gate_team";
  /** The team has been sent; no further spawning for this gate. */
  private static final String TAG_SPAWNED = "slrdungeons_gate_team_spawned";
  /**
   * Set once the whole team has walked in, and cleared at resolution.
   */
  private static final String TAG_INSIDE = "slrdungeons_gate_team_inside";
  /**
   * Game time at which the team inside is resolved and the survivors come back.
   */
  private static final String TAG_RETURN_TICK = "slrdungeons_gate_team_return_tick";
  /** The story is over; nothing about this gate still belongs to the team. */
  private static final String TAG_DONE = "slrdungeons_gate_team_done";
  /** After this, walkers still outside enter the gate however far away they are. */
  private static final String TAG_WALK_TIMEOUT = "slrdungeons_gate_team_walk_timeout";
  /** Game time at which the team is sent. */
  private static final String TAG_DISPATCH_AT = "slrdungeons_gate_team_due";

  /** A while after the claim is seen before anyone walks. */
  private static final long TEAM_TRAVEL_TICKS = 600L;
  /** The band a team appears within, around the claimed gate. */
  private static final int SPAWN_SPREAD = 10;
  /** The band survivors reappear within, around the gate. */
  private static final int RETURN_SPREAD = 3;
  /** Close enough that the walk reads as having ended. */
  private static final double ARRIVE_DISTANCE = 3.5;
  /**
   * Speed modifier passed to the mob's navigation.
   */
  private static final double WALK_SPEED = 1.0;
  /** They are hunters at a job, not tourists: ~90 s of walking before they just go. */
  private static final long WALK_TIMEOUT_TICKS = 30 * 60;
  /** A team is the news of a settlement, not of the whole server. */
  private static final double ANNOUNCE_RADIUS = 64.0;
  /**
   * How many blocks above and below the chosen column are scanned for footing.
   */
  private static final int ARRIVAL_RISE = 4;
  /**
   * Random spots tried before a hunter is given up on.
   */
  private static final int ARRIVAL_ATTEMPTS = 8;
  /** Walkers spawn at least this far from the gate, so they have some way to walk in. */
  private static final double WALK_AT_LEAST = 5.0;
  /** Gate life kept in reserve so the team can get back out before the gate is discarded. */
  private static final long RETURN_MARGIN_TICKS = 400L;
  /** The raw {@code PortalLife} at which the gate is discarded. */
  private static final double GATE_DISCARDED_AT = 24000.0;
  /** A team that has walked in is not walked straight back out. */
  private static final long MINIMUM_INSIDE_TICKS = 200L;

  private GuildGateExpedition() {
  }

  /** Drive one claimed gate's team. */
  public static void tick(final DatapackGateEntity gate) {
    // Runs only on the server side, where the gate's data and spawning live.
    if (!(gate.level() instanceof ServerLevel level)) {
      return;
    }
    final String guild = GuildGateClaim.claimedBy(gate);
    if (guild.isEmpty()) {
      return;
    }
    final CompoundTag data = gate.getPersistentData();
    if (data.getBoolean(TAG_DONE)) {
      return;
    }
    // Each gate moves one way through its states: waiting to dispatch, walking in, inside until
    // the return tick, then done. Each tick only advances the current state.
    if (!data.getBoolean(TAG_SPAWNED)) {
      // Teams can be turned off by game rule; the claim itself still stands.
      if (SlrGameRules.enabled(level, SlrGameRules.GUILD_GATE_TEAMS, true)) {
        maybeSpawnTeam(level, gate, guild, data);
      }
      return;
    }
    if (!data.getBoolean(TAG_INSIDE)) {
      advanceWalkers(level, gate, data);
      return;
    }
    if (level.getGameTime() >= data.getLong(TAG_RETURN_TICK)) {
      resolveAndReturn(level, gate, guild, data);
    }
  }

  /** Is this gate mid-run, with the guild's team inside it? */
  public static boolean isTeamInside(final Entity gate) {
    // True from the tick the last walker enters until the team is resolved.
    return gate.getPersistentData().getBoolean(TAG_INSIDE);
  }

  // --- Deployment ---------------------------------------------------------------------------

  private static void maybeSpawnTeam(
      final ServerLevel level,
      final DatapackGateEntity gate,
      final String guildName,
      final CompoundTag data) {
    // The first tick that sees the claim only schedules the dispatch. Hunters appear
    // TEAM_TRAVEL_TICKS (600 ticks, 30 s) later.
    if (!data.contains(TAG_DISPATCH_AT)) {
      data.putLong(TAG_DISPATCH_AT, level.getGameTime() + TEAM_TRAVEL_TICKS);
      return;
    }
    if (level.getGameTime() < data.getLong(TAG_DISPATCH_AT)) {
      return;
    }
    // SPAWNED is set before the guild lookup and the spawns, so deployment is attempted exactly
    // once, even if the guild is gone or no hunter fits.
    data.putBoolean(TAG_SPAWNED, true);
    final HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
    if (guild == null) {
      data.putBoolean(TAG_DONE, true);
      return;
    }
    final BlockPos gatePos = gate.blockPosition();
    final ListTag roster = new ListTag();
    for (final String id : guild.roster()) {
      final Mob hunter =
          spawnHunter(level, gatePos, SPAWN_SPREAD, guild, id, /* walking in? */ true);
      if (hunter == null) {
        continue;
      }
      final CompoundTag entry = new CompoundTag();
      entry.putUUID("uuid", hunter.getUUID());
      entry.putString("creature", id);
      entry.putBoolean("entered", false);
      roster.add(entry);
    }
    // The roster is empty when every hunter failed to spawn or fit.
    if (roster.isEmpty()) {
      // No hunter could be placed: mark the gate done so it is not left waiting on a team that
      // never arrived.
      data.putBoolean(TAG_DONE, true);
      SlrLog.debug("{}'s team found no room to arrive at its own claimed gate at {}", guildName, gatePos);
      return;
    }
    data.put(TAG_ROSTER, roster);
    // The walk timeout counts from the moment the team appears, not from the claim.
    data.putLong(TAG_WALK_TIMEOUT, level.getGameTime() + WALK_TIMEOUT_TICKS);

    announce(
        level,
        gate,
        guild.colour(),
        Component.translatable("message.slrdungeons.guild.gate_team_arrives", guildName));
    SlrLog.debug(
        "{} sends {} hunter(s) of {} into its own claimed gate at {}",
        guildName,
        roster.size(),
        guild.roster().size(),
        gatePos);
  }

  /**
   * Spawn one of the association's hunters near a gate: placed where it fits, finalized, named
   * after its guild, tagged with it, and levelled by its native rank.
   */
  private static Mob spawnHunter(
      final ServerLevel level,
      final BlockPos gatePos,
      final int spread,
      final HunterAssociation.Guild guild,
      final String creatureId,
      final boolean walkingIn) {
    final EntityType<?> type = CreatureRegistry.type(creatureId);
    if (type == null || !(type.create(level) instanceof Mob mob)) {
      return null;
    }

    // Find somewhere it can actually stand without colliding. Walkers start at least
    // WALK_AT_LEAST out; survivors may land right by the gate.
    BlockPos spot = null;
    for (int i = 0; i < ARRIVAL_ATTEMPTS && spot == null; i++) {
      final BlockPos candidate =
          arrivalSpot(level, gatePos, spread, walkingIn ? WALK_AT_LEAST : 0.0);
      // The mob is moved before each test because its bounding box follows its position.
      // noCollision checks the box at the candidate.
      mob.moveTo(
          candidate.getX() + 0.5,
          candidate.getY(),
          candidate.getZ() + 0.5,
          level.random.nextFloat() * 360.0F,
          0.0F);
      if (level.noCollision(mob, mob.getBoundingBox())) {
        spot = candidate;
      }
    }
    if (spot == null) {
      // The mob was created but never added to the level, so discarding it leaves nothing behind.
      mob.discard();
      return null;
    }

    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
    // Keep the hunter from despawning.
    mob.setPersistenceRequired();
    mob.setCustomName(
        Component.literal(guild.name() + " ").withStyle(guild.colour()).append(mob.getType().getDescription()));
    // Tag the hunter with its guild.
    mob.getPersistentData().putString("slrdungeons_guild", guild.name());

    if (walkingIn) {
      // Walkers head for the gate instead of wandering off.
      stopWandering(mob);
    }

    final DungeonRank nativeRank =
        CreatureRegistry.find(creatureId).map(CreatureDefinition::rank).orElse(DungeonRank.E);
    // The same level goes both to SoloCraft and to the generic elite scaling, so the two stay in
    // step.
    final int mobLevel = nativeRank.levelAt(0.5);
    SoloCraftCompat.setEntityLevel(mob, mobLevel);
    DungeonMobLevelAdapter.applyGenericScaling(mob, mobLevel, DungeonMobLevelAdapter.MobRole.ELITE);

    // If the level refuses the entity, the caller treats this hunter as not placed.
    if (!level.addFreshEntity(mob)) {
      return null;
    }
    // Arrival effect: teleport sound and portal particles.
    level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.8F, 1.1F);
    level.sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(), 16, 0.3, 0.4, 0.3, 0.05);
    return mob;
  }

  /** A floor-safe spot in the band, preferring one that does not bury the walker. */
  private static BlockPos arrivalSpot(
      final ServerLevel level, final BlockPos origin, final int spread, final double atLeast) {
    final double angle = level.random.nextDouble() * Math.PI * 2.0;
    // The distance lies between atLeast and spread. Walkers get 5 to 10 blocks and survivors 0 to
    // 3. Rounding to whole blocks can land a little inside atLeast.
    final double distance = atLeast + level.random.nextDouble() * Math.max(0.0, spread - atLeast);
    final int dx = (int) Math.round(Math.cos(angle) * distance);
    final int dz = (int) Math.round(Math.sin(angle) * distance);
    final BlockPos column = origin.offset(dx, 0, dz);

    // Scan outward from the column's level, up and then down at each step, for two clear cells
    // over a sturdy floor; fall back to the heightmap top if none is found.
    for (int up = 0; up <= ARRIVAL_RISE; up++) {
      if (standable(level, column.above(up))) {
        return column.above(up);
      }
      if (up > 0 && standable(level, column.below(up))) {
        return column.below(up);
      }
    }
    // The heightmap top is not checked for headroom. The collision test in spawnHunter still
    // guards the final placement.
    return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
  }

  private static boolean standable(final ServerLevel level, final BlockPos spot) {
    final BlockPos floor = spot.below();
    // This needs a floor whose top face is sturdy and two cells clear above it, enough for a mob
    // two blocks tall.
    return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
        && clear(level, spot)
        && clear(level, spot.above());
  }

  private static boolean clear(final ServerLevel level, final BlockPos spot) {
    return level.getBlockState(spot).getCollisionShape(level, spot).isEmpty();
  }

  /** Removes the hunter's random-stroll goals. */
  private static void stopWandering(final Mob mob) {
    // Only stroll goals are removed. Any other goals the mob has stay active while it walks.
    mob.goalSelector.removeAllGoals(goal -> goal instanceof RandomStrollGoal);
  }

  // --- Walking in ---------------------------------------------------------------------------

  private static void advanceWalkers(
      final ServerLevel level, final DatapackGateEntity gate, final CompoundTag data) {
    final ListTag roster = data.getList(TAG_ROSTER, Tag.TAG_COMPOUND);
    final boolean timedOut = level.getGameTime() >= data.getLong(TAG_WALK_TIMEOUT);

    final ListTag kept = new ListTag();
    boolean allIn = true;
    for (int i = 0; i < roster.size(); i++) {
      final CompoundTag entry = roster.getCompound(i);
      // Entries already inside are carried over unchanged. The roster is rebuilt from scratch on
      // every tick.
      if (entry.getBoolean("entered")) {
        kept.add(entry);
        continue;
      }
      final Entity entity = level.getEntity(entry.getUUID("uuid"));
      // A walker that has died, or cannot be found by its UUID, is dropped for good. It is not
      // counted among the team that goes in.
      if (!(entity instanceof Mob mob) || !mob.isAlive()) {
        continue; // dead or gone on the way in; dropped from the roster
      }
      // Distances are compared squared, so 3.5 blocks means 12.25. After the walk timeout every
      // walker still alive counts as arrived, wherever it stands.
      final boolean atGate = timedOut || mob.distanceToSqr(gate) <= ARRIVE_DISTANCE * ARRIVE_DISTANCE;
      if (atGate) {
        vanish(level, mob);
        entry.putBoolean("entered", true);
      } else {
        // The path is reissued every tick, because the gate and the walker both move and
        // navigation can give up.
        mob.getNavigation().moveTo(gate, WALK_SPEED);
        mob.getLookControl().setLookAt(gate, 30.0F, 30.0F);
        allIn = false;
      }
      kept.add(entry);
    }

    if (kept.isEmpty()) {
      // Every walker was lost on the way in: there is no team to resolve.
      data.remove(TAG_ROSTER);
      data.putBoolean(TAG_DONE, true);
      return;
    }
    data.put(TAG_ROSTER, kept);

    // The team goes in only once every remaining walker has entered. One straggler holds everyone
    // until it arrives or the timeout passes.
    if (allIn) {
      data.putBoolean(TAG_INSIDE, true);
      // The stay lasts as long as the rank earns, cut short if the gate's life would run out.
      final DungeonRank rank = GateAccessHandler.gateRank(gate).orElse(DungeonRank.E);
      final long dwell = affordableInsideTicks(gate, rank);
      data.putLong(TAG_RETURN_TICK, level.getGameTime() + dwell);
      // The guild name is read again from the claim because advanceWalkers is not passed it.
      final String guild = GuildGateClaim.claimedBy(gate);
      announce(
          level,
          gate,
          colourOf(guild),
          Component.translatable("message.slrdungeons.guild.gate_team_entered", guild));
      SlrLog.debug(
          "{}'s team is inside its rank-{} gate at {}; due back in {} tick(s), with the gate at PortalLife {}",
          guild,
          rank.id(),
          gate.blockPosition(),
          dwell,
          (long) data.getDouble("PortalLife"));
    }
  }

  /**
   * The dwell the rank earns, or whatever the gate has left once {@link #RETURN_MARGIN_TICKS} is
   * kept back for the return, but never less than {@link #MINIMUM_INSIDE_TICKS}.
   */
  private static long affordableInsideTicks(final DatapackGateEntity gate, final DungeonRank rank) {
    final long wanted = insideDurationTicks(rank);
    // PortalLife counts up toward GATE_DISCARDED_AT, so the life left is the difference. For
    // example, PortalLife 20000 leaves 4000 ticks, and with the 400-tick margin kept back 3600 are
    // affordable. A missing PortalLife reads as 0, which gives the full 24000.
    final long lifeLeft = (long) (GATE_DISCARDED_AT - gate.getPersistentData().getDouble("PortalLife"));
    final long affordable = lifeLeft - RETURN_MARGIN_TICKS;
    if (affordable >= wanted) {
      return wanted;
    }
    // The floor of MINIMUM_INSIDE_TICKS applies even when affordable is zero or negative. For
    // example, PortalLife 23900 leaves 100, affordable is -300, and the dwell is still 200.
    final long dwell = Math.max(MINIMUM_INSIDE_TICKS, affordable);
    SlrLog.debug(
        "gate at {} has only {} tick(s) of life left, so its team's {} tick(s) inside is cut to {} - it has to be back out before the gate is discarded",
        gate.blockPosition(),
        lifeLeft,
        wanted,
        dwell);
    return dwell;
  }

  /** A hunter stepping into a gate disappears with a teleport effect. */
  private static void vanish(final ServerLevel level, final Mob mob) {
    level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 1.0F, 1.0F);
    level.sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(), 24, 0.3, 0.4, 0.3, 0.05);
    mob.discard();
  }

  /** Game time a team spends inside its gate, by rank: minutes, converted to ticks. */
  private static long insideDurationTicks(final DungeonRank rank) {
    final long minutes =
        switch (rank) {
          case E -> 1;
          case D -> 2;
          case C -> 4;
          case B -> 6;
          case A -> 9;
          case S -> 13;
          case SS -> 16;
          case NATIONAL -> 20;
          case GOD -> 25;
        };
    // This is 20 ticks per second times 60. For example, rank A's 9 minutes is 10800 ticks. The
    // switch has no default, so a new rank will not compile until it is given a duration.
    return minutes * 20L * 60L;
  }

  // --- Coming back out ----------------------------------------------------------------------

  private static void resolveAndReturn(
      final ServerLevel level,
      final DatapackGateEntity gate,
      final String guild,
      final CompoundTag data) {
    // DONE and INSIDE are written before resolving, so a team is resolved at most once. If
    // anything below fails, the next tick still sees the story as over.
    data.putBoolean(TAG_DONE, true);
    data.putBoolean(TAG_INSIDE, false);
    // The claim has been discharged.
    GuildGateClaim.markSettled(gate);

    final ListTag roster = data.getList(TAG_ROSTER, Tag.TAG_COMPOUND);
    data.remove(TAG_ROSTER);

    // Real ranks, through the same rollers an expedition's squad uses. A low-rank team against a
    // high-rank gate fares accordingly.
    final List<String> creatures = new ArrayList<>();
    for (int i = 0; i < roster.size(); i++) {
      creatures.add(roster.getCompound(i).getString("creature"));
    }
    // The map is keyed by roster position. Expedition.Outcome.lostHunterIds is read back as those
    // same positions by spawnSurvivors, so creatures and ranks must keep the roster's order.
    final Map<Integer, DungeonRank> ranks = new LinkedHashMap<>();
    for (int i = 0; i < creatures.size(); i++) {
      ranks.put(i, CreatureRegistry.find(creatures.get(i)).map(CreatureDefinition::rank).orElse(DungeonRank.E));
    }
    final DungeonRank gateRank = GateAccessHandler.gateRank(gate).orElse(DungeonRank.E);
    final Expedition.Outcome outcome =
        Expedition.resolve(level.random, ranks, syntheticDungeon(gateRank));

    final int total = creatures.size();
    // This counts the hunters the outcome spared, not those actually placed. spawnSurvivors skips
    // any it cannot fit without lowering this number.
    final int returned = total - outcome.lostHunterIds().size();
    if (returned > 0) {
      spawnSurvivors(level, gate, guild, creatures, outcome.lostHunterIds());
    }

    if (outcome.success() && !GuildGateClaim.alreadyBroken(gate)) {
      // A successful team on a gate not already broken honours the guild's claim.
      GuildLeague.claimHonoured(level, guild);
    }

    announceReturn(level, gate, guild, outcome.success(), returned, total);
    NewsFeed.claimTeamReturned(level, guild, gateRank, gate.blockPosition(), outcome.success(), returned, total);
    SlrLog.debug(
        "{}'s gate team at {} resolved: success={} survived={}/{}",
        guild,
        gate.blockPosition(),
        outcome.success(),
        returned,
        total);
  }

  private static void spawnSurvivors(
      final ServerLevel level,
      final DatapackGateEntity gate,
      final String guildName,
      final List<String> creatures,
      final List<Integer> lost) {
    final HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
    if (guild == null) {
      return;
    }
    final BlockPos origin = gate.blockPosition();
    level.playSound(null, origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 1.0F, 1.0F);
    level.sendParticles(ParticleTypes.PORTAL, origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5, 40, 0.4, 0.6, 0.4, 0.08);

    for (int i = 0; i < creatures.size(); i++) {
      if (lost.contains(i)) {
        continue;
      }
      // Survivors come back out around the gate itself.
      spawnHunter(level, origin, RETURN_SPREAD, guild, creatures.get(i), /* walking in? */ false);
    }
  }

  private static void announceReturn(
      final ServerLevel level,
      final DatapackGateEntity gate,
      final String guild,
      final boolean success,
      final int returned,
      final int total) {
    final Component message;
    if (success) {
      message = Component.translatable("message.slrdungeons.guild.gate_team_success", guild, returned, total);
    } else {
      // A failure with no losses uses its own message, since there is no count of the fallen to
      // report.
      final int lost = total - returned;
      message =
          lost > 0
              ? Component.translatable("message.slrdungeons.guild.gate_team_failure", guild, lost, total)
              : Component.translatable("message.slrdungeons.guild.gate_team_empty", guild);
    }
    announce(level, gate, colourOf(guild), message);
  }

  // --- Shared -------------------------------------------------------------------------------

  /** Tells players within {@link #ANNOUNCE_RADIUS} of the gate, in the system's voice. */
  private static void announce(
      final ServerLevel level,
      final DatapackGateEntity gate,
      final ChatFormatting colour,
      final Component line) {
    SlrPlayers.each(
        level,
        player -> {
          // This compares squared distances, so 64 blocks becomes 4096.
          if (player.distanceToSqr(gate) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
            player.sendSystemMessage(SystemAuthority.say(player, line, colour));
          }
        });
  }

  private static ChatFormatting colourOf(final String guild) {
    final HunterAssociation.Guild record = HunterAssociation.byName(guild);
    // GOLD is used when the guild no longer exists, for example when a team returns after its
    // guild was removed.
    return record == null ? ChatFormatting.GOLD : record.colour();
  }

  /** A minimal dungeon record of the given rank, used only to resolve the team's expedition. */
  private static DungeonEntry syntheticDungeon(final DungeonRank rank) {
    return new DungeonEntry(
        "slrdungeons_gate_team_" + rank.id(),
        "",
        "",
        rank,
        rank.minLevel(),
        rank.maxLevel(),
        List.of(),
        "");
  }
}
