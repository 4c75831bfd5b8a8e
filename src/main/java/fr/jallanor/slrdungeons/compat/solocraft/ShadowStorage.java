package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps SoloCraft's shadow storage at its base capacity plus the System bonus. The last bonus
 * written is remembered so it can be subtracted from the stored capacity later.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ShadowStorage {

    // The bonus slots last written onto the hunter's storage, kept in their persisted data.
    private static final String TAG_GRANTED = "slrdungeons_shadow_slots_granted";

    /** Ticks between reviews of the storage capacity. */
    private static final int POLL = 40;

    // SoloCraft's lowest base capacity.
    private static final double THEIR_FLOOR = soloCraftBase(0);

    private ShadowStorage() {}

    /** The bonus slots the System grants this hunter, scaled by the shadow-slots game rule. */
    public static int bonus(ServerPlayer hunter) {
        if (hunter == null) return 0;
        int tier = SystemEvolution.shadowSlots(hunter);
        if (tier <= 0) return 0;
        // A negative game-rule value counts as 0. A missing one counts as 100.
        int percent = Math.max(0, SlrGameRules.count(hunter.level(), SlrGameRules.SHADOW_SLOTS_PERCENT, 100));
        // For example, tier 3 at 150% gives 4.5, which rounds to 5.
        return Math.max(0, (int) Math.round(tier * percent / 100.0));
    }

    /** Whether this hunter's storage may be extended: a Shadow Monarch whose storage is not
     *  unlimited. */
    public static boolean grantable(ServerPlayer hunter) {
        return hunter != null && SoloCraftCompat.isShadowMonarch(hunter)
                        && !SoloCraftCompat.hasUnlimitedShadowStorage(hunter);
    }

    /** SoloCraft's base storage capacity for a hunter level. */
    public static double soloCraftBase(double hunterLevel) {
        // Thresholds are checked from the top. Any level under 70, or NaN, yields 20.
        if (hunterLevel >= 120) return 200;
        if (hunterLevel >= 100) return 150;
        if (hunterLevel >= 90)  return 100;
        if (hunterLevel >= 70)  return 40;
        return 20;
    }

    /** The bonus slots last written onto this hunter's storage. */
    public static int granted(Player hunter) {
        // A missing key reads as 0. Negative values count as 0.
        return hunter == null ? 0 : Math.max(0, persisted(hunter).getInt(TAG_GRANTED));
    }

    /** The hunter's total capacity: SoloCraft's part plus the bonus, if it may be granted. */
    public static int capacity(ServerPlayer hunter) {
        if (hunter == null) return 0;
        return (int) Math.round(base(hunter) + (grantable(hunter) ? bonus(hunter) : 0));
    }

    /** SoloCraft's part of the current capacity, without the bonus already written onto it. */
    private static double base(ServerPlayer hunter) {
        double held = SoloCraftCompat.shadowStorageCapacity(hunter);
        double table = soloCraftBase(SoloCraftCompat.getHunterLevel(hunter));
        // Below their floor or exactly at their table value the field holds no bonus of ours.
        if (held < THEIR_FLOOR || Double.compare(held, table) == 0) return table;
        // For example, held 105 with granted 5 gives 100.
        return Math.max(0, held - granted(hunter));
    }

    /** Writes the current capacity onto the hunter's storage.
     *
     * @return whether the storage capacity changed */
    public static boolean apply(ServerPlayer hunter) {
        if (hunter == null) return false;
        // Nothing to grant and nothing granted before: leave the storage alone.
        boolean mayGrant = grantable(hunter);
        int granted = granted(hunter);
        // After grants stop, one more pass writes a zero bonus. After that, granted is 0 and calls
        // return here.
        if (!mayGrant && granted <= 0) return false;
        int wanted = mayGrant ? bonus(hunter) : 0;
        // base() reads the old grant, so it must run before TAG_GRANTED is overwritten.
        double places = base(hunter) + wanted;
        // The grant is recorded even if SoloCraft reports no change to the capacity.
        persisted(hunter).putInt(TAG_GRANTED, wanted);
        boolean changed = SoloCraftCompat.setShadowStorageCapacity(hunter, places);
        if (changed) {
            SlrLog.debug("{}'s shadow storage set to {} ({} of them from the System)",
                    hunter.getGameProfile().getName(), (int) places, wanted);
        }
        return changed;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter) apply(hunter);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter) apply(hunter);
    }

    /** Re-applies the capacity periodically, in case it changed elsewhere. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs when SlrPoll says this hunter is due for POLL.
        if (event.getEntity() instanceof ServerPlayer hunter && SlrPoll.due(hunter, POLL)) apply(hunter);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates the compound on first use. Later writes go into the compound stored in the
        // player's data.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }
}
