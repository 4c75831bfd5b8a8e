/*
 * Checks that dungeon creatures are registered and usable. One test hatches a creature from its
 * spawn egg using typed player commands. The other walks every roster in ContentIndex, looking up
 * the boss definition and each creature's entity type and egg.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.AABB;

/** The dungeons' creatures, their entity types and spawn eggs. */
class ContentJobsTest {

    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /** A creature's spawn egg, used on the ground, brings out that creature with its own stats. */
    @Test
    void spawnEggBringsOutItsCreature() {
        TestHost.type("give Dev slrdungeons:goblin_fighter_spawn_egg");
        int slot = TestHost.player().getInventory().findSlotMatchingItem(
                new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(SlrDungeons.id("goblin_fighter_spawn_egg"))));
        // The egg must land in the hotbar, slots 0 to 8, because it is picked with "select" before
        // use.
        assertTrue(slot >= 0 && slot < 9, "egg not in the hotbar: " + slot);
        TestHost.type("select " + slot);
        TestHost.type("useon 40 63 -40");
        // The box spans two blocks each way around the clicked block at 40, 63, -40 and a few
        // blocks above it, where the fighter should hatch.
        List<DungeonMobEntity> out = TestHost.level().getEntitiesOfClass(DungeonMobEntity.class,
                new AABB(38, 62, -42, 42, 67, -38), mob -> mob.definition().id().equals("goblin_fighter"));
        assertEquals(1, out.size(), "no goblin fighter hatched");
        DungeonMobEntity fighter = out.get(0);
        assertEquals(MobTier.NORMAL, fighter.tier());
        // A maximum above 20, the usual default, shows the creature's own stats were applied. Full
        // health shows that current health followed the raised maximum.
        assertTrue(fighter.getMaxHealth() > 20.0F && fighter.getHealth() == fighter.getMaxHealth(), "stats not applied");
        fighter.discard();
    }

    /** Every dungeon's roster is declared, led by a boss, and each creature has a type and an egg. */
    @Test
    void everyDungeonRosterIsSpawnable() {
        TestHost.player();
        for (DungeonEntry dungeon : ContentIndex.dungeonList()) {
            // A boss id that resolves to no creature counts as a failure through orElse(false).
            assertTrue(CreatureRegistry.find(dungeon.bossId()).map(CreatureDefinition::isBoss).orElse(false),
                    dungeon.id() + " boss");
            for (String id : dungeon.allCreatureIds()) {
                assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(SlrDungeons.id(id)), id + " type");
                // Eggs are looked up by the convention of the creature id plus "_spawn_egg" in the
                // mod's namespace.
                assertTrue(BuiltInRegistries.ITEM.containsKey(SlrDungeons.id(id + "_spawn_egg")), id + " egg");
            }
        }
    }
}
