/*
 * Covers how dungeon creatures and dungeon spaces behave in a running world: the health and
 * champion rules, the sweep of vanilla monsters, wounds from high-rank hits, gate breaks and Red
 * Gate marking. Creatures are picked by rank, tier and Red Gate status, then summoned at
 * spread-out coordinates so tests do not overlap. Each test restores the rules, saved data or
 * player level it touched, mostly in finally blocks.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.Attrition;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.network.SololevelingModVariables;

/** Scaling, purity, attrition, champions, dungeon breaks and Red Gates. */
class DungeonJobsTest {

    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /**
     * Returns the first creature whose rank and tier match and whose dungeon's redGate flag equals
     * the one asked for. A creature with no known dungeon counts as not Red Gate, and
     * NoSuchElementException is thrown if nothing matches.
     */
    private static CreatureDefinition creature(DungeonRank rank, MobTier tier, boolean redGate) {
        return CreatureRegistry.all().stream()
                .filter(d -> d.rank() == rank && d.tier() == tier
                        && ContentIndex.dungeon(d.dungeonId()).map(DungeonEntry::redGate).orElse(false) == redGate)
                .findFirst().orElseThrow();
    }

    /**
     * Summons at height 64 through the host and casts the result, so the id must name a
     * DungeonMobEntity.
     */
    private static DungeonMobEntity summon(CreatureDefinition definition, double x, double z) {
        return (DungeonMobEntity) TestHost.summon("slrdungeons:" + definition.id(), x, 64, z);
    }

    /** A creature joining the world takes the health percent its tier's rule sets. */
    @Test
    void creaturesTakeTheirTiersHealthRule() {
        // 250 percent is expected to appear as a global_health modifier of 1.5, the part above 100
        // percent (250 / 100 - 1).
        TestHost.type("gamerule slrMobHealthPercent 250");
        try {
            DungeonMobEntity mob = summon(creature(DungeonRank.E, MobTier.NORMAL, false), 500, 500);
            AttributeModifier global = mob.getAttribute(Attributes.MAX_HEALTH).getModifier(SlrDungeons.id("global_health"));
            assertNotNull(global, "mob health rule not applied");
            assertEquals(1.5, global.amount(), 1e-9);
            // Health is compared with the new maximum, so the creature must join at full health
            // rather than keep its value from before the modifier.
            assertEquals(mob.getMaxHealth(), mob.getHealth(), 1e-3, "current health not carried to the new maximum");
            // The mob rule must leave this boss, summoned five blocks away, with no global_health
            // modifier.
            DungeonMobEntity boss = summon(creature(DungeonRank.E, MobTier.BOSS, false), 505, 500);
            assertNull(boss.getAttribute(Attributes.MAX_HEALTH).getModifier(SlrDungeons.id("global_health")),
                    "a boss followed the mob rule");
            mob.discard();
            boss.discard();
        } finally {
            TestHost.type("gamerule slrMobHealthPercent 100");
        }
    }

