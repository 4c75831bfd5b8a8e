/*
 * Return Scroll reading runs server-side across three vanilla callbacks: use checks the persisted
 * cooldown and the refusal rules before starting the channel, onUseTick aborts it when the player
 * fights, and finishUsingItem re-checks the same rules before calling SoloCraft's exit. Only a
 * successful exit consumes one scroll, stamps the cooldown and emits the item_used quest signal. A
 * refused, interrupted or failed read costs nothing. The client side only starts the use animation
 * and leaves every decision to the server.
 */
package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Return Scroll: reading it (held 3 seconds) pulls the hunter out of the
 * gate by SoloCraft's own exit path
 * ({@link SoloCraftHunter#emergencyExit}), then starts a 1-minute
 * cooldown.
 *
 * Red-Gate floors refuse it, and it only works outside combat with no
 * dungeon BOSS near.
 */
public class ReturnScrollItem extends Item {

    public ReturnScrollItem(Properties properties) {
        // Rarity and stack size are set here, so they override whatever the passed Properties
        // carried for them.
        super(properties.rarity(Rarity.RARE).stacksTo(4));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Vanilla calls finishUsingItem once the item has been held in use this many ticks, and
        // onUseTick runs on each tick before that.
        return HunterItemRules.SCROLL_CHANNEL_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client starts the animation at once and reports consume, while the server's checks
        // below decide whether the use really continues.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // The cooldown is checked before the refusal rules, so a scroll that is still cooling
        // reports its time left rather than a refusal reason.
        long wait = UseCooldown.remaining(sp, this);
        if (wait > 0) {
            UseCooldown.tell(sp, wait);
            return InteractionResultHolder.fail(stack);
        }
        Refusal refusal = refusal(sp);
        if (refusal != null) {
            refuse(sp, refusal);
            return InteractionResultHolder.fail(stack);
        }
        // The channel starts only after every check passes, and the fail results above return
        // without starting it.
        sp.startUsingItem(hand);
        level.playSound(null, sp.blockPosition(), ModSounds.FX_PAGE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        sp.displayClientMessage(
                Component.translatable("message.slrdungeons.return_scroll.reading")
                        .withStyle(ChatFormatting.AQUA), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (level.isClientSide() || !(user instanceof ServerPlayer sp)) {
            return;
        }
        // Fighting breaks the reading.
        if (HunterItemSignals.foughtWithin(sp, 2)) {
            sp.stopUsingItem();
            refuse(sp, Refusal.IN_COMBAT);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        if (level.isClientSide() || !(user instanceof ServerPlayer sp)) {
            return stack;
        }
        // The rules are checked again because the player may have left the gate, fought or let a
        // boss come near while reading.
        Refusal refusal = refusal(sp);
        if (refusal != null) {
            refuse(sp, refusal);
            return stack;
        }
        // When the exit returns false, which includes SoloCraft throwing, the scroll stays in the
        // stack and no cooldown starts.
        if (!SoloCraftHunter.emergencyExit(sp)) {
            sp.displayClientMessage(
                    Component.translatable("message.slrdungeons.return_scroll.failed")
                            .withStyle(ChatFormatting.RED), true);
            return stack;
        }
        // Only a completed return spends the scroll and the prop cooldown.
        stack.consume(1, sp);
        // The cooldown is written to the player's persisted data and mirrored on the vanilla item
        // cooldown, and remaining() reads it on the next use.
        UseCooldown.start(sp, this, HunterItemRules.SCROLL_COOLDOWN_TICKS);
        sp.serverLevel().playSound(null, sp.blockPosition(), ModSounds.FX_TELEPORT.get(),
                SoundSource.PLAYERS, 0.8F, 1.2F);
        sp.displayClientMessage(
                Component.translatable("message.slrdungeons.return_scroll.arrived")
                        .withStyle(ChatFormatting.AQUA), true);
        // The quest signal fires only after a completed return.
        QuestSignals.emit(sp, "item_used", HunterItemSignals.idOf(this));
        return stack;
    }

    /* ---------------- refusal rules ---------------- */

    enum Refusal {
        /** Not inside a SoloCraft gate — nothing to return from. */
        NOT_IN_GATE("message.slrdungeons.return_scroll.not_in_gate"),
        /** Red-Gate floors never yield. */
        RED_GATE("message.slrdungeons.return_scroll.red_gate"),
        /** Cannot read and run at the same time. */
        IN_COMBAT("message.slrdungeons.return_scroll.in_combat"),
        /** The dungeon BOSS is in earshot — finish the fight. */
        BOSS_NEAR("message.slrdungeons.return_scroll.boss_near");

        /**
         * Translation key that refuse shows in the action bar.
         */
        final String key;

        Refusal(String key) {
            this.key = key;
        }
    }

    /** Why the scroll will not work now, or {@code null}. */
    @Nullable
    static Refusal refusal(ServerPlayer sp) {
        // The order of the checks decides which message is shown; for example, a player on a
        // red-gate floor who is also fighting is told about the red gate.
        if (!SlrWorlds.inADungeon(sp)
                || !SoloCraftCompat.isDungeonBound(sp)
                || SoloCraftHunter.onDemonCastleFloor(sp.level())) {
            return Refusal.NOT_IN_GATE;
        }
        // A missing tag reads as false, so only players flagged true are refused here.
        if (sp.getPersistentData().getBoolean("slr_procedural_red_gate")) {
            return Refusal.RED_GATE;
        }
        if (HunterItemSignals.foughtWithin(sp, HunterItemRules.SCROLL_COMBAT_LOCKOUT_TICKS)) {
            return Refusal.IN_COMBAT;
        }
        if (bossNear(sp)) {
            return Refusal.BOSS_NEAR;
        }
        return null;
    }

    /** A living BOSS-like dungeon mob (not a shadow) in this gate within earshot. */
    private static boolean bossNear(ServerPlayer sp) {
        // The search box is the player's bounding box grown by the reach on every side, which
        // makes it a cuboid. Instances match when either id is empty or both are equal, so a
        // boss-like mob with no instance id blocks the scroll too.
        String instance = SoloCraftCompat.getDungeonInstanceId(sp);
        return !sp.serverLevel()
                .getEntitiesOfClass(DungeonMobEntity.class, sp.getBoundingBox().inflate(HunterItemRules.SCROLL_BOSS_REACH),
                        mob -> mob.isAlive()
                                && !(mob instanceof DungeonShadowEntity)
                                && mob.tier().isBossLike()
                                && (instance.isEmpty()
                                || SoloCraftCompat.getDungeonInstanceId(mob).isEmpty()
                                || instance.equals(SoloCraftCompat.getDungeonInstanceId(mob))))
                .isEmpty();
    }

    private static void refuse(ServerPlayer sp, Refusal refusal) {
        // The message goes to the action bar (overlay true) rather than chat, in gray.
        sp.displayClientMessage(Component.translatable(refusal.key)
                .withStyle(ChatFormatting.GRAY), true);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name keeps the item's own translation key and only recolours it aqua.
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(ChatFormatting.AQUA);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The summary and source lines are added after whatever the base item adds.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.return_scroll.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.return_scroll.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
