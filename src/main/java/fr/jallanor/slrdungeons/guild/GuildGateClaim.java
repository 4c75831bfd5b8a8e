package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.NpcHunterHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.access.GateAccessHandler;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.util.MagicReadingHelper;

/**
 * A guild may claim a gate. The claim is rolled once, after the gate has been
 * open for a configured number of minutes; if it lands, nearby players are told
 * and the gate is marked as the guild's.
 *
 * <p>Players who enter a claimed gate lose standing with that guild, and the
 * claim is recorded as broken in the league. A claim nobody broke is judged
 * near the end of the gate's life and credited to the guild unless mobs
 * escaped around the gate.</p>
 */
public final class GuildGateClaim {

  /** Entity tag: the guild that claimed this gate, or absent. */
  private static final String TAG_GUILD = "slrdungeons_claimed_by";
  /** Entity tag: already decided once, whatever the outcome. */
  private static final String TAG_CONSIDERED = "slrdungeons_claim_rolled";
  /** Entity tag: players already warned about this gate's claim. */
  private static final String TAG_WARNED = "slrdungeons_claim_warned";
  /** Entity tag: players who entered uninvited — penalty already paid once each. */
  private static final String TAG_CHARGED = "slrdungeons_claim_charged";
  /** Entity tag: players already told that the guild's hunters are fighting inside. */
  private static final String TAG_FIGHT_NOTICED = "slrdungeons_claim_fight_noticed";
  /** Entity tag: the claim was judged — once only. */
  private static final String TAG_SETTLED = "slrdungeons_claim_settled";
  /** Cheap poll period for the roll and the periodic warnings. */
  private static final int POLL = 40;
  /** Distance from the gate at which a player is warned about the claim. */
  private static final double INSIDE = 4.0;
  /** Distance from the gate within which a new claim is announced. */
  private static final double ANNOUNCE_RADIUS = 48;
  /** Distance from the gate within which players hear that the guild's hunters are fighting. */
  private static final double FIGHT_RADIUS = 16;
  /** Gate age (PortalLife) at which an unbroken claim is judged. */
  private static final double CLEAR_AT = 23990;
  /** Radius around the gate searched for escaped mobs when the claim is judged. */
  private static final double ESCAPE_CHECK_RADIUS = 10;
  /**
   * Player-side record of a claimed gate the player interacted with, kept until the
   * dimension change that confirms the entry.
   */
  private static final String PENDING_GATE = "slrdungeons_claim_pending_gate";
  private static final String PENDING_GUILD = "slrdungeons_claim_pending_guild";

  private GuildGateClaim() {
  }

  @SubscribeEvent
  public static void onGateAppears(EntityJoinLevelEvent event) {
    if (event.getLevel().isClientSide() || !(event.getEntity() instanceof DatapackGateEntity gate)) return;
    if (!(event.getLevel() instanceof ServerLevel level) || !SlrGameRules.enabled(level, SlrGameRules.GUILD_CLAIMS, true)) return;
    // Nothing to do on spawn; the claim is rolled from the tick poll once the gate is old enough.
  }

  /** Rolls whether a guild holds this gate, and if so which. At most once. */
  private static void maybeClaim(DatapackGateEntity gate) {
    if (!(gate.level() instanceof ServerLevel level)) return;
    if (!SlrGameRules.enabled(level, SlrGameRules.GUILD_CLAIMS, true)) return;
    CompoundTag data = gate.getPersistentData();
    if (data.getBoolean(TAG_CONSIDERED)) return;
    // Minutes become ticks at 1200 per minute (20 ticks a second). With the default of 5 that is
    // 6000 ticks. A negative setting is clamped to 0, which makes the gate eligible at once.
    long wait = Math.max(0, SlrGameRules.count(level, SlrGameRules.GUILD_CLAIM_MINUTES, 5)) * 1200L;
    // PortalLife counts ticks up from zero, so this reads as "old enough to pass judgement".
    if (data.getDouble("PortalLife") < wait) return;

    // The flag is set before the chance roll, so a failed roll or a rank with no answering guild
    // still uses up the gate's single chance and is never rolled again.
    data.putBoolean(TAG_CONSIDERED, true);
    int chance = SlrGameRules.count(level, SlrGameRules.GUILD_CLAIM_PERCENT, 35);
    // A chance of 0 or less disables claims. nextInt(100) gives 0 to 99, so a chance of 35
    // succeeds on 35 of the 100 values and any chance of 100 or more always succeeds.
    if (chance <= 0 || level.random.nextInt(100) >= chance) return;

    DungeonRank rank = rankOf(gate);
    HunterAssociation.Guild guild = pickFor(level, rank);
    if (guild == null) return;
    data.putString(TAG_GUILD, guild.name());
    SlrLog.debug("{} booked a rank-{} gate after {} tick(s)", guild.name(), rank.id(), (long) data.getDouble("PortalLife"));
    announceClaim(level, gate, guild, rank);
  }