    /** Vanilla monsters inside a dungeon's volume are swept out; one outside it is left alone. */
    @Test
    void vanillaMonstersAreSweptOutOfDungeons() {
        ServerLevel level = TestHost.level();
        DungeonInstanceSavedData data = DungeonInstanceSavedData.get(TestHost.server());
        // A dungeon instance is registered in SoloCraft's saved data with one occupied volume from
        // 20, 0, 20 to 40, 90, 40. It is removed in finally so the volume does not affect later
        // tests.
        var instance = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), level.getGameTime(), 5, false));
        instance.occupiedVolumes().add(new DungeonInstanceSavedData.Bounds(new BlockPos(20, 0, 20), new BlockPos(40, 90, 40)));
        try {
            // The first zombie at 30, 64, 30 is inside that volume; the second at 30, 64, -30 is
            // outside it along z.
            Zombie inside = (Zombie) TestHost.summon("minecraft:zombie", 30, 64, 30);
            Zombie outside = (Zombie) TestHost.summon("minecraft:zombie", 30, 64, -30);
            TestHost.ticks(261);
            assertTrue(inside.isRemoved(), "the zombie inside the dungeon stayed");
            assertFalse(outside.isRemoved(), "a zombie outside was swept");
            outside.discard();
        } finally {
            data.remove(instance.id());
        }
    }

    /** A hit from an A-rank creature leaves a wound, which closes once the hunter is out of any gate. */
    @Test
    void highRankHitsWoundAndTheWoundClosesOutside() {
        // Summoned near the hunter so the damage command can name it as the attacker through the
        // nearest-entity selector.
        DungeonMobEntity brute = summon(creature(DungeonRank.A, MobTier.NORMAL, false), 3, 3);
        var hunter = TestHost.player();
        TestHost.type("damage Dev 4 mob_attack by @e[type=slrdungeons:" + brute.definition().id() + ",limit=1,sort=nearest]");
        assertTrue(Attrition.depth(hunter) > 0.0, "no wound taken");
        TestHost.ticks(20);
        // After 20 ticks outside any gate, the wound depth must be back to zero. Health is then
        // refilled for the tests that follow.
        assertEquals(0.0, Attrition.depth(hunter), 1e-9, "the wound stayed open outside");
        brute.discard();
        hunter.setHealth(hunter.getMaxHealth());
    }

    /** At 100% every ordinary creature comes out a Champion; bosses never do, and 0% promotes none. */
    @Test
    void championsArePromotedByTheRule() {
        TestHost.type("gamerule slrChampionPercent 100");
        try {
            DungeonMobEntity champion = summon(creature(DungeonRank.D, MobTier.NORMAL, false), 520, 500);
            // Champion status is read from a persistent flag and backed by a champion_health
            // modifier. Glowing is accepted either as the effect or as the glowing tag.
            assertTrue(champion.getPersistentData().getBoolean("slrdungeons_champion"));
            assertNotNull(champion.getAttribute(Attributes.MAX_HEALTH).getModifier(SlrDungeons.id("champion_health")));
            assertTrue(champion.isCurrentlyGlowing() || champion.hasGlowingTag());
            // Same rank but BOSS tier: this creature must stay unpromoted even at 100 percent.
            DungeonMobEntity boss = summon(creature(DungeonRank.D, MobTier.BOSS, false), 525, 500);
            assertFalse(boss.getPersistentData().getBoolean("slrdungeons_champion"), "a boss was promoted");
            TestHost.type("gamerule slrChampionPercent 0");
            DungeonMobEntity plain = summon(creature(DungeonRank.D, MobTier.NORMAL, false), 530, 500);
            assertFalse(plain.getPersistentData().getBoolean("slrdungeons_champion"));
            champion.discard();
            boss.discard();
            plain.discard();
        } finally {
            TestHost.type("gamerule slrChampionPercent 6");
        }
    }

    /** Expired gates with a hunter of the level nearby break, spilling their creatures into the world. */
    @Test
    void expiredGatesBreakAndCreaturesEscape() {
        var hunter = TestHost.player();
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(hunter);
        double was = vars.Level;
        // The hunter is raised to level 20 to meet the gates' level condition, and the old value
        // is restored in finally.
        vars.Level = 20;
        List<DatapackGateEntity> gates = new ArrayList<>();
        try {
            // A hundred gates are laid in a ten by ten grid, four blocks apart, from -60 to -96 on
            // x and z. The failure message treats a break as not certain for a single gate, so
            // many gates make at least one break likely.
            for (int i = 0; i < 100; i++) {
                DatapackGateEntity gate = (DatapackGateEntity) TestHost.summon("sololeveling:datapack_gate",
                        -60 - (i % 10) * 4, 64, -60 - (i / 10) * 4);
                // Each gate is bound to goblin_ruins at rank E and given a PortalLife of
                // 1,000,000, which this test relies on to count the gate as expired.
                DatapackDungeonGateHandler.bind(gate, SlrDungeons.id("goblin_ruins"), ProceduralDungeonRank.E);
                gate.getPersistentData().putDouble("PortalLife", 1_000_000);
                gates.add(gate);
            }
            TestHost.ticks(2);
            // Escaped creatures are recognised by the ESCAPED_AT key. The box covers the whole
            // grid, and every creature found must come from goblin_ruins, the dungeon the gates
            // were bound to.
            List<DungeonMobEntity> escaped = TestHost.level().getEntitiesOfClass(DungeonMobEntity.class,
                    new AABB(-150, -64, -150, -20, 320, -20),
                    mob -> mob.getPersistentData().contains(DungeonBreakHandler.ESCAPED_AT));
            assertFalse(escaped.isEmpty(), "a hundred expired E gates and none broke");
            assertTrue(escaped.stream().allMatch(mob -> mob.definition().dungeonId().equals("goblin_ruins")));
            escaped.forEach(Entity::discard);
        } finally {
            vars.Level = was;
            gates.forEach(Entity::discard);
        }
    }

    /** A Red Gate dungeon's creature is marked and strengthened in a dungeon, not outside one. */
    @Test
    void redGateCreaturesAreMarkedInsideDungeons() {
        CreatureDefinition red = creature(DungeonRank.A, MobTier.NORMAL, true);
        ServerLevel dungeon = TestHost.dungeonLevel();
        // The same Red Gate creature is spawned once in the dungeon level and once in the normal
        // level, so only its location differs between the two.
        DungeonMobEntity inside = (DungeonMobEntity) CreatureRegistry.type(red.id()).spawn(dungeon,
                new BlockPos(0, 64, 0), MobSpawnType.SPAWN_EGG);
        DungeonMobEntity outside = summon(red, 540, 500);
        assertTrue(inside.getPersistentData().getBoolean("slrdungeons_red_gate"), "not marked a Red Gate creature");
        assertFalse(outside.getPersistentData().getBoolean("slrdungeons_red_gate"), "marked outside a dungeon");
        assertTrue(inside.getMaxHealth() > outside.getMaxHealth(), "Red Gate stats not raised");
        inside.discard();
        outside.discard();
    }
}
