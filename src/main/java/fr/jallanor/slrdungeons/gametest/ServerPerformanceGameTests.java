package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilityController;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Probes for the dungeon's own server-side hot paths.
 *
 * <p>Every assertion is about what actually reaches the player's end of the wire: the particle
 * packets of single bursts and of batched shapes, the ownership a soldier reads from its key, and
 * the ability cooldown timers.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ServerPerformanceGameTests {

    /**
     * Tests sharing this batch name run together as one group.
     */
    private static final String BATCH = "slrdungeons_server_perf";

    private ServerPerformanceGameTests() {}

    /**
     * A single {@code burstAt} and the same burst sent through a batch must produce the same lone
     * particle packet, a hazard's ring must arrive as exactly one bundle, and a slash must carry
     * its striker's facing.
     */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void shapesArriveAsOneBundleOfTheSamePackets(GameTestHelper ctx) {
        ServerPlayer player = GameTestSupport.mockHunter(ctx, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(ctx, () -> {
            ServerLevel level = ctx.getLevel();
            CreatureDefinition creature = GameTestSupport.smallest(MobTier.NORMAL)
                    .orElseThrow(() -> GameTestSupport.failure(
                            "The roster has no ordinary dungeon creature"));
            DungeonMobEntity wyrm = GameTestSupport.build(ctx, creature, GameTestSupport.SPOTS[0]);
            Vec3 at = ctx.absoluteVec(new Vec3(4.5, 1.25, 4.5));

            // Throws away whatever was already queued for the player, so the next drain holds only
            // the packets of this burst.
            drain(player);
            AbilityEffects.burstAt(wyrm, at, ParticleTypes.FLAME, 1, 0.05, 0.0);
            List<Object> fromBurstAt = drain(player);

            // The same burst goes through a batch and is flushed by send() before the player's
            // channel is read again.
            ParticleBatch batch = ParticleBatch.broadcast(level);
            AbilityEffects.burstAt(batch, at, ParticleTypes.FLAME, 1, 0.05, 0.0);
            batch.send();
            List<Object> fromBatch = drain(player);

            // assertTrue throws on failure, so the casts below only run once both lists hold
            // exactly one particle packet.
            ctx.assertTrue(fromBurstAt.size() == 1
                            && fromBurstAt.get(0) instanceof ClientboundLevelParticlesPacket,
                    "the single-send burstAt did not send exactly one particle packet: "
                            + fromBurstAt);
            ctx.assertTrue(fromBatch.size() == 1
                            && fromBatch.get(0) instanceof ClientboundLevelParticlesPacket,
                    "a batch holding one mote did not send it as a lone particle packet: "
                            + fromBatch);
            // Names the first field the two packets disagree on; null means every compared field
            // matches.
            String lost = difference(
                    (ClientboundLevelParticlesPacket) fromBurstAt.get(0),
                    (ClientboundLevelParticlesPacket) fromBatch.get(0));
            ctx.assertTrue(lost == null,
                    "the batched burstAt sent a different packet: " + lost);

            // A hazard's telegraph ring: twelve motes around the player, sent as one bundle.
            GroundHazardAbility hazard = new GroundHazardAbility(
                    AbilitySpec.rangedSpecial("perf_probe_hazard", 24, 20, 10, 400,
                            0.0, 16.0, 1),
                    4.0, 0.1, 10, 12.0, ParticleTypes.FLAME, null, null);
            // Clears anything left over from the batch step, so the ring is judged on its own
            // packets.
            drain(player);
            hazard.onTelegraphTick(wyrm, player, 1);
            List<Object> ring = drain(player);
            ctx.assertTrue(ring.size() == 1 && ring.get(0) instanceof ClientboundBundlePacket,
                    "a hazard's ring did not arrive as exactly one bundle: " + ring);
            int motes = 0;
            int stray = 0;
            for (Packet<?> packet : ((ClientboundBundlePacket) ring.get(0)).subPackets()) {
                // The getters return float, so the literals need the F suffix: 0.05 as a double
                // would never equal the widened float 0.05F. Height is exact, so the mote has to
                // sit at the player's Y plus 0.15.
                if (packet instanceof ClientboundLevelParticlesPacket mote
                        && mote.getParticle() == ParticleTypes.FLAME
                        && mote.getCount() == 1
                        && mote.getXDist() == 0.05F && mote.getYDist() == 0.025F
                        && mote.getZDist() == 0.05F && mote.getMaxSpeed() == 0.0F
                        && mote.getY() == player.getY() + 0.15) {
                    motes++;
                } else {
                    stray++;
                }
            }
            // Any sub-packet that fails the match counts as stray, so the bundle must hold the
            // ring motes and nothing else.
            ctx.assertTrue(motes == 12 && stray == 0,
                    "a hazard's ring bundle held " + motes + " ring motes and " + stray
                            + " other packets, not 12 and 0");

            // A slash drawn from a striker's facing sends that facing as the arc's yaw.
            wyrm.setYRot(90.0F);
            ParticleBatch slash = ParticleBatch.broadcast(level);
            CombatFx.slashFrom(slash, wyrm, 0.0, 2.0, 1.0);
            slash.send();
            List<Object> arc = drain(player);
            ctx.assertTrue(arc.size() == 1 && arc.get(0) instanceof ClientboundLevelParticlesPacket cut
                            && cut.getXDist() == (float) Math.toRadians(90.0),
                    "a slash from a striker facing west did not carry that yaw: " + arc);
        }, player);
    }

    /**
     * Pulls everything the player has been sent since it was read, leaving the channel empty.
     */
    private static List<Object> drain(ServerPlayer player) {
        List<Object> sent = new ArrayList<>();
        // Only an EmbeddedChannel queues outbound messages to be read back. Any other channel
        // gives an empty list, which the size checks then report as a failure.
        if (player.connection.getConnection().channel()
                instanceof EmbeddedChannel channel) {
            Object message;
            // Netty's readOutbound returns null once the queue is empty, which ends the loop.
            while ((message = channel.readOutbound()) != null) {
                sent.add(message);
            }
        }
        return sent;
    }

    /** The field two particle packets disagree on, or {@code null} when they are the same packet. */
    private static @Nullable String difference(ClientboundLevelParticlesPacket one,
                                               ClientboundLevelParticlesPacket two) {
        // Compared by reference. For a simple particle type such as FLAME, the options are the
        // shared type instance.
        if (one.getParticle() != two.getParticle()) {
            return "particle";
        }
        // Exact double comparison. Both sends use the same Vec3, so any rounding on one path shows
        // up as a position change.
        if (one.getX() != two.getX() || one.getY() != two.getY() || one.getZ() != two.getZ()) {
            return "position";
        }
        if (one.getXDist() != two.getXDist()
                || one.getYDist() != two.getYDist()
                || one.getZDist() != two.getZDist()) {
            return "spread";
        }
        if (one.getMaxSpeed() != two.getMaxSpeed()) {
            return "speed";
        }
        if (one.getCount() != two.getCount()) {
            return "count";
        }
        if (one.isOverrideLimiter() != two.isOverrideLimiter()) {
            return "long distance";
        }
        // Only one name is reported, in this order of checks, even when several fields differ.
        return null;
    }

    /**
     * The owner a shadow reports is always what the tag under its key says it is.
     */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void soldierOwnerIsAlwaysWhatItsKeySays(GameTestHelper ctx) {
        // create can return null, so it is checked before the shadow is used.
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get()
                .create(ctx.getLevel());
        if (shadow == null) {
            throw GameTestSupport.failure(
                    "The shadow type did not build a DungeonShadowEntity");
        }
        // The test writes into this tag and expects ownerId() to see it, so it relies on this
        // being the entity's live tag.
        CompoundTag data = shadow.getPersistentData();
        // Must match the key used in sameOwner.
        String key = "sl_shadow_owner";

        // With no key at all, the expected owner is null.
        sameOwner(ctx, shadow, "no key at all");

        UUID first = UUID.randomUUID();
        data.putUUID(key, first);
        sameOwner(ctx, shadow, "a first owner");
        // A second read with nothing changed must give the same answer as the first.
        sameOwner(ctx, shadow, "the same owner asked twice");
        ctx.assertTrue(first.equals(shadow.ownerId()),
                "ownerId() is not the owner that was written");

        // The owner is replaced outright.
        UUID second = UUID.randomUUID();
        data.putUUID(key, second);
        sameOwner(ctx, shadow, "a replaced owner");
        ctx.assertTrue(second.equals(shadow.ownerId()),
                "ownerId() kept the owner that was replaced");

        // Rewriting one word of the stored int array in place has to be noticed as well.
        ((IntArrayTag) Objects.requireNonNull(data.get(key))).getAsIntArray()[3] ^= 1;
        sameOwner(ctx, shadow, "an owner changed in place");
        ctx.assertTrue(!second.equals(shadow.ownerId()),
                "ownerId() missed a change made inside the same tag");

        // A value that is not an owner stops being one rather than leaving the last answer in
        // place.
        data.putIntArray(key, new int[]{1, 2, 3});
        sameOwner(ctx, shadow, "an int array of the wrong length");
        data.putString(key, "not an owner");
        sameOwner(ctx, shadow, "a string under the key");
        data.remove(key);
        sameOwner(ctx, shadow, "the key removed");
        ctx.succeed();
    }

    private static void sameOwner(GameTestHelper ctx, DungeonShadowEntity shadow, String state) {
        CompoundTag data = shadow.getPersistentData();
        String key = "sl_shadow_owner";
        // The expected value is read the same way a UUID is read from a tag: hasUUID first,
        // otherwise null.
        @Nullable UUID expected = data.hasUUID(key) ? data.getUUID(key) : null;
        @Nullable UUID actual = shadow.ownerId();
        ctx.assertTrue(Objects.equals(expected, actual),
                "after " + state + ", ownerId() read " + actual
                        + " where the key reads " + expected);
    }

    /**
     * Cooldowns count down tick by tick from a finished cast, a load, and a pause, and a reset
     * clears them.
     */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void abilityCooldownsCountDownFromEveryStart(GameTestHelper ctx) {
        CreatureDefinition creature = GameTestSupport.smallest(MobTier.NORMAL)
                .orElseThrow(() -> GameTestSupport.failure(
                        "The roster has no ordinary dungeon creature"));
        DungeonMobEntity self = GameTestSupport.build(ctx, creature, GameTestSupport.SPOTS[1]);
        AbilityController abilities = new AbilityController(0)
                .add(probe("perf_probe", 5))
                .add(probe("perf_other", 3));

        // A cast that just finished stands on cooldown from that tick, so an ability never
        // reads as back off cooldown before it has actually counted down.
        abilities.forceStart(self, "perf_probe", null);
        // After the interrupt the full 5 ticks stand: tick 1 leaves 4, and tick 5 leaves 0.
        abilities.interrupt(self);
        for (int tick = 1; tick <= 5; tick++) {
            abilities.tickTimers();
            expect(ctx, abilities, "perf_probe", 5 - tick, "a finished cast, tick " + tick);
        }
        // One more tick past zero must leave 0, never a negative remainder.
        abilities.tickTimers();
        expect(ctx, abilities, "perf_probe", 0, "a finished cast, once it has run out");

        // A loaded remainder is counted down from the tick it is loaded, not one short of it.
        CompoundTag saved = new CompoundTag();
        CompoundTag stored = new CompoundTag();
        stored.putInt("perf_probe", 2);
        stored.putInt("perf_other", 4);
        saved.put("AbilityCooldowns", stored);
        // Loads 2 and 4. Two ticks later that is 0 and 2, and two more bring the second to 0.
        abilities.load(saved);
        abilities.tickTimers();
        abilities.tickTimers();
        expect(ctx, abilities, "perf_probe", 0, "a loaded cooldown of 2 after two ticks");
        expect(ctx, abilities, "perf_other", 2, "a loaded cooldown of 4 after two ticks");
        abilities.tickTimers();
        abilities.tickTimers();
        expect(ctx, abilities, "perf_other", 0, "a loaded cooldown of 4 after four ticks");

        // A pause holds every ability for its full length.
        abilities.pauseAll(3);
        abilities.tickTimers();
        expect(ctx, abilities, "perf_probe", 2, "a pause of 3 after one tick");
        expect(ctx, abilities, "perf_other", 2, "a pause of 3 after one tick");
        abilities.tickTimers();
        abilities.tickTimers();
        expect(ctx, abilities, "perf_probe", 0, "a pause of 3 after three ticks");
        expect(ctx, abilities, "perf_other", 0, "a pause of 3 after three ticks");

        // A reset clears even a fresh pause, and the following tick must not bring anything back.
        abilities.pauseAll(3);
        abilities.resetCooldowns();
        expect(ctx, abilities, "perf_probe", 0, "a reset");
        abilities.tickTimers();
        expect(ctx, abilities, "perf_other", 0, "a tick after a reset");
        ctx.succeed();
    }

    /** A two-arrow volley fires two arrows, however long its execute phase runs. */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void aVolleyFiresItsConfiguredArrows(GameTestHelper ctx) {
        CreatureDefinition creature = GameTestSupport.smallest(MobTier.NORMAL)
                .orElseThrow(() -> GameTestSupport.failure("The roster has no ordinary dungeon creature"));
        DungeonMobEntity self = GameTestSupport.summon(ctx, creature, GameTestSupport.SPOTS[1], 0);
        DungeonMobEntity target = GameTestSupport.summon(ctx, creature, GameTestSupport.SPOTS[2], 0);
        // Execute runs 10 ticks with an arrow every 2: offsets 2, 4, 6 and 8 would all fire.
        VolleyAbility volley = new VolleyAbility(AbilitySpec.rangedSpecial("perf_volley", 0, 10, 0, 0, 0.0, 16.0, 1),
                1.0, 2, 1.5F, 0.0F, 2, null, null);
        volley.onExecute(self, target);
        for (int tick = 1; tick < 10; tick++) {
            volley.onExecuteTick(self, target, tick);
        }
        List<Arrow> arrows = ctx.getLevel().getEntitiesOfClass(Arrow.class, ctx.getBounds().inflate(1.0D));
        arrows.forEach(Arrow::discard);
        ctx.assertTrue(arrows.size() == 2, "a two-arrow volley fired " + arrows.size() + " arrows");
        ctx.succeed();
    }

    /**
     * The cooldown length goes in as the sixth AbilitySpec argument. Execution does nothing.
     */
    private static MobAbility probe(String id, int cooldownTicks) {
        return new MobAbility(new AbilitySpec(id, AbilitySpec.animationFor(id),
                0, 1, 0, cooldownTicks, 0.0, 4.0, 1, false)) {
            @Override
            public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
                // Only the timer is under test here.
            }
        };
    }

    private static void expect(GameTestHelper ctx, AbilityController abilities,
                               String id, int remaining, String state) {
        CompoundTag tag = new CompoundTag();
        abilities.save(tag);
        // getInt returns 0 for a missing key, so an ability absent from the save reads the same as
        // one with no cooldown left.
        int saved = tag.getCompound("AbilityCooldowns").getInt(id);
        ctx.assertTrue(saved == remaining, id + " has " + saved
                + " ticks of cooldown left after " + state + ", expected " + remaining);
    }
}
