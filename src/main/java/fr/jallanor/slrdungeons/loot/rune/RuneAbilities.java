/*
 * Turns the RuneSkill entries into SoloCraft instant abilities and carries out each one on the
 * server. register() hands every skill to define() with a cost, a cooldown in ticks and one of the
 * private executor methods. When an ability fires, its method reads the player from the context
 * and works on the player's server level with effects, damage, teleports, particles and sounds,
 * using shared helpers to find a looked-at target, a clear landing spot, or the player's own
 * shadows. Bloodlust alone leaves state behind: an end tick in the player's persistent data and a
 * transient attack-speed modifier, which the two event handlers read to heal on hits and to remove
 * the modifier after that tick.
 */
package fr.jallanor.slrdungeons.loot.rune;

import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.api.AbilityCost;
import net.solocraft.api.skill.AbilityExecutor;
import net.solocraft.api.skill.HunterAbility;
import net.solocraft.api.skill.HunterAbilityRegistry;

/**
 * The seven rune skills, registered as SoloCraft instant abilities.
 *
 * Bloodlust additionally relies on the two event handlers at the bottom: one
 * returns health on hits, the other removes the faster swing once it ends.
 */
public final class RuneAbilities {

    /** Shadow step, in blocks. */
    private static final double STEP_RANGE = 10.0;

    /** Bloodlust: ten seconds, returning a fifth of the damage you land as health. */
    private static final int BLOODLUST_TICKS = 20 * 10;
    /**
     * Applied to the damage left after reductions in onBloodlustHit: a hit that finally deals 10
     * returns 2 health.
     */
    private static final float BLOODLUST_SHARE = 0.20f;
    /**
     * Persistent-data key holding the game tick at which Bloodlust ends; a missing key reads as 0,
     * which no game time is below, so bloodlusting is then false.
     */
    private static final String BLOODLUST_UNTIL = "slrdungeons_bloodlust_until";

    private RuneAbilities() {}

    /**
     * All the defines share one try, so a failure part way leaves the earlier skills registered
     * and skips the later ones; catching LinkageError as well means an API class that cannot be
     * loaded is logged instead of thrown out of mod setup.
     */
    public static void register() {
        try {
            // Cooldowns are in ticks: 20 * 8 is eight seconds at the usual 20 ticks a second, up
            // to 20 * 45 for Monarch's Call.
            define(RuneSkill.SHADOW_STEP, AbilityCost.LOW, 20 * 8, RuneAbilities::shadowStep);
            define(RuneSkill.RUPTURE, AbilityCost.LOW, 20 * 6, RuneAbilities::rupture);
            define(RuneSkill.STORMCALL, AbilityCost.MEDIUM, 20 * 15, RuneAbilities::stormcall);
            define(RuneSkill.BULWARK, AbilityCost.MEDIUM, 20 * 20, RuneAbilities::bulwark);
            define(RuneSkill.BLOODLUST, AbilityCost.MEDIUM, 20 * 25, RuneAbilities::bloodlust);
            define(RuneSkill.DOMINION, AbilityCost.HIGH, 20 * 30, RuneAbilities::dominion);
            define(RuneSkill.MONARCHS_CALL, AbilityCost.HIGH, 20 * 45, RuneAbilities::monarchsCall);
            // Only reached when every define above returned, so the enum's length matches what was
            // registered.
            SlrLog.debug("registered {} rune skills with SoloCraft", RuneSkill.values().length);
        } catch (final RuntimeException | LinkageError problem) {
            // Never let this stop the rest of the mod.
            SlrLog.warn("could not register rune skills: {}", problem.toString());
        }
    }

    private static void define(
            final RuneSkill skill, final AbilityCost cost, final int cooldown, final AbilityExecutor executor) {
        // The ability id is slrdungeons:<skill id>, and its texts and colour come straight from
        // the enum, so changing a RuneSkill entry changes what SoloCraft shows.
        final HunterAbility ability = HunterAbility.instant(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", skill.id()),
                skill.displayName(),
                skill.summary(),
                skill.detail(),
                skill.accent(),
                cost,
                cooldown,
                null);
        // The executor passed in is what SoloCraft calls with an AbilityContext when the player
        // uses this ability.
        HunterAbilityRegistry.register(ability, executor);
    }

    // --- Shadow Step ------------------------------------------------------

