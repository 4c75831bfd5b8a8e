/*
 * Handles a single-use item that makes nearby threatening dungeon mobs glow for a limited time.
 * Using it on the server collects live non-normal DungeonMobEntity objects in a box around the
 * player, sets their glowing flag and writes an absolute expiry game time into their persistent
 * data under MARKED_UNTIL. The static fade method is the other half: it reads that same key and
 * removes both the key and the glow once the deadline has passed. The glow stays until fade is
 * called on the mob at or after the deadline.
 */
package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * The Hunter's Insight marks every non-normal dungeon mob within {@value #RANGE}
 * blocks for {@value #MARKED_FOR} ticks — they glow through every surface.
 * Mechanically: glowing tag + a persistent deadline; {@link #fade} clears
 * expired marks so nothing glows forever. Visible to everyone nearby.
 */
public class HunterInsightItem extends Item {

    /**
     * Half-width of the cubic search box around the player's block, not a spherical radius.
     */
    private static final double RANGE = 20.0;
    /**
     * Duration in game ticks; at the standard 20 ticks per second this is 90 seconds.
     */
    private static final long MARKED_FOR = 1800L;
    /**
     * Persistent-data key shared by use, which writes the deadline, and fade, which reads and
     * removes it.
     */
    public static final String MARKED_UNTIL = "slrdungeons_insight_until";

    public HunterInsightItem(Item.Properties props) {
        super(props.rarity(Rarity.UNCOMMON).stacksTo(8));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Both a server player and a server level are needed: the level for the entity query,
        // particles and game time.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)
                || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.success(stack);
        }
        List<DungeonMobEntity> threats = serverLevel.getEntitiesOfClass(DungeonMobEntity.class,
                new AABB(serverPlayer.blockPosition()).inflate(RANGE),
                mob -> mob.isAlive() && mob.tier() != MobTier.NORMAL);
        // Nothing qualifying nearby means the use fails and the stack is kept.
        if (threats.isEmpty()) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.slrdungeons.hunter_insight.nothing")
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // Absolute deadline: at game time 1000 the mark lasts until 2800. Using it again on a mob
        // that is already marked overwrites the deadline, which extends the glow.
        long until = serverLevel.getGameTime() + MARKED_FOR;
        for (DungeonMobEntity threat : threats) {
            // The glowing flag lives on the entity itself, so every player who can see the mob
            // sees the outline.
            threat.setGlowingTag(true);
            threat.getPersistentData().putLong(MARKED_UNTIL, until);
        }
        serverLevel.playSound(null, serverPlayer.blockPosition(), ModSounds.FX_PAGE.get(),
                SoundSource.PLAYERS, 1f, 1.3f);
        serverLevel.sendParticles(ParticleTypes.END_ROD,
                serverPlayer.getX(), serverPlayer.getY() + 1.2, serverPlayer.getZ(), 12, 0.4, 0.5, 0.4, 0.02);
        serverPlayer.displayClientMessage(
                Component.translatable("message.slrdungeons.hunter_insight.marked", threats.size())
                        .withStyle(ChatFormatting.DARK_AQUA), true);
        // One item is used up only when at least one mob was marked.
        stack.consume(1, player);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.DARK_AQUA);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunter_insight.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunter_insight.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Clears a marked mob's glow once its insight deadline has passed. */
    public static void fade(DungeonMobEntity mob) {
        CompoundTag data = mob.getPersistentData();
        // Mobs without the key are left alone, so a glow this item did not set is not cleared
        // here.
        if (!data.contains(MARKED_UNTIL)) return;
        // Before the deadline the mark stays; once game time reaches or passes it, the key and the
        // glow are both removed.
        if (mob.level().getGameTime() < data.getLong(MARKED_UNTIL)) return;
        data.remove(MARKED_UNTIL);
        mob.setGlowingTag(false);
    }
}
