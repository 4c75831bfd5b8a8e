/*
 * Drives the guild systems on the live test server: halls raised on a timed poll, gate claims,
 * peace or hostility set by the player's standing, directives that count boss kills or closed
 * gates, flare-called guild hunters, and the double-dungeon sigil drop. Small helpers do the
 * shared work. One picks the first registered creature matching a predicate and another places it
 * centred on a block. A third makes the test player the killer, and the last gathers entities in a
 * box around a block. Tests adjust game rules, persistent-data tags or game time, then put rules
 * back and discard what they spawned.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.guild.GuildDirective;
import fr.jallanor.slrdungeons.guild.GuildDirectiveHandler;
import fr.jallanor.slrdungeons.guild.GuildHallData;
import fr.jallanor.slrdungeons.guild.GuildStanding;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.DatapackGateEntity;

/** Guild halls, gate claims, peace, directives, NPC guild hunters, double-dungeon sigil. */
class GuildJobsTest {

    /**
     * orElseThrow makes the calling test fail here when no registered creature matches.
     */
    private static CreatureDefinition creature(Predicate<CreatureDefinition> which) {
        return CreatureRegistry.all().stream().filter(which).findFirst().orElseThrow();
    }

    private static DungeonMobEntity spawn(ServerLevel level, CreatureDefinition def, BlockPos at) {
        // Creates the entity unplaced, centres it on the block with the 0.5 offsets, and only then
        // adds it to the level. The cast below assumes the registered type produces a
        // DungeonMobEntity.
        Entity made = CreatureRegistry.type(def.id()).create(level);
        made.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        level.addFreshEntity(made);
        return (DungeonMobEntity) made;
    }

    private static void killByPlayer(DungeonMobEntity mob) {
        ServerPlayer player = TestHost.player();
        // Recording the player as last attacker makes the death count as a player kill, which
        // drops and directive progress depend on.
        mob.setLastHurtByPlayer(player);
        // A Float.MAX_VALUE blow kills in the normal case. If the mob is still alive, die is
        // called directly so the death handling runs anyway.
        mob.hurt(player.damageSources().playerAttack(player), Float.MAX_VALUE);
        if (mob.isAlive()) {
            mob.die(player.damageSources().playerAttack(player));
        }
        // Only the body is removed. Items dropped on death are separate entities and stay in the
        // level for the tests to find.
        mob.discard();
    }

    private static List<Entity> near(ServerLevel level, BlockPos at, double reach, Predicate<Entity> which) {
        // Passing null as the excluded entity excludes none. The box is the block's own box grown
        // by reach in every direction.
        return level.getEntities((Entity) null, new AABB(at).inflate(reach), which);
    }

    /** While a hunter is about, a guild without a hall gets one raised at the next poll. */
    @Test
    void guildHalls() {
        ServerLevel level = TestHost.level();
        // Counts the halls already built, so the test works on a world that has some.
        int before = GuildHallData.get(level).built();
        TestHost.type("gamerule slrGuildHalls true");
        // Allowing exactly one more hall than exist now means a single poll may raise one and no
        // more.
        TestHost.type("gamerule slrGuildHallCount " + (before + 1));
        try {
            TestHost.ticks(1201);
            assertEquals(before + 1, GuildHallData.get(level).built(), "no hall rose");
            // Waits through another 1200 ticks to check that later polls raise nothing beyond the
            // count rule.
            TestHost.ticks(1200);
            assertEquals(before + 1, GuildHallData.get(level).built(), "the count rule was not kept");
        } finally {
            // Puts the count rule back to 5.
            TestHost.type("gamerule slrGuildHallCount 5");
        }
    }

