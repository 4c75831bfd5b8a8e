package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.cinematic.BossArrival;
import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.cinematic.SummonEffect;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.CinematicNetwork;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Protection, the boss's arrival and the cinematic payload - the server-side logic
 * that decides whether a hunter's camera may be taken.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class CinematicGameTests {

    /** The persisted flag that marks a hunter's cinematics as switched off. */
    private static final String TAG_OFF = "slrdungeons_cinematics_off";

    private CinematicGameTests() {
    }

    /**
     * Feeds a 1-point hit straight to Cinematics.onIncomingDamage instead of dealing real damage,
     * so the fight and pvp bookkeeping is exercised without the hunter's health or death getting
     * in the way.
     */
    private static void hurt(ServerPlayer hunter, DamageSource source) {
        Cinematics.onIncomingDamage(new LivingIncomingDamageEvent(hunter, new DamageContainer(source, 1f)));
    }

    // ---- the switch --------------------------------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void ownSwitchIsPersistedAndRespected(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // A fresh hunter has cinematics on by default.
            helper.assertTrue(Cinematics.wants(hunter), "a new hunter's cinematics are not on");

            // Switching off takes at once, and the answer is kept where a death
            // cannot reach it.
            Cinematics.setWanted(hunter, false);
            // Switching off has to show at once through wants, with no tick in between.
            helper.assertTrue(!Cinematics.wants(hunter), "switching cinematics off did not take");
            // The flag must sit in the persisted compound; anywhere else a death would reset it
            // and cinematics would come back on.
            helper.assertTrue(GameTestSupport.persisted(hunter).getBoolean(TAG_OFF),
                    "the switch is not in PlayerPersisted, so a death would turn it back on");
            helper.assertTrue(!Cinematics.canShow(hunter),
                    "a hunter who switched cinematics off can be shown one");

            // And it turns back on when the hunter wants it back.
            Cinematics.setWanted(hunter, true);
            // Switching back on must remove the key, not store false, so contains is what is
            // checked here.
            helper.assertTrue(Cinematics.wants(hunter)
                            && !GameTestSupport.persisted(hunter).contains(TAG_OFF),
                    "switching cinematics back on left the flag behind");
        }, hunter);
    }

    /** A shadow summoned beside two hunters sounds only for the one who watches cinematics. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void summonSoundSkipsAHunterWhoSwitchedOff(GameTestHelper helper) {
        ServerPlayer watcher = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerPlayer away = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 3));
        GameTestSupport.finish(helper, () -> {
            Cinematics.setWanted(away, false);
            sounds(watcher);
            sounds(away);
            SummonEffect.play(helper.getLevel(), GameTestSupport.create(helper, EntityType.ZOMBIE,
                    new BlockPos(5, 1, 5)), null);
            helper.assertTrue(sounds(watcher) == 1, "the watching hunter did not hear the summon");
            helper.assertTrue(sounds(away) == 0, "a hunter who switched cinematics off heard the summon");
        }, watcher, away);
    }

    /** How many sounds the player was sent since the last call. */
    private static int sounds(ServerPlayer player) {
        int heard = 0;
        if (player.connection.getConnection().channel() instanceof EmbeddedChannel channel) {
            for (Object sent; (sent = channel.readOutbound()) != null; ) {
                if (sent instanceof ClientboundSoundPacket) heard++;
            }
        }
        return heard;
    }

    // ---- the camera at rest ------------------------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void takenCameraProtectionIsNarrow(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerPlayer rival = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 3));
        GameTestSupport.finish(helper, () -> {
            ServerLevel level = helper.getLevel();
            // Every time in this test is counted from the level's game time, so the windows below
            // are plain tick offsets from now.
            long now = level.getGameTime();
            DamageSource world = level.damageSources().generic();
            DamageSource duel = level.damageSources().playerAttack(rival);
            DamageSource theVoid = level.damageSources().fellOutOfWorld();

            // An id the server never offered is nobody's camera.
            helper.assertTrue(!Cinematics.cameraTaken(hunter, 900_001, now),
                    "a camera taken for a scene the server never offered was protected");
            // With no offer recorded, even generic damage goes through.
            helper.assertTrue(!Cinematics.shields(hunter, world, now),
                    "an unprotected hunter was shielded");

            // A scene is offered; the watching hunter is shielded, but not from
            // a player or the void.
            Cinematics.recordOffer(hunter, 900_002, 200, now);
            // The first cameraTaken for an offered id succeeds; the check at now + 2 shows the
            // same id is refused afterwards.
            helper.assertTrue(Cinematics.cameraTaken(hunter, 900_002, now), "an offered scene was not protected");
            // Shielding is checked one tick after the camera was taken, once protection is
            // running.
            helper.assertTrue(Cinematics.shields(hunter, world, now + 1), "a watching hunter was not shielded");
            // A blow from a player must still land on a watching hunter.
            helper.assertTrue(!Cinematics.shields(hunter, duel, now + 1), "a player's blow was refused");
            // Falling out of the world must still land, or a watching hunter could be held in the
            // void.
            helper.assertTrue(!Cinematics.shields(hunter, theVoid, now + 1), "the void was refused");

            // Protection is capped at four seconds, however long the scene.
            helper.assertTrue(Cinematics.shields(hunter, world, now + 80 - 1),
                    "protection ended before four seconds");
            // 80 ticks is four seconds at 20 ticks a second. The hunter is still shielded at now +
            // 79 and not at now + 80, although this offer asked for 200 ticks.
            helper.assertTrue(!Cinematics.shields(hunter, world, now + 80),
                    "a 200-tick scene was protected past the four-second cap");
            // Each offer is used up by the first cameraTaken, so one offer gives one stretch of
            // protection.
            helper.assertTrue(!Cinematics.cameraTaken(hunter, 900_002, now + 2),
                    "one offer was protected twice");

            // An offer is never honoured after its window.
            Cinematics.recordOffer(hunter, 900_003, 40, now);
            // An offer of 40 ticks made at now is refused by now + 201.
            helper.assertTrue(!Cinematics.cameraTaken(hunter, 900_003, now + 200 + 1),
                    "an offer was honoured after its window");

            // A scene's release says whose it is: a stale release can never end
            // the protection of a later scene.
            Cinematics.recordOffer(hunter, 900_004, 40, now);
            helper.assertTrue(Cinematics.cameraTaken(hunter, 900_004, now), "a fresh offer was not protected");
            // 900_002 is an older scene than 900_004, so its release must leave the newer
            // protection in place.
            Cinematics.cameraReleased(hunter, 900_002);
            helper.assertTrue(Cinematics.isProtected(hunter, now + 1),
                    "a stale release ended the protection of a later scene");
            Cinematics.cameraReleased(hunter, 900_004);
            // Only the release carrying the current scene's id ends protection.
            helper.assertTrue(!Cinematics.isProtected(hunter, now + 1),
                    "releasing the camera did not end protection");
        }, hunter, rival);
    }

    // ---- an offer never lands inside a fight -------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aFightEndsAndTheCameraComesBack(GameTestHelper helper) {
        // A second hunter to deal a player's blow.
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerPlayer rival = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 3));
        GameTestSupport.finish(helper, () -> {
            ServerLevel level = helper.getLevel();
            // The fight and pvp windows run on level game time; the failure message below ties an
            // unclosed window to tickCount.
            long now = level.getGameTime();

            // A hunter who has never been touched is not fighting.
            helper.assertTrue(!Cinematics.inFight(hunter, 100, now),
                    "a hunter who has never been touched was counted as fighting");

            // A blow lands: that hunter is fighting.
            Zombie biter = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 2));
            // A mob's blow marks the hunter as fighting from this tick, and the camera is then
            // refused.
            hurt(hunter, level.damageSources().mobAttack(biter));
            helper.assertTrue(Cinematics.inFight(hunter, 100, now),
                    "a hunter bitten this tick is not counted as fighting");
            // And the camera is left alone while the fight lasts.
            helper.assertTrue(!Cinematics.mayTakeCamera(hunter, 100, now + 1),
                    "a camera was taken from a hunter mid-fight");

            // Out of the fight once the window has passed.
            helper.assertTrue(!Cinematics.inFight(hunter, 100, now + 100),
                    "the fight window never closed - this is the tickCount bug, back again");

            // A blow from another hunter counts as pvp, for a limited window.
            hurt(hunter, level.damageSources().playerAttack(rival));
            // Only a player's blow is checked as pvp here; it counts at the tick it lands and is
            // over by now + 100.
            helper.assertTrue(Cinematics.pvpRecently(hunter, now),
                    "a blow from another hunter did not count as pvp");
            helper.assertTrue(!Cinematics.pvpRecently(hunter, now + 100),
                    "the pvp window never closed");
        }, hunter, rival);
    }

    // ---- the boss's arrival ------------------------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void bossArrivalIsOncePerHunterAndReleases(GameTestHelper helper) {
        // orElseThrow stops the test at once when no boss is registered, since nothing below can
        // run without one.
        CreatureDefinition definition = GameTestSupport.smallest(MobTier.BOSS)
                .orElseThrow(() -> GameTestSupport.failure("no boss is registered"));
        DungeonMobEntity creature = GameTestSupport.summon(helper, definition, new BlockPos(3, 1, 3), 0);
        // The pattern binding gives the DungeonBossEntity that BossArrival needs; any other
        // creature fails the test.
        if (!(creature instanceof DungeonBossEntity boss)) {
            throw GameTestSupport.failure(definition.id() + " is not a DungeonBossEntity");
        }
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            long now = helper.getLevel().getGameTime();

            // An untouched boss is not fighting.
            helper.assertTrue(!BossArrival.fighting(boss, now),
                    "an untouched boss counts as fighting");

            // The predicate keeps only this hunter, so other players in the level do not change
            // the result.
            List<ServerPlayer> first = BossArrival.watchers(boss, player -> player == hunter);
            helper.assertTrue(first.contains(hunter), "a hunter standing in the room is not a watcher");
            // introduce records the watchers, sets the announced flag and stops the boss's AI; the
            // three checks after it look at each of those.
            BossArrival.introduce(boss, first, now);

            helper.assertTrue(BossArrival.seen(boss).contains(hunter.getUUID()),
                    "the watcher was not remembered");
            // The boss's own announced flag must be set, so BossIntroduction's card does not play
            // over the arrival.
            helper.assertTrue(boss.getPersistentData().getBoolean("slrdungeons_announced"),
                    "BossIntroduction's card was not silenced");
            helper.assertTrue(boss.isNoAi(), "the boss does not hold still during its arrival");

            // Once per hunter who has not met this boss yet.
            helper.assertTrue(BossArrival.watchers(boss, player -> player == hunter).isEmpty(),
                    "the arrival would play twice for the same hunter");

            // The boss is held during its arrival and let go after it.
            helper.assertTrue(!BossArrival.releaseIfDue(boss, now + 10)
                            && boss.isNoAi(),
                    "the boss was let go in the middle of its arrival");
            // releaseIfDue returns true only on the call that lets the boss go. The arrival is
            // still running at now + 10 and over by now + 60.
            helper.assertTrue(BossArrival.releaseIfDue(boss, now + 60)
                            && !boss.isNoAi(),
                    "the boss was not let go after its arrival");

            // A wounded boss counts as fighting.
            boss.setHealth(boss.getMaxHealth() * 0.5f);
            // The time is still now; half health alone is enough to count as fighting.
            helper.assertTrue(BossArrival.fighting(boss, now), "a wounded boss does not count as fighting");

            // The boss is removed by hand so it does not stay in the level after the test.
            boss.discard();
        }, hunter);
    }

    // ---- the wire ----------------------------------------------------------

    @GameTest(template = "gametest/platform")
    public static void playPayloadRoundTrips(GameTestHelper helper) {
        // The registry access is needed for the Component fields. The buffer is released in the
        // finally block, so it is freed even when an assertion throws.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            // Every field has to survive the round trip unchanged.
            CinematicNetwork.Play sent = new CinematicNetwork.Play(
                    7, Cinematics.Kind.ARISE.ordinal(), true, 42, 1.5, 64.0, -3.25,
                    Component.translatable("cinematic.slrdungeons.arise.kicker"),
                    Component.literal("ARISE"),
                    Component.translatable("cinematic.slrdungeons.window.header"),
                    0x6A1BB5,
                    50, List.of(new Vec3(1, 2, 3), new Vec3(-4, 5.5, 6)));
            CinematicNetwork.Play.STREAM_CODEC.encode(buffer, sent);
            CinematicNetwork.Play read = CinematicNetwork.Play.STREAM_CODEC.decode(buffer);

            // This is the whole field-by-field check, so it is only as strict as Play's equals.
            helper.assertTrue(read.equals(sent), "the payload came back as " + read);
            // No bytes may be left over: the decoder must read exactly what the encoder wrote.
            helper.assertTrue(buffer.readableBytes() == 0, "the payload left bytes unread");

            // More points than the payload carries are clamped, not refused.
            buffer.clear();
            // Forty points is more than the 16 the payload carries.
            List<Vec3> many = new ArrayList<>();
            for (int index = 0; index < 40; index++) {
                many.add(new Vec3(index, 0, 0));
            }
            CinematicNetwork.Play.STREAM_CODEC.encode(buffer, new CinematicNetwork.Play(
                    8, 1, false, -1, 0, 0, 0,
                    Component.empty(), Component.empty(), Component.empty(), 0,
                    50, many));
            CinematicNetwork.Play clamped = CinematicNetwork.Play.STREAM_CODEC.decode(buffer);
            // The -1 entity id must come back unchanged next to the clamped list.
            helper.assertTrue(clamped.points().size() == 16 && clamped.entityId() == -1,
                    "forty souls were not clamped to 16");
        } finally {
            buffer.release();
        }
        // Only reached when the try block raised nothing.
        helper.succeed();
    }
}
