/*
 * Runs perks on each server player tick, each gated by the player's active System tier and one of
 * two poll periods. On the shorter period inside a dungeon, loose items are pulled onto the
 * player. On the longer period the tier is reused or fetched and mana is topped up anywhere.
 * Inside a dungeon, that period also slows nearby ordinary mobs and scans for bosses to warn about
 * or point toward. Two per-player sets of boss UUIDs keep the warning and the gatekeeper chat line
 * to one per boss until the sets are trimmed, or dropped on logout and server stop.
 */
package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.network.SololevelingModVariables;

/**
 * Tick-based perceptions of the System tier: the item magnet, the mana
 * current, the presence, the boss warning and the gatekeeper guide. Each
 * runs on its own slice of the poll cycle so the cost stays in the noise.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemSenses {
    /**
     * Poll period in ticks for the magnet, which at 20 ticks per second is once a second.
     */
    private static final int MAGNET_PERIOD = 20;
    /**
     * Poll period in ticks for every other sense, twice the magnet's.
     */
    private static final int SENSE_PERIOD = 40;
    /**
     * Levels by which a boss must exceed the hunter before it is announced.
     */
    public static final int WARNING_GAP = 20;
    private static final double WARNING_RANGE = 48.0;
    /**
     * Scan radius used when the gatekeeper power is held; it also bounds how far away the guided
     * boss can be.
     */
    private static final double GATEKEEPER_RANGE = 96.0;
    /** Presence: how close a dungeon mob must be to the player to be slowed. */
    private static final double PRESENCE_RANGE = 5.0;

    /**
     * Keyed by player UUID, holding the bosses that player has already been warned about.
     */
    private static final Map<UUID, Set<UUID>> WARNED = new HashMap<>();
    /**
     * Keyed by player UUID, holding the bosses whose distance line has already been sent to that
     * player.
     */
    private static final Map<UUID, Set<UUID>> SHOWN = new HashMap<>();
    /** Distinct bosses remembered per player, bounding the map's growth. */
    private static final int MEMORY = 64;

    private SystemSenses() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead or spectating players get nothing, and the ServerPlayer check makes the
        // serverLevel() calls below valid.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;

        // Stays null unless the magnet branch ran, so activeTier is looked up at most once per
        // tick.
        SystemTier tier = null;
        if (SlrPoll.due(player, MAGNET_PERIOD) && SlrWorlds.inADungeon(player)) {
            tier = SystemEvolution.activeTier(player);
            if (tier.unlocks(SystemFeature.ITEM_MAGNET)) magnet(player, tier.magnetRadius());
        }

        if (!SlrPoll.due(player, SENSE_PERIOD)) return;
        if (tier == null) tier = SystemEvolution.activeTier(player);

        // Mana current sits before the dungeon check, so it also works outside dungeons.
        if (tier.unlocks(SystemFeature.MANA_CURRENT)) manaCurrent(player, tier.manaCurrentPermille());

        // Everything below only applies inside a dungeon.
        if (!SlrWorlds.inADungeon(player)) return;

        if (tier.unlocks(SystemFeature.PRESENCE)) presence(player);

        boolean warn = tier.unlocks(SystemFeature.BOSS_WARNING);
        boolean guide = MonarchCourt.holds(player, MonarchPower.GATEKEEPER);
        // The boss scan is skipped entirely when neither the warning feature nor the gatekeeper
        // power applies.
        if (warn || guide) bosses(player, warn, guide);
    }

    /**
     * Returns how many items were moved; the tier's radius is 0 below NECROMANCER and at most 8,
     * so nothing is scanned for low tiers.
     */
    static int magnet(ServerPlayer player, int radius) {
        if (radius <= 0) return 0;
        // The box is the bounding box grown by the radius on every side, a cube rather than a
        // sphere. Items still under pickup delay, items with an owner and items reserved for
        // another player are left where they are.
        List<ItemEntity> items = player.serverLevel().getEntitiesOfClass(
                ItemEntity.class,
                player.getBoundingBox().inflate(radius),
                item -> item.isAlive()
                        && !item.hasPickUpDelay()
                        && item.getOwner() == null
                        && (item.getTarget() == null || item.getTarget().equals(player.getUUID()))
        );
        for (ItemEntity item : items) {
            // Zeroing the motion after the move keeps the item on the player instead of drifting
            // off.
            item.setPos(player.getX(), player.getY() + 0.1, player.getZ());
            item.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
        return items.size();
    }

    static void manaCurrent(ServerPlayer player, int permille) {
        // Players the compat layer reports as having free mana need no refill.
        if (permille <= 0 || SoloCraftCompat.hasFreeMana(player)) return;
        double maximum = SoloCraftCompat.getMaximumMana(player);
        if (maximum <= 0.0) return;
        // Runtime and linkage failures from the SoloCraft attachment are swallowed, so a missing
        // or mismatched mod cannot break the tick.
        try {
            var variables = player.getData(SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT);
            if (variables.MP >= maximum) return;
            // Example: maximum 200 at SHADOW_MONARCH (25 permille) adds 5 MP per sense cycle,
            // never past the maximum.
            variables.MP = Math.min(maximum, variables.MP + maximum * permille / 1000.0);
            variables.syncPlayerVariables(player);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Presence: normal and elite dungeon mobs close to the player are slowed.
     */
    private static void presence(ServerPlayer player) {
        net.minecraft.world.phys.AABB area = player.getBoundingBox().inflate(PRESENCE_RANGE);
        for (fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity mob : player.serverLevel().getEntitiesOfClass(
                fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity.class, area,
                e -> e.isAlive()
                        && !(e instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity)
                        && (e.tier() == MobTier.NORMAL || e.tier() == MobTier.ELITE)
                        // God creatures are left alone.
                        && !fr.jallanor.slrdungeons.progress.GodDominion.isGodCreature(e))) {
            // The 50-tick slowness outlasts the 40-tick sense period, so a mob that stays in range
            // stays slowed; the flags mark it ambient with no particles.
            mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false));
        }
    }

    private static void bosses(ServerPlayer player, boolean warn, boolean guide) {
        ServerLevel level = player.serverLevel();
        // With the guide the scan widens to 96 blocks, but warnings still use the 48-block limit
        // checked below.
        double range = guide ? GATEKEEPER_RANGE : WARNING_RANGE;
        DungeonMobEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (DungeonMobEntity boss : level.getEntitiesOfClass(
                DungeonBossEntity.class,
                player.getBoundingBox().inflate(range),
                mob -> mob.isAlive() && mob.tier() == MobTier.BOSS
        )) {
            // Squared distances are compared, and the square root is taken once, for the nearest
            // boss only.
            double distance = boss.distanceToSqr(player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = boss;
            }
            // Squared limit: 48 × 48 = 2304.
            if (warn && distance <= WARNING_RANGE * WARNING_RANGE) warn(player, boss);
        }

        if (guide && nearest != null) guide(player, nearest, Math.sqrt(nearestDistance));
    }

    private static void warn(ServerPlayer player, DungeonMobEntity boss) {
        int bossLevel = (int) Math.round(SoloCraftCompat.getEntityLevel(boss));
        int hunterLevel = (int) Math.round(SoloCraftCompat.getHunterLevel(player));
        // Example: a hunter at level 30 is warned only of bosses at 50 or above. Short-circuiting
        // means a boss under the gap is never recorded, so it can still be announced later if the
        // gap grows.
        if (bossLevel < hunterLevel + WARNING_GAP || !remember(WARNED, player, boss.getUUID())) return;

        var name = boss.getDisplayName();
        // The danger is announced both on the action bar and in the chat.
        player.displayClientMessage(Component.translatable(
                "message.slrdungeons.system.warning.bar", bossLevel, hunterLevel
        ).withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(
                "message.slrdungeons.system.warning",
                name, bossLevel, hunterLevel
        ), ChatFormatting.RED));
        player.playNotifySound(ModSounds.FX_PULSE.value(), SoundSource.MASTER, 1f, 0.8f);
    }

    /** Monarch Gatekeeper: a short line of particles toward the nearest boss. */
    private static void guide(ServerPlayer player, DungeonMobEntity boss, double distance) {
        // Closer than 6 blocks the boss is in plain sight, so neither trail nor message is shown.
        if (distance < 6.0) return;
        net.minecraft.world.phys.Vec3 from = player.position().add(0, 1.1, 0);
        net.minecraft.world.phys.Vec3 way = boss.position().add(0, 1.0, 0)
                .subtract(from).normalize();
        net.minecraft.core.particles.DustParticleOptions dust =
                fr.jallanor.slrdungeons.progress.system.SystemMoments.dust(0x55FF77, 0.9f);
        ServerLevel level = player.serverLevel();
        ParticleBatch batch = ParticleBatch.to(level, player);
        // Eight dust points from 1.8 to 8.1 blocks along the direction, redrawn each sense cycle.
        for (int step = 2; step <= 9; step++) {
            net.minecraft.world.phys.Vec3 at = from.add(way.scale(step * 0.9));
            batch.particles(dust, false, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        batch.send();
        // The trail repeats every cycle, while the distance line is sent only the first time for
        // each boss.
        if (remember(SHOWN, player, boss.getUUID())) {
            player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(
                    "message.slrdungeons.system.gatekeeper",
                    (int) Math.round(distance)
            ), ChatFormatting.GREEN));
        }
    }

    private static boolean remember(Map<UUID, Set<UUID>> memory, ServerPlayer player, UUID boss) {
        Set<UUID> seen = memory.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
        // Reaching 64 entries empties the whole set, so bosses seen before can be announced again.
        if (seen.size() >= MEMORY) seen.clear();
        // True only when the boss was not yet in the set, which is what limits each message to
        // once.
        return seen.add(boss);
    }

    /** Forgets the bosses remembered for a player who leaves. */
    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        WARNED.remove(event.getEntity().getUUID());
        SHOWN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // The maps are static and outlive a server stop, so they are emptied here rather than
        // carried into the next server in the same process.
        WARNED.clear();
        SHOWN.clear();
    }

}