    /** A gate old enough is claimed by a guild that answers its rank, and hunters near it are told. */
    @Test
    void guildGateClaims() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player();
        // Six blocks east of the player, close enough for the player to be among the hunters told
        // of the claim.
        BlockPos at = player.blockPosition().offset(6, 0, 0);
        // An age limit of 0 minutes and a chance of 100 percent make the gate claimable at the
        // first check after it appears.
        TestHost.type("gamerule slrGuildClaimMinutes 0");
        TestHost.type("gamerule slrGuildClaimPercent 100");
        // Clears earlier messages so the claim message checked below must come from this claim.
        player.clearReceivedMessages();
        TestHost.type("summon sololeveling:datapack_gate " + at.getX() + " " + at.getY() + " " + at.getZ());
        try {
            TestHost.ticks(45);
            List<Entity> gates = near(level, at, 3, entity -> entity instanceof DatapackGateEntity);
            assertFalse(gates.isEmpty(), "the gate is gone");
            // getString returns an empty string when the tag is absent, so empty means no guild
            // claimed the gate.
            String guild = gates.get(0).getPersistentData().getString("slrdungeons_claimed_by");
            assertFalse(guild.isEmpty(), "no guild claimed the gate");
            assertTrue(TestHost.receivedKeys().contains("message.slrdungeons.guild.claim_new"));
        } finally {
            // Removes the gate and puts both claim rules back to 5 minutes and 35 percent.
            near(level, at, 3, entity -> entity instanceof DatapackGateEntity).forEach(Entity::discard);
            TestHost.type("gamerule slrGuildClaimMinutes 5");
            TestHost.type("gamerule slrGuildClaimPercent 35");
        }
    }

    /** A guild hunter does not turn on a hunter its guild is at peace with, but does on one it is hostile to. */
    @Test
    void guildPeace() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player();
        String guild = "Hunters Guild";
        // Spawns any NORMAL-tier creature three blocks off. Tagging it with the guild name makes
        // it that guild's hunter.
        DungeonMobEntity hunter = spawn(level, creature(d -> d.tier() == MobTier.NORMAL), player.blockPosition().offset(3, 0, 3));
        hunter.getPersistentData().putString("slrdungeons_guild", guild);
        // Saves the player's standing with the guild so it can be put back afterwards.
        int score = GuildStanding.scoreOf(player, guild);
        try {
            hunter.setTarget(player);
            // At the player's starting standing the guild is at peace, so setTarget must be
            // refused and leave no target.
            assertNull(hunter.getTarget(), "a guild at peace took the hunter as target");
            // Dropping the standing by 200 turns the guild hostile, after which the same setTarget
            // call sticks.
            GuildStanding.adjust(player, guild, -200);
            hunter.setTarget(player);
            assertSame(player, hunter.getTarget());
        } finally {
            GuildStanding.adjust(player, guild, 200);
            // Adding 200 undoes the drop. This call then adds whatever difference remains to the
            // saved score, so the standing ends at its saved value even if the first two
            // adjustments did not cancel out exactly.
            GuildStanding.adjust(player, guild, score - GuildStanding.scoreOf(player, guild));
            hunter.discard();
        }
    }

    /** Killing the bosses the directive in force asks for files it and pays reputation with the guilds. */
    @Test
    void guildDirectives() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player();
        PrimaryLevelData data = (PrimaryLevelData) level.getLevelData();
        long now = data.getGameTime();
        // Integer division gives the index of the current term. For example, with a term of 1000
        // ticks, game time 2500 lies in term 2, which starts at 2000.
        long term = now / GuildDirective.TERM;
        // Walks forward one term at a time until it reaches a term whose directive asks for boss
        // kills.
        while (GuildDirective.inForce(term * GuildDirective.TERM).kind() != GuildDirective.StoryKind.DECAPITATE) {
            term++;
        }
        // Moves the clock only when that term lies ahead. The extra 20 ticks put the time just
        // inside the term rather than on its boundary. If the current term already qualifies, time
        // is left alone.
        if (term * GuildDirective.TERM > now) {
            data.setGameTime(term * GuildDirective.TERM + 20);
        }
        GuildDirective directive = GuildDirective.inForce(data.getGameTime());
        // The boss must be at least the directive's rank and no higher than S.
        CreatureDefinition boss = creature(d -> d.tier() == MobTier.BOSS && d.rank().numeric() >= directive.rank().numeric()
                && d.rank().numeric() <= DungeonRank.S.numeric());
        int score = GuildStanding.scoreOf(player, "Hunters Guild");
        player.clearReceivedMessages();
        // Progress already made this term. The loop kills only enough bosses to reach the required
        // count.
        int done = GuildDirectiveHandler.progress(player);
        for (int i = done; i < directive.required(); i++) {
            killByPlayer(spawn(level, boss, player.blockPosition().offset(5, 0, -5)));
        }
        // Passes either because this test completed the directive or because it was already
        // complete before the kills.
        assertTrue(GuildDirectiveHandler.progress(player) >= directive.required() || done >= directive.required());
        if (done < directive.required()) {
            // Reputation is checked only when this test did the completing, since a directive
            // finished earlier pays nothing now.
            assertEquals(score + directive.reputation(), GuildStanding.scoreOf(player, "Hunters Guild"));
        }
    }

    /** A boss cleared in its dungeon closes a gate for the directive in force that asks for closed gates. */
    @Test
    void guildDirectivesCountClosedGates() {
        ServerPlayer player = TestHost.player();
        PrimaryLevelData data = (PrimaryLevelData) TestHost.level().getLevelData();
        // The next term asking for closed gates of rank E starts from nothing.
        long term = data.getGameTime() / GuildDirective.TERM + 1;
        while (GuildDirective.inForce(term * GuildDirective.TERM).kind() != GuildDirective.StoryKind.CLOSE
                || GuildDirective.inForce(term * GuildDirective.TERM).rank() != DungeonRank.E) {
            term++;
        }
        // Jumps 20 ticks into the chosen term so that directive is in force.
        data.setGameTime(term * GuildDirective.TERM + 20);
        CreatureDefinition boss = creature(d -> d.tier() == MobTier.BOSS && d.rank() == DungeonRank.E);
        // Killing an E-rank boss inside the dungeon level counts as one closed gate.
        killByPlayer(spawn(TestHost.dungeonLevel(), boss, new BlockPos(20, 64, -20)));
        assertEquals(1, GuildDirectiveHandler.progress(player));
    }

    /** A guild flare fired near a dungeon creature brings a guild's hunters, and is used up. */
    @Test
    void npcGuildHunters() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player();
        TestHost.type("gamerule slrNpcHunters true");
        // A C-rank creature four blocks off gives the flare a dungeon creature nearby to answer.
        DungeonMobEntity foe = spawn(level, creature(d -> d.tier() == MobTier.NORMAL && d.rank() == DungeonRank.C),
                player.blockPosition().offset(-4, 0, 4));
        // Copies the held stack so the finally block can give it back.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND).copy();
        // Two flares, so a count of one afterwards shows exactly one was used.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GUILD_FLARE.get(), 2));
        // Any entity carrying a non-empty guild tag counts as a guild hunter.
        Predicate<Entity> guildHunter = entity -> !entity.getPersistentData().getString("slrdungeons_guild").isEmpty();
        try {
            int before = near(level, player.blockPosition(), 40, guildHunter).size();
            TestHost.type("use");
            assertTrue(near(level, player.blockPosition(), 40, guildHunter).size() > before, "no guild hunter came");
            assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount(), "the flare was not used up");
        } finally {
            // Removes the guild hunters near the player, then the foe, and restores the held item.
            near(level, player.blockPosition(), 40, guildHunter).forEach(Entity::discard);
            foe.discard();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    /** A dungeon boss killed by a hunter drops a sigil bound to a dungeon two ranks up; outside a dungeon it does not. */
    @Test
    void doubleDungeonSigilDrop() {
        // Gets the server level for the dungeon dimension key so the boss can die inside a
        // dungeon.
        ServerLevel dungeon = TestHost.server().addLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("sololeveling", "dungeon_dimension_t4")));
        TestHost.type("gamerule slrDoubleDungeons true");
        TestHost.type("gamerule slrDoubleDungeonChance 100");
        // An E-rank boss is used, so two ranks up is C (E to D to C), hence the C sigil in the
        // predicate below.
        CreatureDefinition boss = creature(d -> d.tier() == MobTier.BOSS && d.rank() == DungeonRank.E);
        Predicate<Entity> sigil = entity -> entity instanceof ItemEntity item
                && ModItems.RANK_SIGILS.get(DungeonRank.C).get() == item.getItem().getItem();
        try {
            BlockPos outside = TestHost.player().blockPosition().offset(-7, 0, -7);
            killByPlayer(spawn(TestHost.level(), boss, outside));
            // The same boss killed in the overworld must leave no C sigil within 4 blocks.
            assertTrue(near(TestHost.level(), outside, 4, sigil).isEmpty(), "a sigil dropped outside a dungeon");

            // The height is measured from the level's minimum build height, so it works whatever
            // that minimum is.
            BlockPos at = new BlockPos(0, dungeon.getMinBuildHeight() + 70, 0);
            killByPlayer(spawn(dungeon, boss, at));
            List<Entity> drops = near(dungeon, at, 4, sigil);
            // At a chance of 100 exactly one sigil drops. The found sigil is discarded afterwards.
            assertEquals(1, drops.size(), "no double-dungeon sigil");
            drops.forEach(Entity::discard);
        } finally {
            // Puts the chance rule back to 10.
            TestHost.type("gamerule slrDoubleDungeonChance 10");
        }
    }
}
