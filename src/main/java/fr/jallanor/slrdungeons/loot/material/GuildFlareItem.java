package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.content.NpcHunterHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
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
 * <b>The guild flare</b> — a rare, stackable item that calls for backup.
 *
 * <p>Mechanic: if a {@linkplain DungeonMobEntity dungeon mob} stands within {@link #RANGE}, the flare goes up as a
 * firework and a {@link NpcHunterHandler NPC Hunter of the mob's rank} is asked to respond. The flare is only
 * consumed when a Hunter answers.
 */
public class GuildFlareItem extends Item {

    /**
     * Flare range: an active dungeon mob within this radius answers with an AI Hunter.
     */
    private static final double RANGE = 32.0;

    public GuildFlareItem(Properties properties) {
        // Always a Rare item with the enchant shimmer, stacking to four at most.
        super(properties.rarity(Rarity.RARE).stacksTo(4));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Client side, and any non-server player or level, report success without consuming
        // anything; all checks and the flare itself run on the server only.
        if (level.isClientSide() || !(player instanceof ServerPlayer hunter) || !(level instanceof ServerLevel server)) {
            return InteractionResultHolder.success(stack);
        }

        DungeonRank rank = nearbyRank(server, hunter);
        // With no eligible mob in range the flare neither fires nor is used up.
        if (rank == null) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.guild_flare.nothing")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        // Launch sound and firework burst above the holder.
        server.playSound(null, hunter.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 1.0F, 1.1F);
        // Thirty firework particles start 1.5 blocks above the holder's feet and spread mostly
        // upward (1.2 vertical against 0.3 sideways).
        server.sendParticles(ParticleTypes.FIREWORK, hunter.getX(), hunter.getY() + 1.5, hunter.getZ(),
                30, 0.3, 1.2, 0.3, 0.05);

        // "Calls for backup": ask an NPC Hunter of the mob's rank to respond.
        String answered = NpcHunterHandler.respondTo(server, hunter.blockPosition(), rank);
        // Nobody answered: the flare is not consumed.
        if (answered == null) {
            // Sound and particles have already played here, but the stack stays untouched, so the
            // player can try again.
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.guild_flare.unanswered")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.guild_flare.sent", answered)
                .withStyle(ChatFormatting.YELLOW), true);

        // The stack is consumed only after a Hunter's name came back, one flare per answered call.
        stack.consume(1, player);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Rank of the nearest alive mob within {@link #RANGE}, or {@code null}. Server-side. Shadows
     * ({@link DungeonShadowEntity}) are never picked as a target.
     */
    private static DungeonRank nearbyRank(ServerLevel level, ServerPlayer hunter) {
        // The search is a box, not a sphere: one block inflated by 32 on every side is 65 blocks
        // wide, so a corner mob about 55 blocks away still counts.
        List<DungeonMobEntity> mobs = level.getEntitiesOfClass(DungeonMobEntity.class,
                new AABB(hunter.blockPosition()).inflate(RANGE),
                mob -> mob.isAlive() && !(mob instanceof DungeonShadowEntity));
        DungeonMobEntity nearest = null;
        // Starting at the largest double lets the first mob always win.
        double nearestSq = Double.MAX_VALUE;
        for (DungeonMobEntity mob : mobs) {
            double sq = hunter.distanceToSqr(mob);
            // Strict comparison keeps the earlier mob on a tie.
            if (sq < nearestSq) {
                nearestSq = sq;
                nearest = mob;
            }
        }
        // Null when the box held no live non-shadow mob.
        return nearest != null ? nearest.dungeonRank() : null;
    }

    /**
     * Shown in yellow.
     */
    @Override
    public Component getName(ItemStack stack) {
        // Copied first so the yellow style is not applied to a shared component.
        return Component.translatable(this.getDescriptionId(stack)).copy().withStyle(ChatFormatting.YELLOW);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Base lines come first, then the summary and the source line.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.guild_flare.summary").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.guild_flare.source").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Enchant shimmer sells "this one matters" — it is a Rare.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
