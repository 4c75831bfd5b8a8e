/*
 * Runs guild halls on the overworld. Once a minute, while players are online and the feature rule
 * is on, it either raises a hall for the next guild without one or staffs halls near players.
 * Raising samples ground around a random player and filters it by the generator's terrain.
 * SiteClaims then picks a site, and GuildHallBuilder builds it before the hall is recorded in
 * GuildHallData and staffed. Each spawned mob carries the guild name in its persistent data, which
 * isStaff reads to count who is on duty. The other public methods report on, force or forget
 * halls.
 */
package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.SiteClaims;
import fr.jallanor.slrdungeons.guild.HunterAssociation.Guild;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

public final class GuildHallHandler {

    /** Ticks between checks: one minute. */
    private static final int POLL = 20 * 60;
    /** Nearest distance from the anchoring player for a new hall. */
    private static final int NEAR = 700;
    /**
     * Farthest distance on the first attempt; each later attempt widens it by 75.
     */
    private static final int FAR = 1600;
    /**
     * Minimum horizontal spacing between hall bases.
     */
    private static final int APART = 900;
    /** Ground must lie at least this far above the bottom of the world. */
    private static final int FOUNDATION = 4;
    /**
     * Members placed when a hall is built; recruiting stops at twice this many staff in range.
     */
    private static final int STAFF = 6;

    private static final String TAG_HALL = "slrdungeons_guild_hall";
    private static final String TAG_DIRECTOR = "slrdungeons_guild_director";

