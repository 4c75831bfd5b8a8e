/*
 * Builds and spawns the mod's registered creatures and checks them against the balance tables, the
 * content validator and the sound registry. Most checks append a message to a shared problem list
 * rather than failing at once, then assert once that the list is empty, so one run reports every
 * faulty creature. The helpers checkOurs, checkBase and checkPositive take that list and add to
 * it. The tier test summons its creatures first and checks them only after a ten-tick delay. The
 * voice test checks the registered data first, then summons one ordinary creature to measure what
 * the entity produces.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.definition.ContentValidator;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.CreatureVoice;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The creature roster - every creature built, one per tier actually living in a
 * world, the content validator and the creatures' voices.
 *
 * <p>Base health and damage are checked against the values {@code GameTestSupport}
 * reads from {@code DungeonBalance}.</p>
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class CreatureGameTests {

    /**
     * Only static test methods live here, so no instance is ever needed.
     */
    private CreatureGameTests() {
    }

    // ---- every creature against its table ----------------------------------

    @GameTest(template = "gametest/platform")
    public static void everyCreatureBuildsWithItsTableAttributes(GameTestHelper helper) {
        // One level serves every construction; the entities are created but never added to the
        // world.
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        // Counts only entities that came out as a DungeonMobEntity; the non-zero check at the end
        // relies on it.
        int built = 0;

        for (CreatureDefinition definition : CreatureRegistry.all()) {
            String id = definition.id();
            EntityType<?> type = CreatureRegistry.type(id);
            // A definition without an entity type cannot be built, so its remaining checks are
            // skipped.
            if (type == null) {
                problems.add(id + ": no entity type registered");
                continue;
            }

            Entity entity;
            // A constructor that throws is recorded and skipped, so one broken creature does not
            // hide the others.
            try {
                entity = type.create(level);
            } catch (RuntimeException e) {
                problems.add(id + ": construction threw " + e);
                continue;
            }
            if (!(entity instanceof DungeonMobEntity creature)) {
                // A null result is reported as "nothing"; anything else names the class that was
                // built instead.
                problems.add(id + ": built " + (entity == null ? "nothing" : entity.getClass().getSimpleName()));
                continue;
            }
            built++;

            // A boss definition builds a boss entity, and nothing else does.
            if (definition.isBoss() != creature instanceof DungeonBossEntity) {
                // The != between two booleans catches both mismatches: a boss definition built as
                // a plain mob, and an ordinary definition built as a boss entity.
                problems.add(id + ": tier " + definition.tier().id()
                        + " but built as " + creature.getClass().getSimpleName());
            }
            // The entity must resolve back to the definition it was created for; otherwise an id
            // would build another creature's entity.
            if (!id.equals(creature.definition().id())) {
                problems.add(id + ": resolves to definition '" + creature.definition().id() + "'");
            }

            // Base values are compared against the table numbers with a 1e-4 tolerance inside
            // checkBase.
            checkBase(problems, id, "max health", creature.getAttribute(Attributes.MAX_HEALTH),
                    GameTestSupport.tableHealth(definition));
            checkBase(problems, id, "attack damage", creature.getAttribute(Attributes.ATTACK_DAMAGE),
                    GameTestSupport.tableDamage(definition));
            // Speed and follow range have no table value here, so they only have to be present and
            // above zero.
            checkPositive(problems, id, "movement speed", creature.getAttribute(Attributes.MOVEMENT_SPEED));
            checkPositive(problems, id, "follow range", creature.getAttribute(Attributes.FOLLOW_RANGE));

            // It must be built with some health.
            if (!(creature.getHealth() > 0f)) {
                // The negated comparison also flags a NaN health, since NaN > 0 is false.
                problems.add(id + ": built with " + creature.getHealth() + " health");
            }
        }

        // The shadow is built through its own type and is not a creature.
        Entity shadow = CreatureRegistry.SHADOW_TYPE.get().create(level);
        // The shadow is checked only for its class, not for any attributes.
        if (!(shadow instanceof DungeonShadowEntity)) {
            problems.add("dungeon_shadow: built "
                    + (shadow == null ? "nothing" : shadow.getClass().getSimpleName()));
        }

        // An empty registry would leave the problem list empty too, so this guard keeps that case
        // from passing.
        helper.assertTrue(built > 0, "No creature was declared at all - "
                + "ModContent.bootstrap() did not run");
        // The message gives the full count, followed by what GameTestSupport.head renders of the
        // list.
        helper.assertTrue(problems.isEmpty(), problems.size() + " creature problem(s): "
                + GameTestSupport.head(problems));
        helper.succeed();
    }

    // ---- one of each tier, actually alive ----------------------------------

    @GameTest(template = "gametest/platform")
    public static void oneCreaturePerTierJoinsTheWorldAndStays(GameTestHelper helper) {
        List<DungeonMobEntity> spawned = new ArrayList<>();
        // The spot index advances only for tiers that yield a creature, so skipped tiers use up no
        // spot.
        int spot = 0;
        for (MobTier tier : MobTier.values()) {
            Optional<CreatureDefinition> pick = GameTestSupport.smallest(tier);
            if (pick.isEmpty()) {
                continue;
            }
            spawned.add(GameTestSupport.summon(helper, pick.get(), GameTestSupport.SPOTS[spot++], 0));
        }
        // Only the NORMAL and BOSS tiers are required; other tiers may have no creature and are
        // skipped above.
        helper.assertTrue(GameTestSupport.smallest(MobTier.NORMAL).isPresent()
                        && GameTestSupport.smallest(MobTier.BOSS).isPresent(),
                "The roster has no ordinary dungeon creature or no dungeon boss to spawn");

        // The checks wait ten ticks so that a creature removed during its first ticks is caught.
        helper.runAfterDelay(10, () -> {
            ServerLevel level = helper.getLevel();
            for (DungeonMobEntity creature : spawned) {
                String id = creature.definition().id();

                // After ten ticks the creature is still alive and tracked by the level.
                helper.assertTrue(creature.isAlive() && !creature.isRemoved(),
                        id + " did not survive ten ticks in the world (removal: "
                                + creature.getRemovalReason() + ")");
                // The identity comparison requires the level to return this very object for the
                // UUID, not merely some entity.
                helper.assertTrue(level.getEntity(creature.getUUID()) == creature,
                        id + " is alive but the level no longer tracks it");

                // An unhurt creature stands at its full health.
                helper.assertTrue(creature.getMaxHealth() > 0f, id + " has no maximum health");
                // Health is a float, so a 0.01 tolerance stands in for equality with the maximum.
                helper.assertTrue(Math.abs(creature.getHealth() - creature.getMaxHealth()) < 0.01f,
                        id + " is unhurt but stands at " + creature.getHealth()
                                + " of " + creature.getMaxHealth());

                // And the tier is recorded in its persistent data.
                helper.assertValueEqual(
                        creature.getPersistentData().getString("slrdungeons_tier"),
                        creature.tier().id(),
                        id + "'s recorded tier");
            }
            helper.succeed();
        });
    }

    // ---- the whole content validates ---------------------------------------

    @GameTest(template = "gametest/platform")
    public static void contentValidatorFindsNothing(GameTestHelper helper) {
        // The validator checks the whole content and reports a count and a problem list, which the
        // message relays.
        ContentValidator.Result result = ContentValidator.validate();
        helper.assertTrue(result.clean(),
                result.count() + " content problem(s): " + GameTestSupport.head(result.problems()));
        helper.succeed();
    }

    // ---- the voices --------------------------------------------------------

    @GameTest(template = "gametest/platform")
    public static void everyCreatureHasOneOfOurOwnVoices(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();

        // The shared voice families.
        for (CreatureVoice voice : CreatureVoice.values()) {
            // A family with no registered events is reported once, and its profile is not checked
            // further.
            if (!ModSounds.creatureVoiceFamilies().contains(voice.familyId())) {
                problems.add("family " + voice.familyId() + " has no registered sound events");
                continue;
            }
            CreatureDefinition.SoundProfile profile = voice.profile();
            checkOurs(problems, voice.familyId(), "ambient", profile.ambient());
            checkOurs(problems, voice.familyId(), "hurt", profile.hurt());
            checkOurs(problems, voice.familyId(), "death", profile.death());
            // Only voices that declare a step are required to have a step sound.
            if (voice.hasStep()) {
                checkOurs(problems, voice.familyId(), "step", profile.step());
            }
        }

        // And every creature resolves to sounds of our own.
        for (CreatureDefinition definition : CreatureRegistry.all()) {
            String id = definition.id();
            CreatureVoice voice = definition.voice();
            // Creatures are checked on their resolved sounds, the ones they will actually play.
            CreatureDefinition.SoundProfile profile = definition.resolvedSounds();

            checkOurs(problems, id, "ambient", profile.ambient());
            checkOurs(problems, id, "hurt", profile.hurt());
            checkOurs(problems, id, "death", profile.death());

            // A creature other than a boss speaks with its family's ambient sound,
            // so CreatureVoice and the creatures cannot drift apart silently.
            if (definition.tier() != MobTier.BOSS && profile.ambient() != null
                    && !profile.ambient().getLocation().getPath()
                            .equals("creature." + voice.familyId() + ".ambient")) {
                // Bosses are exempt, and a null ambient is skipped because checkOurs has already
                // reported it. For example, family "x" must give the path "creature.x.ambient".
                problems.add(id + ": voice is " + voice.familyId()
                        + " but its ambient sound is " + profile.ambient().getLocation());
            }
        }

        // The registry checks fail here, before any entity is summoned for the measurements below.
        helper.assertTrue(problems.isEmpty(), problems.size() + " creature voice problem(s): "
                + GameTestSupport.head(problems));

        // The cadence and pitch the entity actually produces.
        Optional<CreatureDefinition> ordinary = GameTestSupport.smallest(MobTier.NORMAL);
        helper.assertTrue(ordinary.isPresent(), "The roster has no ordinary creature to listen to");
        DungeonMobEntity creature = GameTestSupport.summon(helper, ordinary.get(), GameTestSupport.SPOTS[0], 0);

        // For example, an interval of 150 or 321 ticks fails, while 160 and 320 both pass.
        int interval = creature.getAmbientSoundInterval();
        helper.assertTrue(interval >= 160 && interval <= 320,
                "Ambient interval is " + interval + " ticks, outside the 160-320 band");
        float pitch = creature.getVoicePitch();
        helper.assertTrue(pitch >= 0.7f && pitch <= 1.35f,
                "Voice pitch is " + pitch + ", outside the band getVoicePitch promises");
        // The creature is removed once measured, before the test succeeds.
        creature.discard();

        helper.succeed();
    }

    /** A sound has to be present and in our own namespace. */
    private static void checkOurs(List<String> problems, String owner, String kind, SoundEvent sound) {
        // A missing sound is reported as missing; a present one must be in the slrdungeons
        // namespace, so for example a minecraft sound is flagged.
        if (sound == null) {
            problems.add(owner + ": has no " + kind + " sound");
        } else if (!"slrdungeons".equals(sound.getLocation().getNamespace())) {
            problems.add(owner + ": its " + kind + " sound is " + sound.getLocation() + ", which is not ours");
        }
    }

    // ---- helpers -----------------------------------------------------------

    private static void checkBase(List<String> problems, String id, String name,
                                  AttributeInstance attribute, double expected) {
        // A missing attribute is reported on its own line. Otherwise the base value must be within
        // 1e-4 of the table: 20.00005 against 20 passes, 20.5 fails.
        if (attribute == null) {
            problems.add(id + ": has no " + name + " attribute");
        } else if (Math.abs(attribute.getBaseValue() - expected) > 1.0e-4) {
            problems.add(id + ": base " + name + " is " + attribute.getBaseValue()
                    + " but DungeonBalance says " + expected);
        }
    }

    private static void checkPositive(List<String> problems, String id, String name,
                                      AttributeInstance attribute) {
        // A missing attribute, a zero or negative base value and a NaN base value are all
        // reported, since the negated comparison is true for NaN.
        if (attribute == null || !(attribute.getBaseValue() > 0d)) {
            problems.add(id + ": " + name + " is "
                    + (attribute == null ? "missing" : attribute.getBaseValue()));
        }
    }
}
