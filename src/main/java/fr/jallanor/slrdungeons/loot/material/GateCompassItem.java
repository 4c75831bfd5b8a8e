/*
 * Handles a single-use locator for the strongest mobs of the dungeon instance the player is in.
 * Using it on the server first asks SoloCraftCompat for the player's instance id, then scans
 * nearby DungeonMobEntity objects for live boss-like ones in that same instance, and picks the
 * closest. The reading is sent as an action-bar message with a compass point and a horizontal
 * distance, and one item is used up only when a boss was found. The client side only reports
 * success, leaving every check and effect to the server.
 */
package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The Gate Compass points at the nearest boss-like mob of the player's current
 * dungeon instance within {@value #RANGE} blocks, answering with a compass
 * point and distance. Outside a SoloCraft instance it does nothing, and bosses
 * of other instances are ignored. Consumed on a successful reading.
 */
public class GateCompassItem extends Item {

    /**
     * Half-width of the search box around the player's block, so the scanned region is a cube and
     * not a sphere; mobs in its corners can be farther than 96 blocks away.
     */
    private static final double RANGE = 96.0;
    /**
     * Ordered clockwise from north in 45-degree steps, so the index computed in compassPoint maps
     * straight onto this array.
     */
    private static final String[] COMPASS_POINTS =
            {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public GateCompassItem(Item.Properties props) {
        super(props.rarity(Rarity.UNCOMMON).stacksTo(8));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does nothing and reports success; only the server reads the instance id,
        // searches and consumes the item.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }

        String instanceId = SoloCraftCompat.getDungeonInstanceId(serverPlayer);
        // An empty id means the player is not in an instance. Failing here leaves the stack
        // untouched.
        if (instanceId.isEmpty()) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.slrdungeons.gate_compass.no_gate")
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        DungeonMobEntity boss = nearestBoss(level, serverPlayer, instanceId);
        // No live boss-like mob of this instance lies within the box; the item is kept.
        if (boss == null) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.slrdungeons.gate_compass.nothing")
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        double dx = boss.getX() - serverPlayer.getX();
        double dz = boss.getZ() - serverPlayer.getZ();
        // Distance ignores height. For example, dx = 30 and dz = -40 give sqrt(900 + 1600) = 50
        // blocks.
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        serverPlayer.displayClientMessage(
                Component.translatable("message.slrdungeons.gate_compass.sensed",
                        compassPoint(dx, dz), distance)
                        .withStyle(ChatFormatting.AQUA), true);
        // A null player means the chime is sent to everyone nearby, the user included.
        level.playSound(null, serverPlayer.blockPosition(), ModSounds.FX_CHIME.get(),
                SoundSource.PLAYERS, 0.7f, 1.27f);
        stack.consume(1, player);
        return InteractionResultHolder.consume(stack);
    }

    private static DungeonMobEntity nearestBoss(Level level, ServerPlayer player, String instanceId) {
        List<DungeonMobEntity> bosses = level.getEntitiesOfClass(DungeonMobEntity.class,
                new AABB(player.blockPosition()).inflate(RANGE),
                mob -> mob.isAlive() && mob.tier().isBossLike()
                        && instanceId.equals(SoloCraftCompat.getDungeonInstanceId(mob)));
        // The nearest mob is picked by full 3D squared distance, while the reported distance is
        // horizontal only, so a boss far above or below can lose to one farther away on the map.
        return bosses.stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /** 8-point compass toward a horizontal offset (dx east, dz south — MC axes). */
    private static String compassPoint(double dx, double dz) {
        // atan2(dx, -dz) gives 0 degrees for north (negative Z) and grows clockwise through east.
        // For example, dx = 10 and dz = -10 give 45 degrees, which is NE.
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        // Wraps westward angles such as -90 degrees to 270, which is W.
        if (degrees < 0) degrees += 360.0;
        // The modulo folds angles near 360 back to N: 350 / 45 = 7.78, which rounds to 8, and 8 %
        // 8 = 0.
        int index = (int) Math.round(degrees / 45.0) % COMPASS_POINTS.length;
        return COMPASS_POINTS[index];
    }

    @Override
    public Component getName(ItemStack stack) {
        // Always colours the name aqua, whatever the item's rarity colour would be.
        return Component.translatable(this.getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.AQUA);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.gate_compass.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.gate_compass.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
