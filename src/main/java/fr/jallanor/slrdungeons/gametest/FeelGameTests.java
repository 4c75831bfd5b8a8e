package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.combat.feel.DodgeRoll;
import fr.jallanor.slrdungeons.combat.feel.FeelDamageNumbers;
import fr.jallanor.slrdungeons.combat.feel.Parry;
import fr.jallanor.slrdungeons.combat.feel.Posture;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import static fr.jallanor.slrdungeons.gametest.GameTestSupport.HUNTER_SPOT;
import static fr.jallanor.slrdungeons.gametest.GameTestSupport.build;
import static fr.jallanor.slrdungeons.gametest.GameTestSupport.failure;
import static fr.jallanor.slrdungeons.gametest.GameTestSupport.finish;
import static fr.jallanor.slrdungeons.gametest.GameTestSupport.mockHunter;
import static fr.jallanor.slrdungeons.gametest.GameTestSupport.requireRank;

// Game tests for hitstop, the dodge roll, the parry, posture and the damage-number feed.
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class FeelGameTests {

    // Dodge and parry signals heard per hunter. The listener is registered once.
    private static final java.util.Map<java.util.UUID, java.util.List<String>> HEARD
        = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Guards the one registration of the listener below. Without it, every test run would add
     * another listener, and each dodge or parry would be counted once per listener.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean LISTENING
        = new java.util.concurrent.atomic.AtomicBoolean();

    private FeelGameTests() { }

    /**
     * Registers the shared signal listener on the first call only; later calls do nothing. HEARD
     * is never cleared, so the "exactly one" checks rely on each test's hunter carrying a UUID not
     * heard before.
     */
    private static void listen() {
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen((hunter, signal, subject, amount) -> {
                if ("dodged".equals(signal) || "parried".equals(signal)) {
                    // The per-hunter list is copy-on-write so that heard() can stream it while the
                    // listener adds to it.
                    HEARD.computeIfAbsent(hunter.getUUID(), id -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(signal);
                }
            });
        }
    }

    /**
     * Counts how often the hunter heard the signal, or 0 for a hunter never heard.
     */
    private static long heard(ServerPlayer hunter, String signal) {
        return HEARD.getOrDefault(hunter.getUUID(), java.util.List.of()).stream()
            .filter(signal::equals).count();
    }

    /** Ask a handler whether it would cancel the blow. */
    private static boolean cancels(java.util.function.Consumer<LivingIncomingDamageEvent> handler,
                                   ServerPlayer hunter, net.minecraft.world.damagesource.DamageSource source,
                                   float amount) {
        // The event is built here and handed straight to the handler, not posted on the bus, so
        // its cancel flag shows this handler's verdict alone.
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(hunter, new DamageContainer(source, amount));
        handler.accept(event);
        return event.isCanceled();
    }

    /** A zombie standing {@code dx} blocks along x and {@code dz} blocks along z from the hunter. */
    private static Zombie zombieAt(GameTestHelper helper, ServerPlayer hunter, double dx, double dz) {
        var zombie =
            net.minecraft.world.entity.EntityType.ZOMBIE.create(helper.getLevel());
        if (zombie == null) {
            throw GameTestSupport.failure("could not build a zombie");
        }
        // EntityType.create does not add the zombie to the level. It serves only as a
        // damage-source attacker placed at an offset, with yaw 0.
        zombie.moveTo(hunter.getX() + dx, hunter.getY(), hunter.getZ() + dz, 0, 0);
        return zombie;
    }


    /** The roll moves the player and avoids the blows of its window, no more. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players", timeoutTicks = 100)
    public static void aRollAvoidsBlowsForItsWindowOnly(GameTestHelper helper) {
        listen();
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        var zombie = zombieAt(helper, hunter, 0, 1.5);

        try {
            // The direction (1, 0) asks for a roll due east, which is why the push is checked on
            // x.
            DodgeRoll.Result rolled = DodgeRoll.request(hunter, 1f, 0f);
            helper.assertValueEqual(rolled, DodgeRoll.Result.ROLLED, "a hunter standing on the platform could not roll");
            Vec3 push = hunter.getDeltaMovement();
            helper.assertTrue(push.x > 0.5 && Math.abs(push.z) < 0.01,
                "a roll asked for due east pushed " + push);

            // A key mashed in the same tick cannot stack a second roll.
            helper.assertValueEqual(DodgeRoll.request(hunter, 1f, 0f), DodgeRoll.Result.COOLDOWN,
                "a second roll in the same tick");

            // Every blow landing during the roll is avoided, but the roll is counted once.
            var bite = level.damageSources().mobAttack(zombie);
            helper.assertTrue(cancels(DodgeRoll::onIncoming, hunter, bite, 4f),
                "a blow inside the roll was not avoided");
            // A second blow inside the same roll is also avoided, yet the roll must still count as
            // a single dodge.
            helper.assertTrue(cancels(DodgeRoll::onIncoming, hunter, bite, 4f),
                "a second blow inside the same roll was not avoided");
            helper.assertValueEqual(heard(hunter, "dodged"), 1L, "dodges counted for one roll");
            // flush drains the queued numbers, keyed by hunter UUID. Kind 3 is the dodge word.
            List<FeelNetwork.Num> numbers = FeelDamageNumbers.flush(null).getOrDefault(hunter.getUUID(), List.of());
            helper.assertTrue(numbers.stream().anyMatch(n -> n.kind() == 3),
                "an avoided blow sent no dodge word");

            // A fall and the void are not blows.
            helper.assertFalse(cancels(DodgeRoll::onIncoming, hunter, level.damageSources().fall(), 1f),
                "a roll avoided a fall");
            helper.assertFalse(cancels(DodgeRoll::onIncoming, hunter, level.damageSources().fellOutOfWorld(), 1f),
                "a roll avoided the void");
        } catch (RuntimeException problem) {
            // The hunter is released here only when the synchronous part fails. Otherwise it must
            // stay for the delayed check, and finish releases it there.
            GameTestSupport.release(hunter);
            throw problem;
        }

        // The window closes, the blow counts again.
        helper.runAfterDelay(9L, () -> finish(helper, () -> {
            helper.assertFalse(DodgeRoll.rolling(hunter), "the roll outlived its window");
            helper.assertFalse(cancels(DodgeRoll::onIncoming, hunter, level.damageSources().mobAttack(zombie), 4f),
                "a blow after the window was still avoided");
            helper.assertTrue(DodgeRoll.cooldownLeft(hunter) > 0, "the rest ran out with the window");
            // Drains the numbers left from this test so they do not reach the next one.
            FeelDamageNumbers.flush(null);
        }, hunter));
    }

    /** The parry deflects one frontal blow and staggers its giver; back blows and explosions land. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aParryTurnsAsideOneBlowFromTheFront(GameTestHelper helper) {
        listen();
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        var front = zombieAt(helper, hunter, 0, 1.5);
        var behind = zombieAt(helper, hunter, 0, -1.5);

        finish(helper, () -> {
            helper.assertValueEqual(Parry.request(hunter), Parry.Result.RAISED, "the parry did not rise");
            helper.assertValueEqual(Parry.request(hunter), Parry.Result.COOLDOWN, "a second press in the same tick");

            // A blow from behind, or an explosion, is not parried.
            helper.assertFalse(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(behind), 3f),
                "a blow from behind was parried");
            // The explosion comes from the front zombie, so it is refused for its kind of source,
            // not for its direction.
            helper.assertFalse(cancels(Parry::onIncoming, hunter, level.damageSources().explosion(front, front), 3f),
                "an explosion was parried");
            helper.assertTrue(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(front), 3f),
                "a blow from the front inside the window landed");
            helper.assertTrue(front.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN),
                "the parried zombie was not staggered");
            helper.assertValueEqual(heard(hunter, "parried"), 1L, "parries counted");
            // A successful parry leaves only a short cooldown on the key.
            helper.assertTrue(Parry.cooldownLeft(hunter) <= 10, "a parry rested the key like a miss");
            // The press is spent by its blow: a second blow inside it connects.
            helper.assertFalse(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(front), 3f),
                "a second blow inside the same press was parried too");
            FeelDamageNumbers.flush(null);
        }, hunter);
    }

    /**
     * A {@link fr.jallanor.slrdungeons.combat.feel.Peril} blow cannot be parried. A refused 危 blow
     * does not spend the press, so the next ordinary blow can still be turned aside.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aPerilCannotBeParried(GameTestHelper helper) {
        // listen() is not called because this test checks no signals.
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        finish(helper, () -> {
            DungeonMobEntity boss = build(helper,
                requireRank(DungeonRank.D, MobTier.BOSS), new BlockPos(1, 1, 1));
            // The boss stands 1.5 blocks along z, the same offset as the front zombie, with yaw
            // 180 so that it faces the hunter.
            boss.moveTo(hunter.getX(), hunter.getY(), hunter.getZ() + 1.5, 180f, 0f);
            boss.markPerilous(40);

            helper.assertValueEqual(Parry.request(hunter), Parry.Result.RAISED, "the parry did not rise");
            helper.assertFalse(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(boss), 3f),
                "a 危 blow was parried");
            // The refused blow must leave the press raised, or the ordinary blow below would find
            // nothing to parry.
            helper.assertTrue(Parry.raised(hunter),
                "the refused 危 blow spent the press");
            boss.clearPeril();
            helper.assertTrue(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(boss), 3f),
                "an ordinary blow from the same boss, inside the same press, was not parried");
            boss.discard();
            FeelDamageNumbers.flush(null);
        }, hunter);
    }

    /** A creature carries at most one 危, only bosses and mini-bosses carry one, and at least one does. */
    @GameTest(template = "gametest/platform", timeoutTicks = 200)
    public static void aKitHasOnePerilAtMost(GameTestHelper helper) {
        int bosses = 0;
        int withPeril = 0;
        for (CreatureDefinition def : CreatureRegistry.all()) {
            // Definitions with no registered entity type cannot be built, so they are skipped.
            if (CreatureRegistry.type(def.id()) == null) {
                continue; // no entity type registered for this id
            }
            var creature = GameTestSupport.build(helper, def, new BlockPos(1, 1, 1));
            var kit = creature.abilityController().abilities();
            long perils = kit.stream()
                .filter(ability -> fr.jallanor.slrdungeons.combat.feel.Peril.qualifies(creature, ability.spec(), kit))
                .count();
            boolean boss = def.tier() == MobTier.BOSS || def.tier() == MobTier.MINI_BOSS;
            // A boss or mini-boss may carry one peril; any other tier must carry none.
            helper.assertTrue(perils <= (boss ? 1 : 0),
                def.id() + " (" + def.tier().id() + ") has " + perils + " perils in a kit of " + kit.size());
            if (boss) {
                bosses++;
                // Each boss adds at most 1 here, so withPeril counts the bosses that carry a
                // peril.
                withPeril += perils;
            }
            creature.discard();
        }
        SlrLog.info("Peril: {} of {} bosses and mini-bosses carry a 危", withPeril, bosses);
        // Over the whole registry, at least one boss or mini-boss must carry a peril.
        helper.assertTrue(withPeril > 0, "no boss or mini-boss carries a 危 (" + bosses + " looked at)");
        helper.succeed();
    }

    /** A hit stop delays a pending blow; overlapping stops keep only the longest. */
    @GameTest(template = "gametest/platform")
    public static void aHitStopHoldsTheBlowBackOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var creature = build(helper, requireRank(DungeonRank.E, MobTier.NORMAL), new BlockPos(1, 1, 1));
        var target =
            net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
        if (target == null) {
            throw failure("could not build a zombie");
        }
        target.moveTo(creature.getX(), creature.getY(), creature.getZ() + 1.0, 0, 0);

        helper.assertTrue(creature.doHurtTarget(target), "the swing did not start");
        // ticksToBlow is the delay from the start of the swing to the moment its blow lands.
        int blow = creature.ticksToBlow();
        helper.assertTrue(blow > 0, "the swing lands " + blow + " ticks after it starts");

        creature.hitStop(3);
        // Overlapping stops take the longest, not the sum. For example, with blow = 6: a stop of 3
        // gives 9, a stop of 2 keeps 9, and a stop of 5 gives 11, not 14.
        helper.assertValueEqual(creature.ticksToBlow(), blow + 3, "the blow after a three-tick stop");

        // A shorter stop inside the first one adds nothing.
        creature.hitStop(2);
        helper.assertValueEqual(creature.ticksToBlow(), blow + 3, "the blow after a shorter stop inside the first");

        creature.hitStop(5);
        helper.assertValueEqual(creature.ticksToBlow(), blow + 5, "the blow after a longer stop over the first");

        creature.discard();
        target.discard();
        helper.succeed();
    }

    // --- posture & deathblows ---

    /**
     * Deflects fill a boss's posture until it breaks; ordinary creatures have no posture.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void deflectsBreakABossPosture(GameTestHelper helper) {
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        finish(helper, () -> {
            var boss = GameTestSupport.build(helper, requireRank(DungeonRank.D, MobTier.BOSS), new BlockPos(1, 1, 1));
            var grunt = GameTestSupport.build(helper, requireRank(DungeonRank.D, MobTier.NORMAL), new BlockPos(2, 1, 1));
            try {
                helper.assertTrue(Posture.has(boss), "a boss has no posture");
                helper.assertFalse(Posture.has(grunt), "an ordinary creature has a posture");

                boss.moveTo(hunter.getX(), hunter.getY(), hunter.getZ() + 1.5, 180f, 0f);
                helper.assertValueEqual(Parry.request(hunter), Parry.Result.RAISED, "the parry did not rise");
                helper.assertTrue(cancels(Parry::onIncoming, hunter, level.damageSources().mobAttack(boss), 3f),
                    "the boss's blow was not parried");
                // One deflect is one fifth of the bar.
                helper.assertTrue(Math.abs(boss.posture() - 20f) < 0.01f,
                    "a deflect left the boss at " + boss.posture() + " posture, not 20");

                // The fifth deflect breaks him, and the break is visible.
                for (int i = 2; i <= 4; i++) {
                    Posture.deflected(boss, hunter);
                }
                helper.assertFalse(boss.postureBroken(), "four deflects broke a boss");
                Posture.deflected(boss, hunter);
                helper.assertTrue(boss.postureBroken(), "five deflects did not break a boss");
                helper.assertValueEqual(boss.state(), MobState.STUNNED, "a broken boss's state");
                helper.assertValueEqual(boss.currentAction(), "broken", "a broken boss's clip");

                // Ordinary creatures have no posture to give.
                Posture.deflected(grunt, hunter);
                helper.assertTrue(grunt.posture() == 0f, "a deflect gave an ordinary creature posture");
            } finally {
                boss.discard();
                grunt.discard();
                FeelDamageNumbers.flush(null);
            }
        }, hunter);
    }

    /**
     * A swing connecting on a broken boss deals its deathblow: it takes the boss down to its next phase
     * without killing it, and resets the posture.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aDeathblowTakesABossToItsNextPhase(GameTestHelper helper) {
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        finish(helper, () -> {
            var boss = GameTestSupport.build(helper, requireRank(DungeonRank.C, MobTier.BOSS), new BlockPos(1, 1, 1));
            try {
                float max = boss.getMaxHealth();
                boss.setHealth(max);
                // The share of health the deathblow is expected to take, from the phase thresholds.
                float[] thresholds = boss.definition().phaseThresholds();
                // The share leaves health just under the first threshold, takes at least a
                // quarter, and never goes past the second threshold. For example, thresholds {0.7,
                // 0.4}: max(0.25, 0.31) = 0.31 and 1 - 0.41 = 0.59, so the share is 0.31 and 0.69
                // of max remains. With no thresholds the share is 0.3.
                float share = thresholds.length > 0
                    ? Math.min(Math.max(0.25f, 1f - thresholds[0] + 0.01f),
                        1f - (thresholds.length > 1 ? thresholds[1] + 0.01f : 0.01f))
                    : 0.3f;

                helper.assertTrue(Posture.breakPosture(boss, hunter), "the boss's posture would not break");
                // A blow the hunter never swung is not a deathblow.
                boss.hurt(hunter.damageSources().playerAttack(hunter), 1f);
                helper.assertTrue(boss.postureBroken(), "a blow never swung at the boss dealt its deathblow");

                // The hunter swung, and that swing lands.
                boss.setHealth(max);
                Posture.onSwing(hunter, boss);
                helper.assertTrue(boss.hurt(hunter.damageSources().playerAttack(hunter), 1f),
                    "the hunter's blow on a broken boss did not land");

                float expected = max * (1f - share);
                // The tolerance is 0.2% of max health.
                helper.assertTrue(Math.abs(boss.getHealth() - expected) < max * 0.002f,
                    "the deathblow left " + boss.getHealth() + " of " + max + ", not " + expected);
                helper.assertFalse(boss.postureBroken(), "the break outlived its deathblow");
                helper.assertTrue(boss.posture() == 0f, "the posture did not start over after the deathblow");
                helper.assertValueEqual(boss.currentAction(), "stagger", "the boss's clip after the deathblow");
                helper.assertTrue(boss.isAlive(), "a full-health boss died to one deathblow");
            } finally {
                boss.discard();
                FeelDamageNumbers.flush(null);
            }
        }, hunter);
    }

    /**
     * A deathblow swung at a broken elite ends it outright, with the hunter as the killer; an arrow does not.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aDeathblowEndsAnElite(GameTestHelper helper) {
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        finish(helper, () -> {
            // The first elite found, from the lowest rank up.
            CreatureDefinition kind = java.util.Arrays.stream(DungeonRank.values())
                .map(rank -> GameTestSupport.ofRank(rank, MobTier.ELITE)).flatMap(java.util.Optional::stream)
                .findFirst().orElseThrow(() -> failure("the roster has no elite at any rank"));
            var elite = GameTestSupport.build(helper, kind, new BlockPos(1, 1, 1));
            try {
                elite.setHealth(elite.getMaxHealth());
                helper.assertTrue(Posture.breakPosture(elite, hunter), "the elite's posture would not break");

                // An arrow does not deal the deathblow.
                var arrow =
                    net.minecraft.world.entity.EntityType.ARROW.create(level);
                // If no arrow could be created, the arrow check runs without a blow and only
                // confirms that the break still holds.
                if (arrow != null) {
                    arrow.setOwner(hunter);
                    elite.hurt(level.damageSources().arrow(arrow, hunter), 1f);
                    arrow.discard();
                }
                helper.assertTrue(elite.postureBroken(), "an arrow dealt a deathblow");

                Posture.onSwing(hunter, elite);
                elite.hurt(hunter.damageSources().playerAttack(hunter), 1f);
                helper.assertTrue(elite.isDeadOrDying(),
                    "a deathblow left an elite standing at " + elite.getHealth());
                // The kill must be credited to the hunter, not only land.
                helper.assertTrue(elite.getLastHurtByMob() == hunter, "the elite's death was not the hunter's");
            } finally {
                // Clear the drops the death spread over the floor.
                for (var item : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    elite.getBoundingBox().inflate(4))) {
                    item.discard();
                }
                elite.discard();
                FeelDamageNumbers.flush(null);
            }
        }, hunter);
    }

    /**
     * The bar refills only once its calm has come, more slowly for a wounded boss, and the
     * {@code slrPosture} rule switches posture off.
     */
    @GameTest(template = "gametest/platform")
    public static void aPostureRecoversAndCanBeSwitchedOff(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var boss = build(helper, requireRank(DungeonRank.D, MobTier.BOSS), new BlockPos(1, 1, 1));
        boss.setHealth(boss.getMaxHealth());

        // Before the calm tick, the bar does not refill.
        boss.setPosture(50f, boss.tickCount + 60);
        Posture.tick(boss);
        helper.assertTrue(boss.posture() == 50f, "the posture recovered before its calm");

        // Once calm, a healthy boss wins back a little under half a point per tick.
        boss.setPosture(50f, boss.tickCount);
        Posture.tick(boss);
        float healthy = 50f - boss.posture();
        // The upper bound of 0.5001 allows for float rounding above half a point.
        helper.assertTrue(healthy > 0.4f && healthy <= 0.5001f,
            "a healthy boss recovered " + healthy + " in a tick");

        // A wounded boss wins back less in the same calm.
        boss.setHealth(boss.getMaxHealth() * 0.2f);
        boss.setPosture(50f, boss.tickCount);
        Posture.tick(boss);
        float wounded = 50f - boss.posture();
        helper.assertTrue(wounded < healthy,
            "a wounded boss recovered as fast (" + wounded + ") as a healthy one");

        // With the rule off, no creature has a posture.
        var rule = level.getGameRules().getRule(SlrGameRules.POSTURE);
        // Game rules are level-wide, so the old value is restored in the finally block even when
        // the check fails.
        boolean was = rule.get();
        try {
            rule.set(false, level.getServer());
            helper.assertFalse(Posture.has(boss), "a boss has a posture with slrPosture off");
        } finally {
            rule.set(was, level.getServer());
            boss.discard();
        }
        helper.succeed();
    }

    // --- the swing's window ---

    /**
     * A swing can only start from a free stance: from any busy stance it is refused, leaves the
     * stance as it was and starts no wind-up.
     */
    @GameTest(template = "gametest/platform")
    public static void aSwingStartsOnlyFromAFreeStance(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var creature = build(helper, requireRank(DungeonRank.E, MobTier.NORMAL), new BlockPos(1, 1, 1));
        var target =
            net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
        if (target == null) {
            throw failure("could not build a zombie");
        }
        target.moveTo(creature.getX(), creature.getY(), creature.getZ() + 1.0, 0, 0);

        // Every busy stance refuses the swing.
        for (var stance : new MobState[] { MobState.PHASE_TRANSITION, MobState.STUNNED,
                                           MobState.SPECIAL_ATTACK, MobState.BASIC_ATTACK, MobState.RECOVERY }) {
            creature.setState(stance);
            helper.assertFalse(creature.doHurtTarget(target),
                "a swing started from " + stance);
            helper.assertValueEqual(creature.state(), stance, "the stance a refused swing left behind");
            helper.assertFalse(creature.swinging(),
                "a refused swing is winding up from " + stance);
        }

        // A free stance still swings.
        creature.setState(MobState.CHASE);
        helper.assertTrue(creature.doHurtTarget(target), "no swing from a chase");
        // An accepted swing moves the creature from CHASE to BASIC_ATTACK.
        helper.assertValueEqual(creature.state(), MobState.BASIC_ATTACK, "the stance of a swing");

        creature.discard();
        target.discard();
        helper.succeed();
    }

    // --- the collapsed number ---

    /**
     * Two blows dealt to one pig in one tick reach the hunter as a single {@link FeelNetwork.Num}
     * carrying the health lost. A blow taken sends its own number, and a hunter who switches dealt
     * numbers off is sent none.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aTicksBlowsAddUpToOneNumber(GameTestHelper helper) {
        ServerPlayer hunter = mockHunter(helper, GameType.SURVIVAL, HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        finish(helper, () -> {
            var pig =
                net.minecraft.world.entity.EntityType.PIG.create(level);
            if (pig == null) {
                throw failure("could not build a pig");
            }
            BlockPos at = helper.absolutePos(new BlockPos(4, 1, 6));
            pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            // Enough health that none of the blows below kills it.
            var health = pig.getAttribute(
                net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            if (health != null) {
                // A base health of 1000 keeps the pig alive through the 3, 4 and 1 point blows. A
                // pig without the attribute keeps its default.
                health.setBaseValue(1000);
            }
            pig.setHealth(pig.getMaxHealth());

            float full = pig.getHealth();
            // Drains numbers queued earlier so that only the blows below are counted.
            FeelDamageNumbers.flush(null);   // start from a clean tick

            pig.hurt(level.damageSources().playerAttack(hunter), 3f);
            // Without this reset, the pig's invulnerability frames would stop the 4-point blow
            // from landing in full.
            pig.invulnerableTime = 0;        // let the second blow land in the same tick
            pig.hurt(level.damageSources().playerAttack(hunter), 4f);

            // The loss is measured from health rather than taken as 7, because the number must
            // match the health actually lost.
            float lost = full - pig.getHealth();
            List<FeelNetwork.Num> dealt = FeelDamageNumbers.flush(null)
                .getOrDefault(hunter.getUUID(), List.of()).stream()
                .filter(n -> n.kind() == 0)
                .toList();

            helper.assertValueEqual(dealt.size(), 1, "numbers for two blows on one pig in one tick");
            helper.assertTrue(lost > 0 && Math.abs(dealt.get(0).amount() - lost) < 0.01f,
                "the pig's number reads " + dealt.get(0).amount() + " for " + lost + " health lost");

            // A blow the hunter takes sends a number of its own kind.
            var zombie = zombieAt(helper, hunter, 0, 1.5);
            // The damage handler is called directly with a Post event, so the hunter takes no real
            // damage.
            FeelDamageNumbers.onDamaged(new net.neoforged.neoforge.event.entity.living
                .LivingDamageEvent.Post(hunter,
                    new net.neoforged.neoforge.common.damagesource.DamageContainer(
                        level.damageSources().mobAttack(zombie), 2f)));
            List<FeelNetwork.Num> taken = FeelDamageNumbers.flush(null)
                .getOrDefault(hunter.getUUID(), List.of()).stream()
                .filter(n -> n.kind() == 1)
                .toList();
            helper.assertTrue(!taken.isEmpty(), "a blow taken sent no number");

            // With dealt numbers switched off, none is sent.
            FeelDamageNumbers.setPrefs(hunter, false, true, true);
            pig.invulnerableTime = 0;
            pig.hurt(level.damageSources().playerAttack(hunter), 1f);
            helper.assertTrue(FeelDamageNumbers.flush(null).getOrDefault(hunter.getUUID(), List.of()).stream()
                    .noneMatch(n -> n.kind() == 0),
                "a hunter who switched their numbers off was sent one");
        }, hunter);
    }

}