    /** Step behind what you are looking at, or, failing that, ten blocks ahead. */
    private static void shadowStep(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();

        // Reach is STEP_RANGE, so the target branch only applies to something within ten blocks.
        final LivingEntity target = lookedAt(player, STEP_RANGE);
        // "Behind" means 1.5 blocks against the target's own facing, pitch included. Without a
        // target, the step follows the player's look, so looking up or down moves the player
        // vertically as well, stopping short of blocks in the way.
        final Vec3 destination =
                target != null
                        ? target.position().add(target.getLookAngle().scale(-1.5))
                        : clearStep(player, STEP_RANGE);

        // Smoke at the departure point has to be sent before teleportTo, while position() is still
        // the old spot.
        smoke(player.serverLevel(), player.position());
        player.teleportTo(destination.x, destination.y, destination.z);
        smoke(player.serverLevel(), destination);
        // A null player argument sends the sound to every nearby player, the caster included.
        player
                .serverLevel()
                .playSound(
                        null,
                        BlockPos.containing(destination),
                        ModSounds.FX_TELEPORT.get(),
                        SoundSource.PLAYERS,
                        0.8f,
                        1.4f);
    }

    // --- Rupture ----------------------------------------------------------

    /** Wither onto whatever you are looking at. */
    private static void rupture(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        // Rupture has a shorter reach than the other targeted skills; with nothing within six
        // blocks the method returns before any effect, particle or sound.
        final LivingEntity target = lookedAt(player, 6.0);
        if (target == null) {
            return;
        }
        // Amplifier 1 is Wither II for 160 ticks; addEffect with an equal or stronger effect
        // already present refreshes it, matching the skill's detail text.
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 8, 1, false, true));
        // Particles rise from 60% of the target's height so they sit around its body rather than
        // at its feet.
        player
                .serverLevel()
                .sendParticles(
                        ParticleTypes.CRIT,
                        target.getX(),
                        target.getY() + target.getBbHeight() * 0.6,
                        target.getZ(),
                        24,
                        0.4,
                        0.5,
                        0.4,
                        0.1);
        player
                .serverLevel()
                .playSound(
                        null,
                        target.blockPosition(),
                        ModSounds.FX_SWEEP.get(),
                        SoundSource.PLAYERS,
                        0.9f,
                        0.86f);
    }

    // --- Stormcall --------------------------------------------------------

    /** A bolt onto what you are looking at - or wherever it ends. */
    private static void stormcall(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        // With no entity within 24 blocks, the bolt lands 20 blocks along the look from the feet,
        // without any check against blocks in the way.
        final LivingEntity looked = lookedAt(player, 24.0);
        final Vec3 where =
                looked != null ? looked.position() : player.position().add(player.getLookAngle().scale(20.0));

        final ServerLevel level = player.serverLevel();
        // The damage box is this one block cell grown by 3 on every side, a 7 by 7 by 7 box, so
        // its corners reach further than three blocks.
        final BlockPos at = BlockPos.containing(where);

        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                where.x,
                where.y + 1.0,
                where.z,
                80,
                0.6,
                2.5,
                0.6,
                0.2);
        level.playSound(null, at, ModSounds.FX_EXPLOSION.get(), SoundSource.PLAYERS, 3.0f, 1.0f);

        // A player-attack source makes the caster the damage's entity, so these hits also count
        // toward onBloodlustHit's heal while Bloodlust runs.
        final var source = player.damageSources().playerAttack(player);
        for (final LivingEntity caught : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(at).inflate(3.0),
                victim -> victim != player && victim.isAlive() && !isAlly(player, victim))) {
            caught.hurt(source, 14f);
        }
    }

    // --- Bulwark ---------------------------------------------------------

    /** Six seconds of turning most things aside. */
    private static void bulwark(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        // Amplifier 2 is Resistance III, which cuts incoming damage by 20% a level, giving the
        // sixty per cent the skill describes, for 120 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 6, 2, false, true));
        player
                .serverLevel()
                .sendParticles(
                        ParticleTypes.ENCHANTED_HIT,
                        player.getX(),
                        player.getY() + 1.0,
                        player.getZ(),
                        30,
                        0.6,
                        0.9,
                        0.6,
                        0.05);
        player
                .serverLevel()
                .playSound(
                        null,
                        player.blockPosition(),
                        ModSounds.FX_CLANG.get(),
                        SoundSource.PLAYERS,
                        1.0f,
                        0.86f);
    }

    // --- Bloodlust --------------------------------------------------------

    private static final UUID BLOODLUST_SWING = UUID.fromString("5f2b6c41-9d3a-4f18-8b2e-1c7a90d4e6b3");

    /**
     * Ten seconds where what you land comes back to you. The end time is kept
     * in the player's persistent data for the event handlers below.
     */
    private static void bloodlust(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        // The end is now plus 200 ticks; recasting overwrites it, so a second cast restarts the
        // full ten seconds.
        player.getPersistentData().putLong(BLOODLUST_UNTIL, player.serverLevel().getGameTime() + BLOODLUST_TICKS);

        // Faster swings while it lasts; removed again by onBloodlustTick.
        final AttributeInstance swing = player.getAttribute(Attributes.ATTACK_SPEED);
        // The id check keeps a recast from adding a second modifier under the same id; the
        // existing one simply stays until onBloodlustTick removes it.
        if (swing != null && swing.getModifier(swingId()) == null) {
            // ADD_MULTIPLIED_BASE adds 40% of the base value: a base attack speed of 4.0 gains
            // 1.6.
            swing.addTransientModifier(
                    new AttributeModifier(swingId(), 0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }

        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, BLOODLUST_TICKS, 0, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, BLOODLUST_TICKS, 0, false, true));
        player
                .serverLevel()
                .sendParticles(
                        ParticleTypes.DAMAGE_INDICATOR,
                        player.getX(),
                        player.getY() + 1.0,
                        player.getZ(),
                        20,
                        0.5,
                        0.8,
                        0.5,
                        0.02);
        player
                .serverLevel()
                .playSound(
                        null,
                        player.blockPosition(),
                        ModSounds.FX_ROAR.get(),
                        SoundSource.PLAYERS,
                        0.8f,
                        1.3f);
    }

    // --- Dominion --------------------------------------------------------

    /** Throw away everything close, and slow what is left standing. */
    private static void dominion(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        final ServerLevel level = player.serverLevel();

        final var source = player.damageSources().playerAttack(player);
        // The search is a box eight blocks out from the player's own box, not a sphere, with the
        // same victim rules as Stormcall.
        for (final LivingEntity caught : level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(8.0),
                victim -> victim != player && victim.isAlive() && !isAlly(player, victim))) {
            // A victim standing exactly on the player gives a zero vector after normalize, so it
            // is pushed straight up only.
            final Vec3 away = caught.position().subtract(player.position()).normalize();
            // push adds to current velocity: 1.2 blocks per tick of horizontal speed away from the
            // player and 0.45 upward, the same for every victim.
            caught.push(away.x * 1.2, 0.45, away.z * 1.2);
            // Marks the velocity change to be sent to the client, without which pushed players
            // would not see the knockback.
            caught.hurtMarked = true;
            // Slowness II for 100 ticks, applied before the damage so it stays on victims that
            // survive the hit.
            caught.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 5, 1, false, true));
            caught.hurt(source, 8f);
        }

        level.sendParticles(
                ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.5, player.getZ(), 12, 3.0, 0.4, 3.0, 0.0);
        level.playSound(
                null,
                player.blockPosition(),
                ModSounds.FX_EXPLOSION.value(),
                SoundSource.PLAYERS,
                1.4f,
                0.82f);
    }

    // --- Monarch's Call --------------------------------------------------

    /** Your shadows, harder and quicker, for fifteen seconds. Not beyond thirty blocks. */
    private static void monarchsCall(final AbilityExecutor.AbilityContext context) {
        final ServerPlayer player = context.player();
        final ServerLevel level = player.serverLevel();

        // Only living shadows whose ownerId is this player's UUID and that lie within 30 blocks of
        // the player's box are gathered.
        final List<DungeonShadowEntity> army = level.getEntitiesOfClass(
                DungeonShadowEntity.class,
                player.getBoundingBox().inflate(30.0),
                shadow -> shadow.isAlive() && player.getUUID().equals(shadow.ownerId()));

        for (final DungeonShadowEntity shadow : army) {
            shadow.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 15, 1, false, true));
            shadow.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 15, 1, false, true));
            shadow.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 15, 0, false, true));
            level.sendParticles(
                    ParticleTypes.SOUL,
                    shadow.getX(),
                    shadow.getY() + shadow.getBbHeight(),
                    shadow.getZ(),
                    12,
                    0.3,
                    0.4,
                    0.3,
                    0.02);
        }

        level.playSound(
                null,
                player.blockPosition(),
                ModSounds.FX_DARK_RISE.get(),
                SoundSource.PLAYERS,
                0.7f,
                1.27f);
        SlrLog.debug("{} called {} shadow(s)", player.getGameProfile().getName(), army.size());
    }

    // --- Shared ----------------------------------------------------------

    /** What the player is looking at, within reach, or null. */
    private static LivingEntity lookedAt(final ServerPlayer player, final double reach) {
        final Vec3 eyes = player.getEyePosition();
        final Vec3 end = eyes.add(player.getLookAngle().scale(reach));
        // Among living entities other than the player in the search box, this returns the one
        // whose slightly inflated hitbox the eye-to-end segment crosses nearest, within reach
        // squared.
        final EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player,
                eyes,
                end,
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(reach)).inflate(1.0),
                candidate -> candidate instanceof LivingEntity && candidate != player,
                reach * reach);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static boolean isAlly(final ServerPlayer player, final Entity other) {
        // Only the player's own shadows count as allies; everything else, other players included,
        // is a valid victim.
        return other instanceof DungeonShadowEntity shadow && player.getUUID().equals(shadow.ownerId());
    }

    /** Where a step along the look can end without passing or landing inside blocks. */
    private static Vec3 clearStep(final ServerPlayer player, final double range) {
        final Vec3 look = player.getLookAngle();
        final Vec3 eyes = player.getEyePosition();
        // Ray from the eyes along the look against collision shapes, ignoring fluids, to find the
        // first wall within range.
        final BlockHitResult wall = player.serverLevel().clip(new ClipContext(
                eyes, eyes.add(look.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A hit pulls back half a block and never below zero: a wall 4.2 blocks from the eyes
        // gives a reach of 3.7.
        double reach = wall.getType() == HitResult.Type.MISS
                ? range
                : Math.max(0.0, wall.getLocation().distanceTo(eyes) - 0.5);
        // Steps back in half-block steps until a spot is free: from 3.7 it tries 3.7, 3.2, and so
        // on down to 0.2.
        for (; reach > 0.0; reach -= 0.5) {
            // The offset is laid from the feet, not the eyes, so the whole player box is what gets
            // tested.
            final Vec3 to = player.position().add(look.scale(reach));
            // A downward look sinks the step into the ground, so it may rise onto it, up to two blocks.
            for (double y = to.y; y <= Math.floor(to.y) + 2.0; y = Math.floor(y) + 1.0) {
                // The player's box is moved to the candidate spot and checked against blocks and
                // colliding entities.
                if (player.serverLevel().noCollision(player,
                        player.getBoundingBox().move(to.x - player.getX(), y - player.getY(), to.z - player.getZ()))) {
                    return new Vec3(to.x, y, to.z);
                }
            }
        }
        // With no free spot along the look, the step ends where the player already stands.
        return player.position();
    }

    private static void smoke(final ServerLevel level, final Vec3 where) {
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE, where.x, where.y + 1.0, where.z, 20, 0.3, 0.6, 0.3, 0.02);
    }

    /**
     * The same id is used to add, look up and remove the modifier, so the three must stay in step.
     */
    private static ResourceLocation swingId() {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", "bloodlust_swing");
    }

    /** Whether Bloodlust is currently on this player. */
    private static boolean bloodlusting(final ServerPlayer player) {
        // Compares the current game time with the stored end tick; equal or later means Bloodlust
        // has run out.
        return player.serverLevel().getGameTime() < player.getPersistentData().getLong(BLOODLUST_UNTIL);
    }

    /**
     * Bloodlust, the return itself: a share of anything the player deals to
     * something else while it lasts comes back to them as health.
     *
     * {@code Post} so the share is of what the hit actually dealt.
     */
    @SubscribeEvent
    public static void onBloodlustHit(final LivingDamageEvent.Post event) {
        // The source's entity is the attacker who caused the damage, so hits from projectiles the
        // player fired also count.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Hurting yourself earns nothing back.
        if (event.getEntity() != player && bloodlusting(player)) {
            // getNewDamage is the amount after armour and other reductions: a hit reduced to 12
            // heals 2.4.
            final float back = event.getNewDamage() * BLOODLUST_SHARE;
            // Hits fully absorbed to zero give no heal and no particles.
            if (back <= 0f) {
                return;
            }
            player.heal(back);
            player
                    .serverLevel()
                    .sendParticles(
                            ParticleTypes.DAMAGE_INDICATOR,
                            player.getX(),
                            player.getY() + 1.0,
                            player.getZ(),
                            2,
                            0.3,
                            0.4,
                            0.3,
                            0.0);
        }
    }

    /**
     * The other half of Bloodlust: once it runs out, take the faster swing
     * away again and clear the stored end time.
     */
    @SubscribeEvent
    public static void onBloodlustTick(final PlayerTickEvent.Post event) {
        // Only server players pass, and only when SlrPoll.due allows this player's check, so
        // removal need not happen on the exact end tick.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SlrPoll.due(player, 10)) {
            return;
        }
        final AttributeInstance swing = player.getAttribute(Attributes.ATTACK_SPEED);
        // Without the modifier there is nothing to undo, so the end-time key is only cleared
        // together with it.
        if (swing == null || swing.getModifier(swingId()) == null) {
            return;
        }
        // Once the end tick has passed, both the modifier and the stored end time are dropped.
        if (!bloodlusting(player)) {
            swing.removeModifier(swingId());
            player.getPersistentData().remove(BLOODLUST_UNTIL);
        }
    }
}
