package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrCommandAccess;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.power.PowerRules;
import fr.jallanor.slrdungeons.power.PowerState;
import fr.jallanor.slrdungeons.power.ShadowExchange;
import fr.jallanor.slrdungeons.power.ShadowPower;
import fr.jallanor.slrdungeons.power.SovereignGrasp;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The hunter's shadow powers: the world switch, the grasp, the exchange key,
 * sealed places, the SS health dial and the player-command rule.
 *
 * <p>Every hunter in this file is built for the test rather than found in the
 * world. See {@link GameTestSupport#mockHunter}.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("slrdungeons")
public final class PowerGameTests {
    private PowerGameTests() {}

    /**
     * Turning slrShadowPowers off must leave no power held and none ready.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void theWorldSwitchTakesAllThreeAway(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper,
                GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        // The rule is read before the test changes it, so the finally block can put back whatever
        // value the level had rather than a fixed default.
        boolean was = level.getGameRules().getBoolean(SlrGameRules.SHADOW_POWERS);
        GameTestSupport.finish(helper, () -> {
            try {
                // This sits inside the try, so the saved value is restored even when an assertion
                // below throws.
                level.getGameRules().getRule(SlrGameRules.SHADOW_POWERS).set(false, level.getServer());
                // Looping over values() means a power added later is checked here without editing
                // the test.
                for (ShadowPower power : ShadowPower.values()) {
                    helper.assertTrue(!PowerState.holds(hunter, power),
                            "the world switch is off and " + power.id() + " is still held");
                    helper.assertTrue(!PowerState.ready(hunter, power),
                            power.id() + " reads ready with the world switch off");
                }
            } finally {
                // This runs whether the assertions passed or threw, so the rest of the batch never
                // sees the switch left off.
                level.getGameRules().getRule(SlrGameRules.SHADOW_POWERS).set(was, level.getServer());
            }
        }, hunter);
    }

    /**
     * The open hand gives back the gravity it took, and never lifts the
     * hunter's own shadow.
     *
     * <p>Gravity must come back both on release and when the hunter changes
     * dimension. A boss is never lifted, a creature that already floated keeps
     * floating, and a dev grasp starts no cooldown.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aGraspAlwaysPutsGravityBackAndSparesItsOwn(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, true, true, true, true);
        ServerLevel level = helper.getLevel();
        GameTestSupport.finish(helper, () -> {
            Zombie prey = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 2));
            DungeonShadowEntity mine = GameTestSupport.create(helper,
                    CreatureRegistry.SHADOW_TYPE.get(), new BlockPos(3, 1, 3));
            mine.setOwner(hunter);
            // addFreshEntity returns false when the level refuses the entity, and the ownership
            // check below would then prove nothing.
            helper.assertTrue(level.addFreshEntity(mine), "the shadow was refused by the level");

            // This baseline shows that the weightlessness checked after the press comes from the
            // grasp.
            helper.assertTrue(!prey.isNoGravity(), "the zombie started weightless");
            // Every press in this test passes true, and the cooldown check at the end relies on
            // that.
            SovereignGrasp.press(hunter, true);
            helper.assertTrue(SovereignGrasp.holding(hunter), "a free grasp caught nothing at all");
            helper.assertTrue(prey.isNoGravity(), "a held creature kept its gravity");
            helper.assertTrue(!mine.isNoGravity(),
                    "the hunter's own shadow was lifted - liftable() is not asking ownedBy()");
            // Once two blocks above its grip, past the lift, a held creature stops climbing.
            prey.setPos(prey.getX(), prey.getY() + 2.0, prey.getZ());
            SovereignGrasp.onServerTick(new ServerTickEvent.Post(() -> true, level.getServer()));
            helper.assertTrue(prey.getDeltaMovement().y == 0.0, "a held creature kept rising past its lift");

            // The first catch is released before the second press, so the dimension case below
            // starts from an empty hand.
            SovereignGrasp.release(hunter);
            helper.assertTrue(!SovereignGrasp.holding(hunter), "the grasp is still held after release");
            helper.assertTrue(!prey.isNoGravity(),
                    "a released creature is still weightless - this is a weightless mob saved to disk");

            // The hand letting go without being asked to: a dimension change must
            // also give the held creature its gravity back.
            SovereignGrasp.press(hunter, true);
            helper.assertTrue(prey.isNoGravity(), "the second grasp did not catch");
            // The event is built with the same dimension as source and target. Only the handler
            // has to run; no real teleport takes place.
            SovereignGrasp.onChangedDimension(
                    new PlayerEvent.PlayerChangedDimensionEvent(hunter, level.dimension(), level.dimension()));
            helper.assertTrue(!prey.isNoGravity(),
                    "walking into a gate left a held creature weightless in the level behind");

            // A boss is never lifted.
            DungeonMobEntity boss = GameTestSupport.summon(helper,
                    CreatureRegistry.find("alpha_grey_fang").orElseThrow(), new BlockPos(4, 1, 2), 0);
            // This zombie is made weightless before the press, so its no-gravity flag did not come
            // from the grasp.
            Zombie floating = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 4));
            floating.setNoGravity(true);
            // The prey was already let go by the dimension event, so this press is about the boss
            // and the floating zombie.
            SovereignGrasp.press(hunter, true);
            helper.assertTrue(!boss.isNoGravity(),
                    "a boss was lifted - one key skipped a whole fight's mechanics");
            SovereignGrasp.release(hunter);
            // A creature that was already weightless did not get its weightlessness
            // from this grasp, so release leaves it floating.
            helper.assertTrue(floating.isNoGravity(),
                    "a creature that already floated was dropped when the grasp let go");

            // A dev grasp starts no cooldown.
            helper.assertTrue(PowerState.cooldownLeft(hunter, ShadowPower.GRASP) == 0,
                    "a dev grasp started the hunter's real cooldown");
        }, hunter);
    }

    /**
     * The swap is SoloCraft's Shadow Exchange: the addon's own key must move
     * neither the hunter nor its shadow.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void theExchangeKeyIsSoloCraftsOwnSkill(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, true, true, true, true);
        ServerLevel level = helper.getLevel();
        GameTestSupport.finish(helper, () -> {
            DungeonShadowEntity mine = GameTestSupport.create(helper,
                    CreatureRegistry.SHADOW_TYPE.get(), new BlockPos(5, 1, 5));
            mine.setOwner(hunter);
            helper.assertTrue(level.addFreshEntity(mine), "the hunter's shadow was refused");
            Vec3 before = hunter.position();
            Vec3 shadowWas = mine.position();

            // The key is called with both flag values, and neither call may move anything.
            ShadowExchange.use(hunter, true);
            ShadowExchange.use(hunter, false);

            // A half-block tolerance allows for the small drift an entity can have across ticks,
            // whereas a real swap moves it the whole distance.
            helper.assertTrue(hunter.position().distanceTo(before) < 0.5,
                    "the addon swapped the hunter itself - SoloCraft's Shadow Exchange is the only one now");
            helper.assertTrue(mine.position().distanceTo(shadowWas) < 0.5,
                    "the addon moved the hunter's shadow itself");
            // The shadow is discarded so it does not outlive this test in the shared level.
            mine.discard();
        }, hunter);
    }

    /**
     * A registered seal blocks every power until it lifts, and a rule that
     * throws blocks nothing.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aSealedPlaceSealsEverythingAndABrokenRuleSealsNothing(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper,
                GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            helper.assertTrue(PowerRules.allowed(hunter), "a hunter standing in the open is sealed");

            // The lambda can only capture effectively final locals. The AtomicBoolean lets the
            // seal be lifted after it is registered.
            AtomicBoolean sealing = new AtomicBoolean(true);
            AtomicReference<ServerPlayer> sealed = new AtomicReference<>(hunter);
            AtomicBoolean broken = new AtomicBoolean(true);
            try {
                // The identity check limits this seal to this hunter, so other players in the level
                // are not affected.
                PowerRules.block(player -> player == sealed.get() && sealing.get());
                helper.assertTrue(!PowerRules.allowed(hunter), "a registered seal did not hold");
                for (ShadowPower power : ShadowPower.values()) {
                    helper.assertTrue(!PowerState.ready(hunter, power),
                            power.id() + " reads ready inside a sealed place");
                }

                // The rule is switched off rather than unregistered. allowed() must give a different
                // answer for the same rule, which shows it re-evaluates on each call.
                sealing.set(false);
                helper.assertTrue(PowerRules.allowed(hunter), "the seal did not lift");

                // This rule throws for every player. allowed() still has to answer true, so one faulty
                // rule cannot seal everyone.
                PowerRules.block(player -> {
                    if (broken.get()) {
                        throw new IllegalStateException("a rule with a bug in it");
                    }
                    return false;
                });
                helper.assertTrue(PowerRules.allowed(hunter),
                        "one throwing rule sealed every power for every hunter");
            } finally {
                // Both rules stay registered, so they are left inert for the rest of the session.
                sealing.set(false);
                broken.set(false);
                sealed.set(null);
            }
        }, hunter);
    }

    /**
     * The SS health dial attaches a max-health modifier to SS creatures only,
     * and attaches nothing at 100 percent.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void theHighRankHealthDialsAttachToTheirOwnRankOnly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CreatureDefinition ss = GameTestSupport.ofRank(DungeonRank.SS, MobTier.NORMAL).orElse(null);
        CreatureDefinition low = GameTestSupport.ofRank(DungeonRank.C, MobTier.NORMAL).orElse(null);
        // Without both an SS and a C creature in the catalogue there is nothing to compare, so the
        // test passes instead of failing.
        if (ss == null || low == null) {
            // Without both an SS and a C creature in the catalogue there is nothing to compare.
            helper.succeed();
            return;
        }

        // The value is a multiplier where 1.0 is 100 percent. For example, 1.5 expects a modifier
        // amount of 0.5.
        double percent = fr.jallanor.slrdungeons.config.SlrGameRules.scale(
                level, fr.jallanor.slrdungeons.config.SlrGameRules.SS_HEALTH, 1.0);
        DungeonMobEntity strong = GameTestSupport.summon(helper, ss, new BlockPos(2, 1, 2), 0);
        DungeonMobEntity weak = GameTestSupport.summon(helper, low, new BlockPos(4, 1, 4), 0);

        // Both creatures are looked up under the same modifier id, so a null means that dial
        // attached nothing.
        AttributeModifier ssModifier = strong.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .getModifier(fr.jallanor.slrdungeons.SlrDungeons.id("ss_health"));
        AttributeModifier lowModifier = weak.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .getModifier(fr.jallanor.slrdungeons.SlrDungeons.id("ss_health"));

        helper.assertTrue(lowModifier == null, "a C-rank creature took the SS health dial");
        // An exact comparison is sound here, because an unchanged rule yields exactly the 1.0
        // passed as the default.
        if (percent == 1.0) {
            helper.assertTrue(ssModifier == null,
                    "the SS dial attached at 100 percent, which the contract says it must not");
        } else {
            helper.assertTrue(ssModifier != null, "slrSsHealthPercent is not 100 and nothing attached");
            // The 1e-6 tolerance absorbs floating-point rounding in percent - 1.0.
            helper.assertTrue(Math.abs(ssModifier.amount() - (percent - 1.0)) < 1e-6,
                    "the SS dial attached " + ssModifier.amount() + " for a rule of " + percent);
            // Raising a maximum must not spawn the creature wounded.
            helper.assertTrue(strong.getHealth() == strong.getMaxHealth(),
                    "a creature whose bar was raised spawned already wounded by the difference");
        }
        helper.succeed();
    }

    /**
     * {@code slrPlayerCommands} closes what an ordinary hunter may start, and
     * never closes it for an operator.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void closingPlayerCommandsNeverClosesThemForAnOperator(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper,
                GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        boolean was = level.getGameRules().getBoolean(SlrGameRules.PLAYER_COMMANDS);
        GameTestSupport.finish(helper, () -> {
            try {
                // Open is open for a hunter ...
                helper.assertTrue(SlrCommandAccess.playersMay(hunter.createCommandSourceStack()),
                        "content was closed to a player while the rule was on");

                // ... and closed is closed for an ordinary hunter, but never for an operator.
                level.getGameRules().getRule(SlrGameRules.PLAYER_COMMANDS).set(false, level.getServer());
                helper.assertTrue(!SlrCommandAccess.playersMay(hunter.createCommandSourceStack()),
                        "the rule is off and an ordinary hunter may still start content");
                helper.assertTrue(
                        SlrCommandAccess.playersMay(hunter.createCommandSourceStack().withPermission(2)),
                        "an operator was refused by a rule only they can change");
            } finally {
                // The saved value is restored whether or not the assertions passed.
                level.getGameRules().getRule(SlrGameRules.PLAYER_COMMANDS).set(was, level.getServer());
            }
        }, hunter);
    }
}
