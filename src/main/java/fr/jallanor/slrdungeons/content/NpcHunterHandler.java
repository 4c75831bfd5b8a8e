package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.guild.GuildStanding;
import fr.jallanor.slrdungeons.guild.HunterAssociation;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Sends guild hunters to a breaking gate. A guild is picked by weight from those answering the
 * gate's rank; it may refuse when the nearest player's standing with it is too low. Each hunter it
 * sends is tagged with the guild's name.
 */
public final class NpcHunterHandler {

    /** Horizontal spread (blocks) around the gate within which a hunter lands. */
    private static final int ARRIVAL_SPREAD = 12;

    /** Persistent-data key holding the name of the guild that sent a hunter. */
    public static final String TAG_GUILD = "slrdungeons_guild";

    private NpcHunterHandler() {}

    /**
     * Lets a guild answer a gate break by sending its roster to the gate.
     *
     * @return the answering guild's name, or {@code null} if the game rule is off, no guild
     *         answers, the guild refuses the nearest player, or no hunter could be placed.
     */
    public static String respondTo(ServerLevel level, BlockPos gate, DungeonRank rank) {
        if (!SlrGameRules.enabled(level, SlrGameRules.NPC_HUNTERS, true)) return null;
        // Famous hunters get their roll first, even when no guild answers or the guild refuses.
        FamousHunters.maybeAnswer(level, gate, rank);
        HunterAssociation.Guild guild = pick(level, rank);
        if (guild == null) return null;
        // The player nearest the gate decides whether the guild is willing to come.
        ServerPlayer breaker = null;
        double breakerDist = Double.MAX_VALUE;
        // Players are compared by squared distance, which avoids a square root.
        for (var player : SlrPlayers.in(level)) {
            double d = player.blockPosition().distSqr(gate);
            if (d < breakerDist) { breakerDist = d; breaker = player; }
        }
        // 16384 is 128 squared, so only a player within 128 blocks can make the guild refuse. With
        // nobody that close, the guild always comes.
        if (breaker != null && breakerDist < 16384.0 && !GuildStanding.willAnswer(breaker, guild.name())) {
            SlrLog.debug("{} did not turn out; they have had enough of {}",
                    guild.name(), breaker.getGameProfile().getName());
            return null;
        }
        // Only hunters actually added to the world are counted. A guild whose hunters all fail to
        // land returns null.
        int arrived = 0;
        for (String creature : guild.roster()) {
            if (send(level, gate, creature, rank, guild)) arrived++;
        }
        if (arrived > 0) {
            for (var player : SlrPlayers.in(level)) {
                // Players within 48 blocks get story progress equal to the number of hunters that
                // arrived.
                if (player.blockPosition().closerThan(gate, 48)) {
                    StoryHandler.note(player, StoryGoal.CONSORT, arrived);
                }
            }
            SlrLog.debug("{} sent {} hunter(s) to a rank-{} break at {}",
                    guild.name(), arrived, rank.id(), gate);
            announce(level, gate, arrived, guild);
            return guild.name();
        }
        return null;
    }

    /** Weighted roll over the guilds {@link HunterAssociation#answering} the given rank. */
    @Nullable
    private static HunterAssociation.Guild pick(ServerLevel level, DungeonRank rank) {
        List<HunterAssociation.Guild> candidates = HunterAssociation.answering(rank);
        if (candidates.isEmpty()) return null;
        // Example: weights 3 and 1 give a total of 4 and a cursor of 0..3. Values 0-2 pick the
        // first guild and 3 picks the second.
        int total = 0;
        for (HunterAssociation.Guild guild : candidates) total += guild.weight();
        // Math.max keeps the bound at least 1, because nextInt rejects a zero bound.
        int cursor = level.random.nextInt(Math.max(1, total));
        for (HunterAssociation.Guild guild : candidates) {
            cursor -= guild.weight();
            if (cursor < 0) return guild;
        }
        // This is reached only when no weight drove the cursor below zero, such as when all
        // weights are 0.
        return candidates.get(0);
    }

    private static boolean send(ServerLevel level, BlockPos gate, String creatureId,
                                DungeonRank rank, HunterAssociation.Guild guild) {
        EntityType<?> type = CreatureRegistry.type(creatureId);
        if (type == null || !(type.create(level) instanceof Mob mob)) return false;
        // Each offset is nextInt(24) - 12, from -12 to 11. The spot is then lifted to the surface,
        // ignoring leaves.
        BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                gate.offset(level.random.nextInt(ARRIVAL_SPREAD * 2) - ARRIVAL_SPREAD,
                        0,
                        level.random.nextInt(ARRIVAL_SPREAD * 2) - ARRIVAL_SPREAD));
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        // No room at the landing spot: drop this hunter.
        if (!level.noCollision(mob, mob.getBoundingBox())) {
            // The mob was never added to the world, so it is just discarded.
            mob.discard();
            return false;
        }
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        // The hunter does not despawn when players move away.
        mob.setPersistenceRequired();
        mob.setCustomName(Component.literal(guild.name() + " ").withStyle(guild.colour())
                .append(mob.getType().getDescription()));
        // This tag is what marks a mob as sent by a guild.
        mob.getPersistentData().putString(TAG_GUILD, guild.name());
        // Hunters are scaled to the middle of the gate's level range.
        int mobLevel = (rank.minLevel() + rank.maxLevel()) / 2;
        SoloCraftCompat.setEntityLevel(mob, mobLevel);
        DungeonMobLevelAdapter.applyGenericScaling(mob, mobLevel, DungeonMobLevelAdapter.MobRole.ELITE);
        // Rival guilds go for the nearest player.
        if (guild.rival()) {
            // A rival with no player within 48 blocks falls through to hunting dungeon mobs
            // instead.
            LivingEntity breaker = SlrPlayers.nearest(level, mob.blockPosition(), 48.0);
            if (breaker != null) {
                mob.getPersistentData().putBoolean("slrdungeons_guild_sent_to_fight", true);
                mob.setTarget(breaker);
                // A rival that has found a player skips the dungeon-mob search.
                return level.addFreshEntity(mob);
            }
        }
        // Otherwise target the nearest dungeon mob that does not belong to a guild.
        LivingEntity quarry = level.getNearestEntity(DungeonMobEntity.class,
                TargetingConditions.forCombat().range(32.0), mob, at.getX(), at.getY(), at.getZ(),
                mob.getBoundingBox().inflate(32.0));
        // A hunter with no quarry, or whose quarry's dungeonId is "guild", still spawns, just with
        // no target.
        if (quarry instanceof Mob
                && (!(quarry instanceof DungeonMobEntity found) || !found.definition().dungeonId().equals("guild"))) {
            mob.setTarget(quarry);
        }
        return level.addFreshEntity(mob);
    }

    /** Tells every player within 128 blocks of the gate that the guild has arrived. */
    private static void announce(ServerLevel level, BlockPos gate, int count, HunterAssociation.Guild guild) {
        // With no server, nobody is told.
        if (level.getServer() == null) return;
        for (var player : SlrPlayers.in(level)) {
            if (player.blockPosition().closerThan(gate, 128)) {
                player.sendSystemMessage(
                        SystemAuthority.say(player, Component.translatable(
                                        guild.rival() ? "message.slrdungeons.hunters.rival"
                                                : "message.slrdungeons.hunters.arrived",
                                        guild.name(), count),
                                guild.colour()));
            }
        }
    }
}
