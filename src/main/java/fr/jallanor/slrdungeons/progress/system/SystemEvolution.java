package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.SystemEvolutionNetwork;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.util.HealthCeiling;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Derives the System's evolution from the player's Skill levels and the
 * Legion ({@link MonarchCourt#spent}), and applies the power the current
 * {@link SystemTier} grants.
 *
 * <p>Power reaches the player two ways:
 * <ul>
 *   <li><b>Continuous</b> - three attribute modifiers keyed to the tier,
 *       re-applied on login, respawn and every poll.</li>
 *   <li><b>A threshold</b> - crossing into a higher tier fires a
 *       celebration ({@link SystemMoments#evolve}).</li>
 * </ul>
 *
 * <p>Gated by the {@link SlrGameRules#SYSTEM_EVOLUTION} GameRule.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemEvolution {

    /** Highest tier already recognised - detects unlocks without double-firing. */
    private static final String TAG_PEAK = "slrdungeons_system_tier_peak";

    /** Re-check cadence (~2 s): covers respec and Legion growth. */
    private static final int POLL = 40;

    /**
     * underCeiling treats whatever sits under these ids as its own and replaces a modifier of
     * another operation.
     */
    public static final ResourceLocation HEALTH_ID = SlrDungeons.id("system_tier_health");
    public static final ResourceLocation SPEED_ID = SlrDungeons.id("system_tier_speed");
    public static final ResourceLocation DAMAGE_ID = SlrDungeons.id("system_tier_damage");

    /** Upper bound for the final attack damage value the tier bonus may reach. */
    private static final double DAMAGE_CEILING = 1945.6;

    /** Upper bound for the final max health value the tier bonus may reach. */
    private static double healthCeiling() {
        // Kept at 95% of HealthCeiling.engineMax(), leaving headroom under that limit.
        return HealthCeiling.engineMax() * 0.95;
    }

    /** Conversion factor from MOVEMENT_SPEED to blocks. */
    public static final double SPEED_TO_BLOCKS = 43.17;

    private SystemEvolution() {
    }

    /** True unless the operator disabled the System evolution GameRule. */
    public static boolean enabled(Level level) {
        return SlrGameRules.enabled(level, SlrGameRules.SYSTEM_EVOLUTION, true);
    }

    // ── The reading ───────────────────────────────────────────────────────

    /** Total investment: every Skill level plus the Legion. */
    public static int invested(Player player) {
        // Levels are gathered in Skill.values() order for SystemTier.invested.
        Skill[] attrs = Skill.values();
        int[] levels = new int[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            levels[i] = SkillHandler.levelOf(player, attrs[i]);
        }
        return SystemTier.invested(levels, MonarchCourt.spent(player));
    }

    /** The tier the player's current investment reads as. */
    public static SystemTier tier(Player player) {
        return SystemTier.forInvested(invested(player));
    }

    /** The tier for gating/power - honours the GameRule off-switch. */
    public static SystemTier activeTier(ServerPlayer player) {
        // A null player or a disabled GameRule reads as NASCENT, so every per-tier effect falls to
        // the base tier.
        return player == null || !enabled(player.level()) ? SystemTier.NASCENT : tier(player);
    }

    /** True if the player's tier unlocks {@code feature}. */
    public static boolean unlocked(ServerPlayer player, SystemFeature feature) {
        return activeTier(player).unlocks(feature);
    }

    // ── Per-tier effects read by their owners ─────────────────────────────

    /**
     * The tier's Legion discount in percent. 0 below
     * {@link SystemFeature#LEGION_DISCOUNT}.
     */
    public static int legionDiscountPercent(ServerPlayer player) {
        // Below the feature's tier this reads 0 even if the tier itself carries a percent.
        return unlocked(player, SystemFeature.LEGION_DISCOUNT)
                ? activeTier(player).legionDiscountPercent() : 0;
    }

    /** Shadow slots the tier grants. */
    public static int shadowSlots(ServerPlayer player) {
        return activeTier(player).shadowSlots();
    }

    /**
     * Percent cut from Arise for the tier. 0 below
     * {@link SystemFeature#SWIFT_ARISE}.
     */
    public static int ariseCutPercent(ServerPlayer player) {
        return unlocked(player, SystemFeature.SWIFT_ARISE) ? activeTier(player).ariseCutPercent() : 0;
    }

    // ── Evolution handling ────────────────────────────────────────────────

    /** A Skill Level was just granted - the full event for a crossed tier. */
    public static void onInvested(ServerPlayer player) {
        SystemTier now = activeTier(player);
        apply(player, now);
        checkTier(player, now);
        SystemEvolutionNetwork.sendTo(player, now);
    }

    /** Re-evaluates the tier and fires the unlock moment on first entering a higher one. */
    public static void checkTier(ServerPlayer player) {
        checkTier(player, activeTier(player));
    }

    static void checkTier(ServerPlayer player, SystemTier now) {
        CompoundTag data = persisted(player);
        if (!data.contains(TAG_PEAK)) {
            // First contact: record the current tier without replaying the
            // evolutions that led to it.
            data.putInt(TAG_PEAK, now.ordinal());
            // Tier 0 gets no message on first contact; higher tiers are announced once, without
            // the celebration.
            if (now.ordinal() > 0) {
                player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(
                        "message.slrdungeons.system.recognised",
                        Component.translatable(now.nameKey(shadowMonarch(player)))),
                        ChatFormatting.AQUA));
            }
            return;
        }
        int peak = data.getInt(TAG_PEAK);
        // The peak only rises: a respec that drops the tier leaves it untouched, so climbing back
        // does not replay the celebration.
        if (now.ordinal() <= peak) {
            return; // no new tier
        }
        // The peak is stored before the celebration, so a later call at the same tier returns
        // early. Passing the old peak lets evolve cover every tier crossed at once.
        data.putInt(TAG_PEAK, now.ordinal());
        SystemMoments.evolve(player, SystemTier.byNumber(peak), now);
        SlrLog.debug("{}'s System evolved to {} ({} invested)",
                player.getGameProfile().getName(), now.id(), invested(player));
    }

    /**
     * The highest tier the player has been recognised at ({@code -1} until
     * first contact).
     */
    public static int peak(Player player) {
        CompoundTag data = persisted(player);
        return data.contains(TAG_PEAK) ? data.getInt(TAG_PEAK) : -1;
    }

    /** Forgets the evolution peak. */
    public static void forgetPeak(Player player) {
        // Without a peak, the next checkTier treats the player as first contact and records the
        // tier silently.
        persisted(player).remove(TAG_PEAK);
    }

    /** Whether the player is the Shadow Monarch. */
    static boolean shadowMonarch(ServerPlayer player) {
        return MonarchIdentity.shadowMonarch(player);
    }

    // ── Power ─────────────────────────────────────────────────────────────

    /** Re-applies the tier's modifiers from current state (login, respawn, tick). */
    public static void apply(ServerPlayer player) {
        apply(player, activeTier(player));
    }

    static void apply(ServerPlayer player, SystemTier tier) {
        // Health and damage are capped by a ceiling; speed is uncapped.
        underCeiling(player, Attributes.MAX_HEALTH, HEALTH_ID,
                tier.healthPercent() / 100.0, healthCeiling());
        underCeiling(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID,
                tier.damagePercent() / 100.0, DAMAGE_CEILING);
        underCeiling(player, Attributes.MOVEMENT_SPEED, SPEED_ID,
                tier.speedPercent() / 100.0, Double.MAX_VALUE);
        // A lower tier or the GameRule switched off shrinks max health, so current health is
        // clamped down to it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Sets a total-multiplier modifier under {@code id}. {@code wanted} is
     * the full-tier percentage (0.80 = +80%); the {@code ceiling} bounds
     * the final attribute value and is converted to a multiplier through
     * the value the other modifiers already produce. A ceiling of
     * {@link Double#MAX_VALUE} means no cap.
     */
    private static void underCeiling(ServerPlayer player,
                                     Holder<Attribute> attribute,
                                     ResourceLocation id, double wanted, double ceiling) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        var had = inst.getModifier(id);
        double current = had == null ? 0.0 : had.amount();
        // A modifier under our id with another operation cannot be divided out of the value, so
        // current becomes NaN to mark it for removal before measuring.
        if (had != null && had.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            current = Double.NaN; // foreign modifier under our id - clear it first
        }
        double amount = wanted;
        // Only a positive bonus with a real ceiling is capped; speed passes Double.MAX_VALUE and
        // keeps the full wanted amount.
        if (wanted > 0.0 && ceiling < Double.MAX_VALUE) {
            // Value the other modifiers produce, without our own multiplier.
            double without = Double.isNaN(current) ? inst.getValue()
                    : inst.getValue() / (1.0 + current);
            if (Double.isNaN(current)) {
                inst.removeModifier(id);
                without = inst.getValue();
            }
            // Room is the multiplier that lands exactly on the ceiling: 1945.6 / 20 - 1 = 96.28.
            // The 1e-6 floor avoids dividing by zero, and a value already at or over the ceiling
            // gives 0, which removes the modifier.
            double room = Math.max(0.0, ceiling / Math.max(1e-6, without) - 1.0);
            amount = Math.min(wanted, room);
        }
        // Near-equal amounts are skipped so the poll does not remove and re-add the same modifier
        // every 40 ticks; a NaN current always falls through so the other modifier is replaced.
        if (!Double.isNaN(current) && Math.abs(current - amount) < 1.0e-4) {
            return;
        }
        inst.removeModifier(id);
        // A zero or negative amount leaves no modifier at all.
        if (amount > 0.0) {
            inst.addPermanentModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ── Triggers ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears what the network side holds for this UUID before the send below.
            SystemEvolutionNetwork.forget(player.getUUID());
            SystemTier now = activeTier(player);
            apply(player, now);
            checkTier(player, now);
            SystemEvolutionNetwork.sendTo(player, now);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawned player is a new entity, so the tier modifiers are put back; the peak lives
        // in persisted data and needs no check here.
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The rest runs only when SlrPoll.due allows it for POLL (40) ticks; checkTier returns
        // early unless a higher tier was reached.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SlrPoll.due(player, POLL)) {
            return;
        }
        // Attribute writes are no-ops once converged.
        SystemTier now = activeTier(player);
        apply(player, now);
        checkTier(player, now);
        SystemEvolutionNetwork.sendTo(player, now);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SystemEvolutionNetwork.forget(event.getEntity().getUUID());
    }

    /** Session reset. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SystemEvolutionNetwork.forgetAll();
    }

    /** The player's persisted data (survives death). */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // The persisted compound is created on first use, so writes into the returned tag stay on
        // the player.
        if (!data.contains(Player.PERSISTED_NBT_TAG)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

}