  /** Posts the claim to the news feed and tells every player within 48 blocks of the gate. */
  private static void announceClaim(ServerLevel level, Entity gate, HunterAssociation.Guild guild, DungeonRank rank) {
    NewsFeed.gateClaimed(level, guild, rank, gate.blockPosition());
    SlrPlayers.each(level, player -> {
      // 48 squared is 2304, the same distance as ANNOUNCE_RADIUS. Keep the two in step.
      if (player.distanceToSqr(gate) > ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) return;
      player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.claim_new",
              guild.name(), rank.id()), guild.colour()));
    });
  }

  /**
   * Picks one of the guilds answering this rank, weighted by each guild's weight.
   * Null when no guild answers.
   */
  private static HunterAssociation.Guild pickFor(ServerLevel level, DungeonRank rank) {
    List<HunterAssociation.Guild> able = HunterAssociation.answering(rank);
    if (able.isEmpty()) return null;
    int total = 0;
    for (HunterAssociation.Guild guild : able) total += guild.weight();
    // The bound is at least 1 because nextInt rejects zero. With weights 3 and 1 the total is 4:
    // rolls 0 to 2 pick the first guild and a roll of 3 picks the second.
    int roll = level.random.nextInt(Math.max(1, total));
    for (HunterAssociation.Guild guild : able) {
      roll -= guild.weight();
      if (roll < 0) return guild;
    }
    // This is reached when the weights never push the roll below zero, for example when every
    // weight is 0. The first answering guild is then chosen.
    return able.get(0);
  }

  @SubscribeEvent
  public static void onGateTick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof DatapackGateEntity gate) || gate.level().isClientSide()) return;
    if (SlrPoll.due(gate, POLL)) {
      maybeClaim(gate);
      GuildGateExpedition.tick(gate);
      warnNearbyHunters(gate);
      reportHuntersFighting(gate);
    }
    // Settling runs every tick, outside the poll, so the claim is judged on the first tick the age
    // reaches CLEAR_AT rather than up to a poll period later.
    settleClaim(gate);
  }

  /** Warns players standing right by a claimed gate, once each. */
  private static void warnNearbyHunters(DatapackGateEntity gate) {
    String guildName = gate.getPersistentData().getString(TAG_GUILD);
    if (guildName.isEmpty() || !(gate.level() instanceof ServerLevel level)) return;
    SlrPlayers.each(level, player -> {
      // Squared distances are compared: 4 times 4 gives 16, which avoids a square root per player.
      if (player.distanceToSqr(gate) <= INSIDE * INSIDE) notice(gate, player, guildName);
    });
  }

  /** Once-per-(gate, player): tells the player which guild claimed this gate. */
  private static void notice(Entity gate, ServerPlayer player, String guildName) {
    CompoundTag data = gate.getPersistentData();
    // Type 8 is the NBT string tag, so only a list of strings is read. When the tag is absent, a
    // detached empty list comes back, which is why it is stored again after the add.
    ListTag warned = data.getList(TAG_WARNED, 8);
    String me = player.getStringUUID();
    for (int i = 0; i < warned.size(); i++) if (me.equals(warned.getString(i))) return;
    warned.add(StringTag.valueOf(me));
    data.put(TAG_WARNED, warned);

    HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
    ChatFormatting colour = guild == null ? ChatFormatting.GOLD : guild.colour();
    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.claimed", guildName), colour));
  }

  /**
   * Judges the claim once, when the gate reaches {@link #CLEAR_AT}, provided no player broke it.
   * If escaped mobs are found around the gate nothing is credited; otherwise the league
   * records the claim as honoured.
   */
  private static void settleClaim(DatapackGateEntity gate) {
    CompoundTag data = gate.getPersistentData();
    String guildName = data.getString(TAG_GUILD);
    if (guildName.isEmpty() || data.getBoolean(TAG_SETTLED)) return;
    if (data.getDouble("PortalLife") < CLEAR_AT) return;
    // Once any player has been charged, the claim was already recorded as broken, so it is never
    // credited as honoured here.
    if (!data.getList(TAG_CHARGED, 8).isEmpty()) return;
    if (!(gate.level() instanceof ServerLevel level)) return;
    // This is set before the mob scan, so both the escape outcome and the credit are final and
    // cannot be judged twice.
    data.putBoolean(TAG_SETTLED, true);
    // The block's unit box inflated by 10 on every side covers a 21-block cube around the gate.
    boolean broke = !level.getEntitiesOfClass(Mob.class, new AABB(gate.blockPosition()).inflate(ESCAPE_CHECK_RADIUS), DungeonBreakHandler::escaped).isEmpty();
    if (broke) {
      SlrLog.debug("{}'s claim ended in a break; no league credit either way", guildName);
    } else {
      GuildLeague.claimHonoured(level, guildName);
    }
  }

  /** While the guild's team is inside, tells nearby players once each that its hunters are fighting. */
  private static void reportHuntersFighting(DatapackGateEntity gate) {
    String guildName = gate.getPersistentData().getString(TAG_GUILD);
    if (guildName.isEmpty() || !(gate.level() instanceof ServerLevel level)) return;
    if (!GuildGateExpedition.isTeamInside(gate)) return;
    SlrPlayers.each(level, player -> {
      if (player.distanceToSqr(gate) <= FIGHT_RADIUS * FIGHT_RADIUS) noticeFight(gate, player, guildName);
    });
  }

  /**
   * Tells the player, once per gate and player, that the guild's hunters are fighting inside.
   */
  private static void noticeFight(Entity gate, ServerPlayer player, String guildName) {
    CompoundTag data = gate.getPersistentData();
    // This list is kept separately from TAG_WARNED, so a player warned at the gate still hears
    // about the fight.
    ListTag told = data.getList(TAG_FIGHT_NOTICED, 8);
    String me = player.getStringUUID();
    for (int i = 0; i < told.size(); i++) if (me.equals(told.getString(i))) return;
    told.add(StringTag.valueOf(me));
    data.put(TAG_FIGHT_NOTICED, told);

    HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
    ChatFormatting colour = guild == null ? ChatFormatting.GOLD : guild.colour();
    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.hunters_fighting", guildName), colour));
  }

  /**
   * Catches anyone about to enter a claimed gate and remembers who, pending
   * the dimension change that confirms it.
   *
   * <p>Runs at lowest priority and skips cancelled interactions, gates still
   * awaiting a selection, and players holding a magic reader.</p>
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onGateEntry(PlayerInteractEvent.EntityInteract event) {
    // At lowest priority this handler sees whether any other handler cancelled the interaction,
    // and only entries that actually go ahead are recorded.
    if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
    if (player.level().isClientSide()) return;
    if (!(event.getTarget() instanceof DatapackGateEntity gate)) return;
    if (DatapackDungeonGateHandler.isAwaitingSelection(gate)) return;
    String guildName = gate.getPersistentData().getString(TAG_GUILD);
    if (guildName.isEmpty()) return;
    if (MagicReadingHelper.isHoldingMagicReader(player)) return;
    remember(player, gate, guildName);
  }

  /**
   * Records the pending entry on the player and takes nothing yet; players already
   * charged for this gate are skipped.
   */
  private static void remember(ServerPlayer player, DatapackGateEntity gate, String guildName) {
    CompoundTag data = gate.getPersistentData();
    ListTag charged = data.getList(TAG_CHARGED, 8);
    String me = player.getStringUUID();
    for (int i = 0; i < charged.size(); i++) if (me.equals(charged.getString(i))) return;
    // Each interaction overwrites the previous pending record, so only the last claimed gate
    // touched before entering counts.
    CompoundTag persisted = persisted(player);
    persisted.putString(PENDING_GATE, gate.getStringUUID());
    persisted.putString(PENDING_GUILD, guildName);
  }

  /**
   * Charges the player once they arrive in a dungeon dimension whose tag matches
   * the pending gate. The pending record is cleared either way.
   */
  @SubscribeEvent
  public static void onEnteredDungeon(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    // Only a change into a dungeon consumes the pending record. Moving to any other dimension
    // leaves it in place for a later entry.
    if (!SlrWorlds.inADungeon(player)) return;
    CompoundTag persisted = persisted(player);
    String pending = persisted.getString(PENDING_GATE);
    String guildName = persisted.getString(PENDING_GUILD);
    // The record is cleared before any check, so a mismatched or failed entry never carries over
    // to a later dungeon.
    persisted.remove(PENDING_GATE);
    persisted.remove(PENDING_GUILD);
    if (pending.isEmpty() || guildName.isEmpty()) return;
    // Only the dungeon belonging to the remembered gate counts.
    if (!pending.equals(player.getPersistentData().getString("dungeon_tag"))) return;

    // The gate may sit in any dimension, so every level is searched. If the gate is no longer
    // loaded anywhere, nobody is charged.
    for (ServerLevel level : player.server.getAllLevels()) {
      if (level.getEntity(UUID.fromString(pending)) instanceof DatapackGateEntity gate) {
        charge(gate, player, guildName);
        return;
      }
    }
  }

  /** Returns the player's {@code PlayerPersisted} tag, creating it if missing. */
  private static CompoundTag persisted(ServerPlayer player) {
    CompoundTag data = player.getPersistentData();
    // The compound is stored first, so writes through the returned tag stay on the player.
    if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
    return data.getCompound("PlayerPersisted");
  }

  /**
   * Makes the player pay for entering a claimed gate, once per gate: standing loss,
   * league penalty for the guild and a possible hunter response.
   */
  private static void charge(Entity gate, ServerPlayer player, String guildName) {
    CompoundTag data = gate.getPersistentData();
    ListTag charged = data.getList(TAG_CHARGED, 8);
    String me = player.getStringUUID();
    // This repeats the check in remember, because two pending entries for the same gate could
    // otherwise charge a player twice.
    for (int i = 0; i < charged.size(); i++) if (me.equals(charged.getString(i))) return;
    charged.add(StringTag.valueOf(me));
    data.put(TAG_CHARGED, charged);

    HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
    ChatFormatting colour = guild == null ? ChatFormatting.GOLD : guild.colour();
    // The message below quotes 22 on its own, so change both values together.
    GuildStanding.Band band = GuildStanding.adjust(player, guildName, GuildStanding.STOLEN);
    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.claimed", guildName), colour));
    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.standing_cost", guildName, 22), colour));
    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.standing_now", Component.translatable(band.nameKey())), band.colour()));
    // A player pushed into hostility draws an immediate hunter response.
    if (band == GuildStanding.Band.HOSTILE && gate.level() instanceof ServerLevel level) {
      NpcHunterHandler.respondTo(level, player.blockPosition(), rankOf(gate));
    }
    StoryHandler.note(player, StoryGoal.DEFIANT, 1);
    // Adding this player to the charged list also stops settleClaim from ever crediting this
    // claim.
    GuildLeague.claimBroken(player.serverLevel(), guildName);
    // The player's own guild may earn league credit from the taken gate.
    GuildLeague.PlayerGuildAward award = GuildLeague.creditPlayerGuild(player);
    if (award != null) {
      player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.guild.league_earned", award.guildName(), award.gained()), ChatFormatting.AQUA));
    }
    SlrLog.debug("{} took {}'s gate; standing now {}", player.getGameProfile().getName(), guildName, band.id());
  }

  /** The claiming guild, or blank if it is public. */
  public static String claimedBy(Entity gate) {
    return gate.getPersistentData().getString(TAG_GUILD);
  }

  /** Marks the claim as judged so it is not settled again. */
  static void markSettled(Entity gate) {
    // Once this is set, settleClaim returns early and no league credit is given for the claim.
    gate.getPersistentData().putBoolean(TAG_SETTLED, true);
  }

  /** True when at least one player has been charged for entering this gate. */
  static boolean alreadyBroken(Entity gate) {
    return !gate.getPersistentData().getList(TAG_CHARGED, 8).isEmpty();
  }

  /** The gate's rank, or E when it has none. */
  private static DungeonRank rankOf(Entity gate) {
    // Ungraded gates count as rank E for guild choice and for the hunter response.
    return GateAccessHandler.gateRank(gate).orElse(DungeonRank.E);
  }
}
