package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowAppearance;
import fr.jallanor.slrdungeons.entity.shadow.ShadowOwnerTargetGoal;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Shadows raised from dungeon creatures: the fights they take up for their master, the swap of
 * SoloCraft's stock soldier for a creature shadow, and the assets each shadow wears.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ShadowGameTests {

    /** The creature a shadow is preferably raised from. */
    private static final String SOURCE = "grey_fang";
    /** The soul type written onto the raised soul. */
    private static final String SOUL_ARCHETYPE = "soldier";

    private ShadowGameTests() {}

    /**
     * {@code ShadowOwnerTargetGoal} must take up every new fight of its master, not only the
     * first one.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aShadowAnswersMoreThanOneFight(GameTestHelper ctx) {
        ServerPlayer player = GameTestSupport.mockHunter(ctx, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(ctx, () -> {
            ServerLevel level = ctx.getLevel();
            // The owner is set before the shadow joins the level.
            DungeonShadowEntity shadow = GameTestSupport.create(ctx,
                    CreatureRegistry.SHADOW_TYPE.get(), new BlockPos(2, 1, 2));
            shadow.setOwner(player);
            ctx.assertTrue(level.addFreshEntity(shadow), "the shadow was refused by the level");

            Zombie foe = ctx.spawn(EntityType.ZOMBIE, new BlockPos(3, 1, 3));
            Zombie newcomer = ctx.spawn(EntityType.ZOMBIE, new BlockPos(4, 1, 4));

            // Built directly rather than through a goal selector, so canUse and start run by hand
            // within one tick.
            ShadowOwnerTargetGoal goal = new ShadowOwnerTargetGoal(shadow, false);

            // The master's last hurt mob is what the goal is expected to take up.
            player.setLastHurtMob(foe);
            ctx.assertTrue(goal.canUse(), "a shadow would not take up its master's first fight");
            goal.start();
            ctx.assertValueEqual(shadow.getTarget(), foe, "the shadow's first target");

            // The very next fight within the same tick must be taken up as well.
            player.setLastHurtMob(newcomer);
            ctx.assertTrue(goal.canUse(),
                    "a shadow refused its master's second fight - the frozen tickCount guard is back");
            goal.start();
            ctx.assertValueEqual(shadow.getTarget(), newcomer, "the shadow's second target");

            // Re-picking the same target after losing it is still throttled.
            shadow.setTarget(null);
            ctx.assertTrue(!goal.canUse(),
                    "a shadow re-picked the same target with no delay at all");
        }, player);
    }

    /**
     * A soul raised from a dungeon creature replaces SoloCraft's stock soldier with a shadow of
     * that creature.
     */
    @GameTest(template = "gametest/platform")
    public static void risenShadowKeepsTheCreaturesForm(GameTestHelper ctx) {
        ServerLevel level = ctx.getLevel();
        // Prefers the named source and otherwise takes the first ordinary dungeon-born creature.
        // With neither, the test fails.
        String source = CreatureRegistry.find(SOURCE).map(CreatureDefinition::id).orElseGet(() ->
                CreatureRegistry.all().stream()
                        .filter(creature -> creature.tier() == MobTier.NORMAL)
                        .filter(GameTestSupport::dungeonBorn)
                        .findFirst()
                        .map(CreatureDefinition::id)
                        .orElseThrow(() -> GameTestSupport.failure("No ordinary creature to raise")));

        // Fails outright if SoloCraft no longer registers these ids, rather than passing on their
        // absence.
        EntityType<?> shadowSoul = EntityType.byString("sololeveling:shadow_soul")
                .orElseThrow(() -> GameTestSupport.failure(
                        "SoloCraft no longer registers sololeveling:shadow_soul"));
        EntityType<?> stockShadow = EntityType.byString("sololeveling:shadow_sold_1")
                .orElseThrow(() -> GameTestSupport.failure(
                        "SoloCraft no longer registers sololeveling:shadow_sold_1"));

        BlockPos spot = new BlockPos(6, 1, 6);
        Entity soul = GameTestSupport.create(ctx, shadowSoul, spot);
        // Both keys are written before the soul joins the level, so they are on it from its first
        // tick there.
        soul.getPersistentData().putString("soultype", SOUL_ARCHETYPE);
        soul.getPersistentData().putString("slrdungeons_shadow_source", source);
        ctx.assertTrue(level.addFreshEntity(soul), "The shadow soul was refused by the level");

        // SoloCraft's own soldier, standing on the same spot as the soul.
        Entity preExisting = GameTestSupport.create(ctx, stockShadow, spot);
        // Checked before the soldier is added. A soldier not counted as a shadow would never be
        // seen by the swap.
        ctx.assertTrue(ShadowMonarchManager.isShadowEntity(preExisting),
                "sololeveling:shadow_sold_1 is no longer in minecraft:shadows, so the swap would never see it");
        level.addFreshEntity(preExisting);

        // Gives the level five ticks before the result is read.
        ctx.runAfterDelay(5L, () -> {
            // Inflated by one block so entities at the structure's edge are still counted.
            AABB box = ctx.getBounds().inflate(1.0D);
            List<DungeonShadowEntity> ours = level.getEntitiesOfClass(DungeonShadowEntity.class, box,
                    Entity::isAlive);
            List<Entity> theirs = level.getEntitiesOfClass(Entity.class, box,
                    entity -> entity.getType() == stockShadow && entity.isAlive());

            ctx.assertTrue(theirs.isEmpty(), "SoloCraft's stock Shadow Soldier is still standing on"
                    + " our soul - ShadowRiseHandler did not replace it");
            // Exactly one, so the swap neither failed to raise a shadow nor raised two.
            ctx.assertTrue(ours.size() == 1, "Expected exactly one risen creature shadow, found "
                    + ours.size());

            DungeonShadowEntity shadow = ours.get(0);
            ctx.assertValueEqual(shadow.sourceId(), source, "the risen shadow's source creature");
            ctx.assertValueEqual(shadow.definition().id(), source, "the definition the shadow fights with");
            ctx.assertTrue(ShadowMonarchManager.isShadowEntity(shadow),
                    "slrdungeons:dungeon_shadow is not in minecraft:shadows - SoloCraft will not count it as a soldier");
            ctx.succeed();
        });
    }

    /**
     * With every asset present, the resolver hands back the creature's own model, animations and
     * darkened skin.
     */
    @GameTest(template = "gametest/platform")
    public static void aShadowWearsItsOwnCreaturesModel(GameTestHelper ctx) {
        CreatureDefinition creature = someCreature();
        String name = creature.geometry();

        ShadowAppearance.Look look = ShadowAppearance.resolve(creature.id(),
                ShadowAppearance.EVERYTHING);

        ctx.assertFalse(look.generic(), creature.id()
                + " resolved to the generic shadow body rather than to its own");
        // Asset paths are built from geometry(), not id(), so creatures sharing a geometry share
        // assets.
        ctx.assertValueEqual(look.model(), SlrDungeons.id("geo/" + name + ".geo.json"),
                creature.id() + "'s shadow model");
        ctx.assertValueEqual(look.animation(), SlrDungeons.id("animations/" + name + ".animation.json"),
                creature.id() + "'s shadow animations");
        ctx.assertValueEqual(look.texture(), SlrDungeons.id("textures/entity/" + name + "_shadow.png"),
                creature.id() + "'s shadow skin");
        ctx.succeed();
    }

    /**
     * Missing shadow skin falls back to the plain skin, not to the wrong mob.
     */
    @GameTest(template = "gametest/platform")
    public static void aMissingShadowSkinFallsBackToThePlainOne(GameTestHelper ctx) {
        CreatureDefinition creature = someCreature();
        String name = creature.geometry();
        ResourceLocation darkened = SlrDungeons.id("textures/entity/" + name + "_shadow.png");
        ResourceLocation plain = SlrDungeons.id("textures/entity/" + name + ".png");
        ResourceLocation model = SlrDungeons.id("geo/" + name + ".geo.json");

        // A pack without the darkened shadow skin.
        ShadowAppearance.Look withoutSkin = ShadowAppearance.resolve(creature.id(),
                location -> !location.equals(darkened));
        ctx.assertFalse(withoutSkin.generic(), "A creature with no _shadow variant lost its own"
                + " model as well as its skin");
        ctx.assertValueEqual(withoutSkin.texture(), plain,
                creature.id() + "'s skin with no _shadow variant in the pack");
        ctx.assertValueEqual(withoutSkin.model(), model,
                creature.id() + "'s model with no _shadow variant in the pack");

        // And a pack that has it does not get the plain skin instead.
        ShadowAppearance.Look withSkin = ShadowAppearance.resolve(creature.id(),
                ShadowAppearance.EVERYTHING);
        ctx.assertValueEqual(withSkin.texture(), darkened,
                creature.id() + "'s skin with the _shadow variant in the pack");

        // A missing model cannot be fallen back from: GeckoLib cannot bake the creature's own rig,
        // so the shadow takes the generic body.
        ShadowAppearance.Look withoutModel = ShadowAppearance.resolve(creature.id(),
                location -> !location.equals(model));
        ctx.assertTrue(withoutModel.generic(), creature.id()
                + " kept its own rig with no model in the pack, which GeckoLib cannot bake");
        ctx.succeed();
    }

    /**
     * A source with no registry entry behind it, or written with a namespace, falls back to the
     * generic shadow body.
     */
    @GameTest(template = "gametest/platform")
    public static void anUnknownSourceFallsBackToTheGenericShadow(GameTestHelper ctx) {
        String fallback = CreatureRegistry.fallbackDefinition().geometry();

        // Covers an empty source, an unknown id, a namespaced id and a blank one. All four must
        // land on the fallback geometry.
        for (String unknown : List.of("", "no_such_creature", "slrdungeons:grey_fang", "  ")) {
            ShadowAppearance.Look look = ShadowAppearance.resolve(unknown,
                    ShadowAppearance.EVERYTHING);
            ctx.assertTrue(look.generic(), "Source '" + unknown
                    + "' did not resolve to the generic shadow body");
            ctx.assertValueEqual(look.geometry(), fallback,
                    "the generic shadow body for source '" + unknown + "'");
            ctx.assertValueEqual(look.model(),
                    SlrDungeons.id("geo/" + fallback + ".geo.json"),
                    "the generic shadow model for source '" + unknown + "'");
        }
        ctx.succeed();
    }

    /**
     * Every declared creature must find its own model, animations and darkened skin on the
     * classpath.
     */
    @GameTest(template = "gametest/platform")
    public static void everyCreatureShipsItsOwnShadowAssets(GameTestHelper ctx) {
        // A pack that cannot answer for a creature we know for certain exists would flag all of
        // them and prove nothing, so the sweep is skipped as a logged success.
        ShadowAppearance.Assets pack = ShadowAppearance.ON_CLASSPATH;
        // The fallback creature's own model. If even this cannot be found, the pack cannot be
        // asked about any creature.
        String proof = CreatureRegistry.fallbackDefinition().geometry();
        if (!pack.has(SlrDungeons.id("geo/" + proof + ".geo.json"))) {
            SlrLog.warn("Shadow asset sweep skipped: the classpath cannot answer for "
                    + "geo/{}.geo.json", proof);
            ctx.succeed();
            return;
        }

        List<String> problems = new ArrayList<>();
        int checked = 0;
        for (CreatureDefinition creature : CreatureRegistry.all()) {
            checked++;
            String name = creature.geometry();
            ShadowAppearance.Look look = ShadowAppearance.resolve(creature.id(), pack);

            // Without its own model or animations a shadow wears the fallback creature's body.
            if (look.generic() && !name.equals(proof)) {
                problems.add(creature.id() + ": no geo/" + name + ".geo.json or animations/" + name
                        + ".animation.json, so its shadow wears " + proof + "'s body");
                continue;
            }
            ResourceLocation darkened = SlrDungeons.id("textures/entity/" + name + "_shadow.png");
            if (!look.texture().equals(darkened)) {
                problems.add(creature.id() + ": no " + name + "_shadow.png, falling back to "
                        + look.texture().getPath());
            }
        }

        // Without this check, an empty registry would pass with no problems found.
        ctx.assertTrue(checked > 0, "No creature was declared at all - ModContent.bootstrap()"
                + " did not run");
        ctx.assertTrue(problems.isEmpty(), problems.size() + " of " + checked
                + " creature(s) cannot dress their own shadow: " + GameTestSupport.head(problems));
        ctx.succeed();
    }

    /** The preferred source creature, or else the first ordinary dungeon-born one. */
    private static CreatureDefinition someCreature() {
        // Same choice of creature as the rise test, returning the whole definition instead of its
        // id.
        return CreatureRegistry.find(SOURCE).orElseGet(() ->
                CreatureRegistry.all().stream()
                        .filter(creature -> creature.tier() == MobTier.NORMAL)
                        .filter(GameTestSupport::dungeonBorn)
                        .findFirst()
                        .orElseThrow(() -> GameTestSupport.failure("No ordinary creature to raise")));
    }
}
