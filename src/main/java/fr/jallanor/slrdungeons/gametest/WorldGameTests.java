package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.content.Landmarks;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.guild.GuildHallBuilder;
import fr.jallanor.slrdungeons.guild.GuildPalette;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.trade.TraderHandler;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Placed-world GameTests for the Proving Yard, the Jeju Island event and the news feed.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class WorldGameTests {
    /**
     * Holds static tests only and is never instantiated.
     */
    private WorldGameTests() {
    }

    // ───────────── The Proving Yard ─────────────

    /** Persistent-data mark of the yard's instructors. */
    private static final String TAG_INSTRUCTOR = "slrdungeons_landmark_instructor";
    /** Persistent-data mark of the yard's quartermaster. */
    private static final String TAG_QUARTERMASTER = "slrdungeons_landmark_quartermaster";

    /**
     * Two staffing calls at the yard must leave exactly one quartermaster, persistent and marked
     * as the yard's own.
     */
    @GameTest(template = "gametest/platform")
    public static void provingYardKeepsExactlyOneQuartermaster(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = helper.absolutePos(new BlockPos(3, 1, 2));
        BlockPos spot = Landmarks.provingYardQuartermasterSpot(base);
        // areEntitiesLoaded takes the packed chunk key, not a block position.
        long chunk = net.minecraft.world.level.ChunkPos.asLong(spot);
        // Results of the first and the second staffing call.
        boolean[] placed = new boolean[2];
        // Whether the staffing calls have already run.
        boolean[] staffed = {false};
        // One-element arrays let the lambda keep state across retries, since captured locals must
        // be effectively final.
        String[] why = {""};
        helper.succeedWhen(() -> {
            // succeedWhen runs this lambda again on every tick until it passes, so the two
            // staffing calls are guarded to happen only on the first tick that gets past the load
            // check.
            if (!staffed[0]) {
                // Place only once the chunk is entity-ticking and its entities are loaded.
                helper.assertTrue(level.isPositionEntityTicking(spot) && level.areEntitiesLoaded(chunk),
                        "Waiting for the yard's chunk to load its entities");
                placed[0] = LandmarkHandler.staffQuartermaster(level, base);
                if (!placed[0]) {
                    why[0] = diagnosePlacement(level, spot);
                }
                // Called again at once: a second call must place nothing while the first
                // quartermaster stands.
                placed[1] = LandmarkHandler.staffQuartermaster(level, base);
                staffed[0] = true;
            }
            // The bounds are widened by 2 blocks so a trader standing at the edge of the test area
            // is still counted.
            List<Mob> traders = level.getEntitiesOfClass(Mob.class,
                    helper.getBounds().inflate(2.0), TraderHandler::isTrader);
            // Checked again each tick until all of the assertions below hold.
            helper.assertTrue(placed[0], "The first staffing call placed no quartermaster (slrTraders "
                    + level.getGameRules().getBoolean(fr.jallanor.slrdungeons.config.SlrGameRules.TRADERS)
                    + ", entity ticking " + level.isPositionEntityTicking(spot) + ", entities loaded "
                    + level.areEntitiesLoaded(chunk) + ", traders already near " + traders.size()
                    + ", spot " + spot.toShortString() + "; " + why[0] + ")");
            helper.assertFalse(placed[1], "The second staffing call placed another quartermaster");
            helper.assertValueEqual(traders.size(), 1, "quartermasters standing at the yard");
            // Only reached once the size assertion above holds, so index 0 exists.
            Mob quartermaster = traders.get(0);
            helper.assertTrue(quartermaster.isPersistenceRequired(),
                    "The yard's quartermaster can despawn");
            helper.assertTrue(LandmarkHandler.isQuartermaster(quartermaster),
                    "The quartermaster is not marked as the yard's own");
            // Reached only on the tick when every assertion passes, so the traders are removed
            // only after a passing run.
            traders.forEach(Entity::discard);
        });
    }

    /**
     * Tries to spawn a quartermaster at the spot, once after finalizeSpawn and once without it, and
     * reports what happened, so a failed placement names its cause.
     *
     * @param level the level to spawn in.
     * @param spot  where the quartermaster stands.
     * @return why the entity could not be made, or what each attempt did.
     */
    private static String diagnosePlacement(ServerLevel level, BlockPos spot) {
        // The lookup may give null, which is reported instead of failing with an exception.
        var type = fr.jallanor.slrdungeons.registry.CreatureRegistry.type("guild_quartermaster");
        if (type == null) {
            return "no entity type is registered for guild_quartermaster";
        }
        StringBuilder said = new StringBuilder("type ok");
        // The first pass calls finalizeSpawn before joining and the second skips it, so the report
        // shows whether finalizeSpawn changes the outcome.
        for (boolean finalize : new boolean[] {true, false}) {
            Entity made = type.create(level);
            if (!(made instanceof Mob mob)) {
                // Covers a null result as well, which prints as "null".
                return "type.create gave " + made;
            }
            // The 0.5 offsets put the mob in the middle of the block.
            mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 90.0F, 0.0F);
            // Collision is measured before finalizeSpawn runs, and it is only reported on the
            // first pass.
            boolean clear = level.noCollision(mob, mob.getBoundingBox());
            if (finalize) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot),
                        net.minecraft.world.entity.MobSpawnType.EVENT, null);
                said.append(", blocks ").append(level.getBlockState(spot)).append(" / ")
                        .append(level.getBlockState(spot.above()))
                        .append(", noCollision ").append(clear);
            }
            boolean joined = level.addFreshEntity(mob);
            said.append(finalize ? ", joins after finalizeSpawn " : ", joins without it ").append(joined);
            // Each probe is discarded right after, so the diagnosis adds no trader to the count of
            // exactly one checked in the test.
            mob.discard();
        }
        return said.toString();
    }

    /**
     * Staff of the yard, and any creature bearing a staff mark, must pay no drops and give no kill
     * experience.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void provingYardStaffPayNoCrystalsOrMaterials(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            DamageSource blow = helper.getLevel().damageSources().playerAttack(hunter);
            // An unmarked creature must drop something, or the checks below would prove nothing.
            DungeonMobEntity probe = yardCreature(helper, "national_hunter", null);
            // Without any drop from an unmarked creature, the empty-drop checks below would pass
            // for any reason, so this test fails first and shows both drop game rules.
            helper.assertTrue(!starDrops(probe, blow).isEmpty(), "An unmarked national hunter killed by a hunter paid nothing, so this test cannot see a drop at all (slrRankStars "
                    + helper.getLevel().getGameRules().getBoolean(fr.jallanor.slrdungeons.config.SlrGameRules.RANK_STARS)
                    + ", slrMaterialDrops "
                    + helper.getLevel().getGameRules().getBoolean(fr.jallanor.slrdungeons.config.SlrGameRules.MATERIAL_DROPS) + ")");
            // A plain national hunter carrying each mark must pay nothing, so the mark alone stops
            // drops and kill experience, whatever the creature is.
            for (String mark : new String[] {TAG_INSTRUCTOR, TAG_QUARTERMASTER}) {
                DungeonMobEntity marked = yardCreature(helper, "national_hunter", mark);
                List<ItemEntity> paid = starDrops(marked, blow);
                helper.assertTrue(paid.isEmpty(),
                        "A mini-boss marked " + mark + " still paid " + paid.stream().map(drop -> drop.getItem().toString()).toList());
                helper.assertTrue(HunterKillXp.worthless(marked),
                        "A creature marked " + mark + " is still worth kill experience");
            }
            String[][] staff = {{"guild_vanguard", TAG_INSTRUCTOR}, {"guild_marksman", TAG_INSTRUCTOR},
                    {"guild_mage", TAG_INSTRUCTOR}, {"guild_quartermaster", TAG_QUARTERMASTER}};
            for (String[] post : staff) {
                DungeonMobEntity member = yardCreature(helper, post[0], post[1]);
                // Enough kills to catch a rare drop.
                for (int kill = 0; kill < 100; kill++) {
                    List<ItemEntity> paid = starDrops(member, blow);
                    helper.assertTrue(paid.isEmpty(),
                            "The yard's " + post[0] + " paid " + paid.stream()
                                    .map(drop -> drop.getItem().toString()).toList() + " on kill " + (kill + 1));
                }
            }
        }, hunter);
    }

    /**
     * Whether the Champion marks on one of the yard's staff are taken back when it joins the level.
     *
     * @param helper the helper for the test.
     */
    @GameTest(template = "gametest/platform")
    public static void aChampionAmongTheYardStaffIsTakenBack(GameTestHelper helper) {
        // Ids of the modifiers a Champion carries.
        net.minecraft.resources.ResourceLocation frenzy = net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath("slrdungeons", "red_gate_frenzy");
        net.minecraft.resources.ResourceLocation health = net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath("slrdungeons", "champion_health");
        String[][] staff = {{"guild_vanguard", TAG_INSTRUCTOR}, {"guild_quartermaster", TAG_QUARTERMASTER}};
        for (String[] post : staff) {
            DungeonMobEntity member = yardCreature(helper, post[0], post[1]);
            // Give the creature every mark of a Champion: data, traits, health, glow and name.
            member.getPersistentData().putBoolean("slrdungeons_champion", true);
            // The trait list must match the two modifiers applied below.
            member.getPersistentData().putString("slrdungeons_champion_traits", "FRENZY,UNDYING");
            fr.jallanor.slrdungeons.dungeon.redgate.RedGateModifier.FRENZY.apply(member);
            fr.jallanor.slrdungeons.dungeon.redgate.RedGateModifier.UNDYING.apply(member);
            net.minecraft.world.entity.ai.attributes.AttributeInstance maxHealth =
                    member.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                // ADD_MULTIPLIED_BASE with 0.5 raises maximum health by half the base: a base of
                // 20 becomes 30.
                maxHealth.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(health,
                        0.5, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            member.setGlowingTag(true);
            member.setCustomName(net.minecraft.network.chat.Component.literal("Champion " + post[0]));
            member.setCustomNameVisible(true);
            // The set-up must have taken, or the assertions below prove nothing.
            net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                    member.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            // This also proves speed is non-null, which the frenzy check after the join handler
            // relies on.
            helper.assertTrue(speed != null && speed.getModifier(frenzy) != null
                            && member.hasEffect(net.minecraft.world.effect.MobEffects.REGENERATION),
                    "The set-up did not make the " + post[0] + " a Champion, so this test cannot see one taken back");
            // Run the join handler, which should strip the marks from the yard's staff.
            fr.jallanor.slrdungeons.dungeon.ChampionHandler.onEntityJoin(
                    new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(member, helper.getLevel()));
            helper.assertTrue(!fr.jallanor.slrdungeons.dungeon.ChampionHandler.isChampion(member),
                    "The yard's " + post[0] + " is still a Champion");
            helper.assertTrue(!member.hasGlowingTag(), "The yard's " + post[0] + " still glows");
            helper.assertTrue(!member.hasEffect(net.minecraft.world.effect.MobEffects.REGENERATION),
                    "The yard's " + post[0] + " still regenerates");
            helper.assertTrue(speed.getModifier(frenzy) == null, "The yard's " + post[0] + " is still in a frenzy");
            // A creature with no max-health attribute got no health modifier, so it passes.
            helper.assertTrue(maxHealth == null || maxHealth.getModifier(health) == null,
                    "The yard's " + post[0] + " kept a Champion's health");
            String name = member.getCustomName() == null ? null : member.getCustomName().getString();
            // Instructors must be left with the instructor name. The quartermaster must be left
            // with no custom name at all.
            String wanted = TAG_INSTRUCTOR.equals(post[1]) ? LandmarkHandler.instructorName().getString() : null;
            helper.assertTrue(java.util.Objects.equals(name, wanted),
                    "The yard's " + post[0] + " is called " + name + ", not " + wanted);
            helper.assertTrue(!member.isCustomNameVisible(), "The yard's " + post[0] + " still shows its name");
            member.discard();
        }
        helper.succeed();
    }

    /** A guild hall's stepped roof is closed at its peak by a cap block over the centre. */
    @GameTest(template = "gametest/platform")
    public static void aGuildHallRoofIsClosedAtItsPeak(GameTestHelper helper) {
        BlockPos base = helper.absolutePos(new BlockPos(18, 1, 18));
        GuildPalette palette = GuildPalette.of(ChatFormatting.GOLD);
        GuildHallBuilder.build(helper.getLevel(), base, palette);
        int peak = 1 + GuildHallBuilder.GROUND_HEIGHT + GuildHallBuilder.UPPER_HEIGHT + GuildHallBuilder.HALF;
        helper.assertTrue(helper.getLevel().getBlockState(base.above(peak)) == palette.roof(),
                "the hall's roof is open to the sky at its peak");
        helper.succeed();
    }

    // ───────────── Jeju Island event ─────────────

    /**
     * Whether each Jeju countdown warning goes out exactly once, whatever tick the countdown started on.
     *
     * @param helper the helper for the test.
     */
    @GameTest(template = "gametest/platform")
    public static void jejuWarningsGoOutOnceEach(GameTestHelper helper) {
        for (int offset = 0; offset < 20; offset++) {
            // Countdowns in steps of 20 ticks, started at every offset within a second.
            for (long threshold : new long[] {6000L, 1200L, 200L}) {
                int heard = 0;
                // Counts down in 20-tick steps from 7000 plus the offset, so each threshold is
                // passed between two checks without landing on a fixed tick. With offset 0 the
                // checks see 7000, 6980 … 20; with offset 7 they see 7007, 6987 … 7. Each
                // threshold must be reported on exactly one of those steps.
                for (long remaining = 7000L + offset; remaining > 0L; remaining -= 20L) {
                    if (fr.jallanor.slrdungeons.jeju.JejuHandler.crossed(remaining, threshold)) {
                        heard++;
                    }
                }
                // A count of 0 means a warning was skipped, and more than 1 means it was repeated.
                helper.assertTrue(heard == 1, "The " + threshold + "-tick warning went out " + heard
                        + " times for an island that rose " + offset + " ticks into a second");
            }
        }
        helper.succeed();
    }

    /**
     * Whether a Jeju ant gets each of the colony's goals once and a long follow range.
     *
     * @param helper the helper for the test.
     */
    @GameTest(template = "gametest/platform")
    public static void aJejuAntJoinsWithTheColonysGoals(GameTestHelper helper) {
        DungeonMobEntity ant = yardCreature(helper, "white_ant", "slrdungeons_jeju_ant");
        // Run twice: the goals must not be added a second time.
        net.neoforged.neoforge.event.entity.EntityJoinLevelEvent join =
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(ant, helper.getLevel());
        // The same join event is delivered twice to prove the goals are not stacked.
        fr.jallanor.slrdungeons.jeju.ColonyAI.onJoin(join);
        fr.jallanor.slrdungeons.jeju.ColonyAI.onJoin(join);
        List<String> goals = new java.util.ArrayList<>();
        // Goals from both selectors are pooled by simple class name, so a goal added to either
        // selector twice shows as a count of 2.
        ant.goalSelector.getAvailableGoals().forEach(g -> goals.add(g.getGoal().getClass().getSimpleName()));
        ant.targetSelector.getAvailableGoals().forEach(g -> goals.add(g.getGoal().getClass().getSimpleName()));
        for (String wanted : new String[] {"GuardTheKing", "DefendTheKing", "TheKingsQuarry"}) {
            long count = goals.stream().filter(wanted::equals).count();
            helper.assertTrue(count == 1, "The ant has " + count + " " + wanted + " goals: " + goals);
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance follow =
                ant.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        // A missing attribute fails here rather than throwing.
        helper.assertTrue(follow != null && follow.getBaseValue() >= 48,
                "The ant's follow range is " + (follow == null ? "missing" : follow.getBaseValue()));
        ant.discard();
        helper.succeed();
    }

    // ───────────── Set-up and probes ─────────────

    /**
     * Builds a registered creature, failing the test if the registry does not know it, and optionally
     * sets a persistent-data mark on it.
     *
     * @param helper the helper for the test.
     * @param id     the creature's id.
     * @param mark   the persistent-data mark to set, or null for none.
     * @return the creature.
     */
    private static DungeonMobEntity yardCreature(GameTestHelper helper, String id, @Nullable String mark) {
        // Every creature is built at the same relative spot. An unknown id fails the test through
        // the exception thrown from orElseThrow.
        DungeonMobEntity creature = GameTestSupport.build(helper,
                fr.jallanor.slrdungeons.registry.CreatureRegistry.find(id)
                        .orElseThrow(() -> GameTestSupport.failure(id + " is not registered")),
                new BlockPos(3, 1, 3));
        if (mark != null) {
            creature.getPersistentData().putBoolean(mark, true);
        }
        return creature;
    }

    /**
     * The drops the star handler and the material handler add for one kill of the creature.
     *
     * @param creature the dying creature.
     * @param blow     the blow that killed it.
     * @return every ItemEntity that would be dropped.
     */
    private static List<ItemEntity> starDrops(DungeonMobEntity creature, DamageSource blow) {
        List<ItemEntity> drops = new java.util.ArrayList<>();
        net.neoforged.neoforge.event.entity.living.LivingDropsEvent death =
                new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(creature, blow, drops, true);
        // Both handlers receive the same event, so their drops collect in one list.
        fr.jallanor.slrdungeons.loot.star.StarDropHandler.onLivingDrops(death);
        fr.jallanor.slrdungeons.loot.star.StarDropHandler.onMaterialDrops(death);
        return drops;
    }

    // ───────────── News reaches its hunter, once, and nobody else's page ─────────────

    /**
     * Whether a dungeon clear is written once, to its own hunter's page only, and whether an entry
     * survives the stream codec.
     *
     * @param helper the helper for the test.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void personalNewsReachesOnlyItsOwnHunterOnce(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerPlayer stranger = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 3));
        // Named after the hunter, so each run uses a dungeon of its own.
        String dungeon = "gametest_personal_" + hunter.getUUID().toString().substring(0, 8);
        GameTestSupport.finish(helper, () -> {
            helper.assertTrue(NewsFeed.dungeonCleared(hunter, dungeon,
                            fr.jallanor.slrdungeons.api.DungeonRank.E, 95L),
                    "A first clear was not written to the hunter's page");
            // Writing the same clear again must be refused.
            helper.assertFalse(NewsFeed.dungeonCleared(hunter, dungeon,
                            fr.jallanor.slrdungeons.api.DungeonRank.E, 95L),
                    "The same clear, a moment later, was written twice");

            long mine = NewsFeed.pageFor(hunter).stream()
                    .filter(entry -> entry.category() == fr.jallanor.slrdungeons.news.NewsEntry.Category.CLEARED
                            && entry.subject().equals(dungeon))
                    .count();
            // The stranger's page must hold no entry about this dungeon, whatever its category.
            long theirs = NewsFeed.pageFor(stranger).stream()
                    .filter(entry -> entry.subject().equals(dungeon)).count();
            helper.assertValueEqual(mine, 1L, "clears on the hunter's own page");
            helper.assertValueEqual(theirs, 0L, "the hunter's clears on a stranger's page");

            // A National-rank entry must come back unchanged through the stream codec.
            fr.jallanor.slrdungeons.news.NewsEntry national = fr.jallanor.slrdungeons.news.NewsEntry.cleared(
                    1L, dungeon, fr.jallanor.slrdungeons.api.DungeonRank.NATIONAL.id(), 61);
            net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), helper.getLevel().registryAccess());
            try {
                fr.jallanor.slrdungeons.news.NewsEntry.STREAM_CODEC.encode(buffer, national);
                // Decodes from the same buffer it was just written to, since the read position is
                // still at the start.
                helper.assertValueEqual(fr.jallanor.slrdungeons.news.NewsEntry.STREAM_CODEC.decode(buffer), national,
                        "a National-rank entry after a trip through the wire");
            } finally {
                // Released in finally so the buffer is freed even when the assertion throws.
                buffer.release();
            }
        }, hunter, stranger);
    }
}