    private GuildHallHandler() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        // The finally stops the profiler on every return path.
        try {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (level.dimension() != Level.OVERWORLD || level.getGameTime() % POLL != 0 || SlrPlayers.none(level)) {
                return;
            }
        if (!SlrGameRules.enabled(level, SlrGameRules.GUILD_HALLS, true)) {
            return;
        }
        int wanted = SlrGameRules.count(level, SlrGameRules.GUILD_HALL_COUNT, 5);
        GuildHallData data = GuildHallData.get(level);
        // Each poll does one thing. It builds while fewer than wanted halls are recorded and some
        // guild lacks one, otherwise it recruits. A failed build records nothing, so the next poll
        // tries again.
        Guild guild = wanted > 0 && data.built() < wanted ? nextUnbuilt(data) : null;
        if (guild != null) {
            raise(level, data, guild);
        } else {
            recruit(level, data);
        }
        } finally {
            SlrProfiler.stop("guild-halls", slrTimer);
        }
    }

    /** Surface height the generator gives for this column. */
    private static int groundAt(ServerLevel level, int x, int z) {
        // Taken from the chunk generator, not loaded chunks, so it works for far, ungenerated land
        // but reflects only generated terrain, not blocks placed since.
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                level, level.getChunkSource().randomState());
    }

    /**
     * Whether the generated column holds fluid at the given height or one block below it.
     */
    private static boolean underWater(ServerLevel level, int x, int z, int ground) {
        NoiseColumn column = level.getChunkSource().getGenerator()
                .getBaseColumn(x, z, level, level.getChunkSource().randomState());
        for (int dy = -1; dy <= 0; dy++) {
            // The heightmap value is the first free block above the surface, so ground - 1 is the
            // top block; checking both catches a water surface.
            if (!column.getBlock(ground + dy).getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Tops up the staff of halls near a player and replaces a missing quartermaster. */
    private static void recruit(ServerLevel level, GuildHallData data) {
        for (Map.Entry<String, BlockPos> hall : data.all().entrySet()) {
            BlockPos where = hall.getValue();
            // Only halls within 120 blocks of some player are tended.
            if (!nearEnoughToNotice(level, where)) {
                continue;
            }
            Guild guild = HunterAssociation.byName(hall.getKey());
            // A recorded name that matches no guild, or a guild with nobody to hire, is left
            // alone.
            if (guild == null || guild.roster().isEmpty()) {
                continue;
            }
            quartermaster(level, where, guild);
            // Counts tagged staff, the quartermaster and director included, in a box reaching 17
            // blocks from the base in every direction.
            int standing = level.getEntitiesOfClass(Mob.class, new AABB(where).inflate(GuildHallBuilder.HALF + 6.0),
                    GuildHallHandler::isStaff).size();
            // At 12 or more nothing is added. Below that each hall gains at most one member per
            // poll, so a hall whose eight initial spawns all succeeded reaches the cap over four
            // polls.
            if (standing >= STAFF * 2) {
                continue;
            }
            // A newcomer takes any rank the guild spans.
            List<DungeonRank> span = guild.ranks();
            DungeonRank rank = span.isEmpty() ? DungeonRank.E : span.get(level.random.nextInt(span.size()));
            place(level, GuildHallBuilder.floor(where, level.random),
                    guild.roster().get(level.random.nextInt(guild.roster().size())), rank, guild, false);
            SlrLog.debug("{} took somebody on; {} now on duty", guild.name(), standing + 1);
        }
    }

    private static boolean nearEnoughToNotice(ServerLevel level, BlockPos where) {
        for (ServerPlayer player : SlrPlayers.in(level)) {
            // closerThan is a strict 3D test: exactly 120 blocks away does not count.
            if (player.blockPosition().closerThan(where, 120)) {
                return true;
            }
        }
        return false;
    }

    private static Guild nextUnbuilt(GuildHallData data) {
        // Guilds are taken in the order HunterAssociation.all() lists them, so halls appear one
        // guild at a time in that order.
        for (Guild guild : HunterAssociation.all()) {
            if (!data.has(guild.name())) {
                return guild;
            }
        }
        return null;
    }

    private static void raise(ServerLevel level, GuildHallData data, Guild guild) {
        // The search is centred on a random online player.
        ServerPlayer anchor = SlrPlayers.in(level).get(level.random.nextInt(SlrPlayers.in(level).size()));
        RandomSource random = level.random;
        List<BlockPos> candidates = new ArrayList<>();
        // Up to 60 tries, ending early once 12 spots pass the filters.
        for (int attempt = 0; attempt < 60 && candidates.size() < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Later attempts reach farther out.
            int distance = Mth.nextInt(random, NEAR, FAR + attempt * 75);
            int x = (int) Math.round(anchor.getX() + Math.cos(angle) * distance);
            int z = (int) Math.round(anchor.getZ() + Math.sin(angle) * distance);
            int height = groundAt(level, x, z);
            BlockPos ground = new BlockPos(x, height, z);
            // Rejects fluid at ground or one below, ground over y 170, ground within FOUNDATION of
            // the world bottom, and spots within APART of another hall.
            if (underWater(level, x, z, height) || height > 170
                    || height < level.getMinBuildHeight() + FOUNDATION
                    || tooCloseToAnother(data, ground)) {
                continue;
            }
            candidates.add(ground);
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Extents of the area handed to SiteClaims.pick: 19 blocks out from the base, covering the
        // 16-block yard, and 25 blocks tall.
        int reach = GuildHallBuilder.HALF + 8;
        int tall = GuildHallBuilder.GROUND_HEIGHT + GuildHallBuilder.UPPER_HEIGHT + 14;
        BlockPos base = SiteClaims.pick(level, candidates, reach, tall, reach);
        // With no accepted site, nothing is built or recorded this poll.
        if (base == null) {
            return;
        }
        GuildHallBuilder.build(level, base, GuildPalette.of(guild.colour()));
        // Recorded only after building, so buildNow reports a guild only when this point is
        // reached.
        data.record(guild.name(), base);
        staff(level, base, guild);
        SlrLog.debug("{} built its hall at {}", guild.name(), base.toShortString());
    }

    private static boolean tooCloseToAnother(GuildHallData data, BlockPos ground) {
        for (BlockPos other : data.all().values()) {
            double dx = other.getX() - ground.getX();
            double dz = other.getZ() - ground.getZ();
            // Horizontal distance only, compared squared: a hall 600 blocks off on both axes gives
            // 720000, under 810000, so it is too close.
            if (dx * dx + dz * dz < (double) APART * APART) {
                return true;
            }
        }
        return false;
    }

    private static void staff(ServerLevel level, BlockPos base, Guild guild) {
        RandomSource random = level.random;
        List<DungeonRank> span = guild.ranks();
        // A guild without ranks is staffed at rank E.
        if (span.isEmpty()) {
            span = List.of(DungeonRank.E);
        }
        List<String> roster = guild.roster();
        // Without a roster no one is placed, not even the director or quartermaster.
        if (roster.isEmpty()) {
            return;
        }
        for (int made = 0; made < STAFF; made++) {
            // Ranks are dealt in turn: with span E, D, C the six members get E, D, C, E, D, C.
            DungeonRank rank = span.get(made % span.size());
            String creature = roster.get(random.nextInt(roster.size()));
            place(level, GuildHallBuilder.floor(base, random), creature, rank, guild, false);
        }
        // The director takes the office upstairs at the guild's top rank.
        DungeonRank top = span.get(span.size() - 1);
        place(level, GuildHallBuilder.office(base), roster.get(0), top, guild, true);
        quartermaster(level, base, guild);
    }

    /** The spot behind the counter. */
    private static BlockPos behindTheCounter(BlockPos base) {
        // x -9, z 1: between the counter at x -8 and the -x wall, midway along the counter.
        return base.offset(-GuildHallBuilder.HALF + 2, 1, 1);
    }

    /**
     * Places a quartermaster behind the counter when traders are enabled and none is near the hall.
     */
    private static void quartermaster(ServerLevel level, BlockPos base, Guild guild) {
        if (!SlrGameRules.enabled(level, SlrGameRules.TRADERS, true)) {
            return;
        }
        // Any trader in range, from this guild or not, counts as present.
        if (!level.getEntitiesOfClass(Mob.class, new AABB(base).inflate(GuildHallBuilder.HALF + 6.0),
                TraderHandler::isTrader).isEmpty()) {
            return;
        }
        List<DungeonRank> span = guild.ranks();
        DungeonRank rank = span.isEmpty() ? DungeonRank.E : span.get(0);
        // The quartermaster takes the guild's first rank, or E.
        place(level, behindTheCounter(base), "guild_quartermaster", rank, guild, false);
    }

    private static void place(ServerLevel level, BlockPos where, String creature, DungeonRank rank,
                              Guild guild, boolean director) {
        EntityType<?> type = CreatureRegistry.type(creature);
        // An unknown id, or a type that is not a Mob, places nothing.
        if (type == null || !(type.create(level) instanceof Mob hunter)) {
            return;
        }
        boolean trader = TraderHandler.isTraderId(creature);
        // Traders face out across the counter.
        float facing = trader ? -90.0F : level.random.nextFloat() * 360.0F;
        hunter.moveTo(where.getX() + 0.5, where.getY(), where.getZ() + 0.5, facing, 0.0F);
        // If the mob would overlap blocks or entities, the unspawned entity is discarded and
        // nothing is placed; callers do not retry.
        if (!level.noCollision(hunter, hunter.getBoundingBox())) {
            hunter.discard();
            return;
        }
        hunter.finalizeSpawn(level, level.getCurrentDifficultyAt(where), MobSpawnType.EVENT, null);
        // Kept from despawning; the guild name under TAG_HALL is what isStaff checks.
        hunter.setPersistenceRequired();
        hunter.getPersistentData().putString(TAG_HALL, guild.name());
        hunter.getPersistentData().putString("slrdungeons_guild", guild.name());
        if (director) {
            hunter.getPersistentData().putBoolean(TAG_DIRECTOR, true);
        }
        // Traders are chosen by creature id, so a roster creature with a trader id is also
        // anchored and, unless it is the director, named quartermaster.
        if (trader) {
            anchor(hunter, facing);
        }
        Component role = director ? Component.translatable("message.slrdungeons.guild.director")
                : trader ? Component.translatableWithFallback("message.slrdungeons.guild.quartermaster", "Quartermaster")
                : Component.translatable("message.slrdungeons.guild.member");
        hunter.setCustomName(Component.literal(guild.name() + " ").withStyle(guild.colour()).append(role));
        // The director gets the rank's maximum level and others the midpoint rounded down: a 10 to
        // 25 rank gives 17.
        int at = director ? rank.maxLevel() : (rank.minLevel() + rank.maxLevel()) / 2;
        SoloCraftCompat.setEntityLevel(hunter, at);
        DungeonMobLevelAdapter.applyGenericScaling(hunter, at,
                director ? DungeonMobLevelAdapter.MobRole.BOSS : DungeonMobLevelAdapter.MobRole.ELITE);
        // Added last, once position, tags, name and level are set.
        level.addFreshEntity(hunter);
    }

    /**
     * Fixes the trader's facing and keeps it standing in place.
     */
    private static void anchor(Mob trader, float facing) {
        trader.setYHeadRot(facing);
        trader.setYBodyRot(facing);
        TraderHandler.stand(trader);
    }

    public static boolean isStaff(Entity entity) {
        // getString yields an empty string when the tag is absent, so untagged mobs are not staff.
        return !entity.getPersistentData().getString(TAG_HALL).isEmpty();
    }

    public static boolean isDirector(Entity entity) {
        return entity.getPersistentData().getBoolean(TAG_DIRECTOR);
    }

    public static List<String> describe(ServerLevel level) {
        GuildHallData data = GuildHallData.get(level);
        List<String> lines = new ArrayList<>();
        if (data.built() == 0) {
            lines.add("No guild has built yet.");
            return lines;
        }
        data.all().forEach((guild, where) -> {
            // Only entities in loaded chunks are found, so a hall far from players can show none
            // on duty.
            List<Mob> onDuty = level.getEntitiesOfClass(Mob.class, new AABB(where).inflate(GuildHallBuilder.HALF + 6.0),
                    GuildHallHandler::isStaff);
            boolean directorUp = onDuty.stream().anyMatch(GuildHallHandler::isDirector);
            lines.add(String.format("%s - %s (%d on duty)%s", guild, where.toShortString(), onDuty.size(),
                    directorUp ? ", director present" : ", director missing"));
        });
        return lines;
    }

    public static String buildNow(ServerLevel level) {
        GuildHallData data = GuildHallData.get(level);
        Guild guild = nextUnbuilt(data);
        if (guild == null || SlrPlayers.none(level)) {
            return null;
        }
        raise(level, data, guild);
        // Null when no guild lacks a hall, nobody is online, or the search found no site.
        return data.has(guild.name()) ? guild.name() : null;
    }

    /** Samples 60 spots around the first online player and reports what would rule them out. */
    public static String whyNot(ServerLevel level) {
        if (SlrPlayers.none(level)) {
            return "nobody online to anchor the search";
        }
        GuildHallData data = GuildHallData.get(level);
        Guild guild = nextUnbuilt(data);
        if (guild == null) {
            return "every guild already has an address (" + data.built() + " built)";
        }
        // Unlike raise, the anchor is the first player and no candidate cap or SiteClaims check
        // applies, so a clear spot may still be refused in a real build.
        ServerPlayer anchor = SlrPlayers.in(level).get(0);
        int wet = 0, high = 0, crowded = 0, clear = 0;
        RandomSource random = level.random;
        for (int attempt = 0; attempt < 60; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = Mth.nextInt(random, NEAR, FAR + attempt * 75);
            int px = (int) Math.round(anchor.getX() + Math.cos(angle) * distance);
            int pz = (int) Math.round(anchor.getZ() + Math.sin(angle) * distance);
            int height = groundAt(level, px, pz);
            BlockPos ground = new BlockPos(px, height, pz);
            // Too-low ground is counted with fluid as wet; the checks run in order, so each spot
            // lands in exactly one count.
            if (underWater(level, px, pz, height) || height < level.getMinBuildHeight() + FOUNDATION) {
                wet++;
            } else if (height > 170) {
                high++;
            } else if (tooCloseToAnother(data, ground)) {
                crowded++;
            } else {
                clear++;
            }
        }
        return String.format("next=%s anchor=%s sea=%d | of 60 spots: %d wet, %d too high, %d too near another, %d clear",
                guild.name(), anchor.blockPosition().toShortString(), level.getSeaLevel(), wet, high, crowded, clear);
    }

    /** Forgets every recorded hall. */
    public static void reset(ServerLevel level) {
        GuildHallData data = GuildHallData.get(level);
        // Keys are copied first because forget removes entries from the map the all() view
        // iterates. Only the records go; built halls and their staff stay in the world.
        for (String guild : List.copyOf(data.all().keySet())) {
            data.forget(guild);
        }
    }
}
