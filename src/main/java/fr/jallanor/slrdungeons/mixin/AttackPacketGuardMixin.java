/*
 * Hooks the start of the server's interact packet handler and cancels it for targets that must
 * never be hit. Anything it can't resolve is left to normal handling: a missing player, level or
 * target returns without cancelling.
 */
package fr.jallanor.slrdungeons.mixin;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops interaction packets, on the server thread, that target the player himself, an item, an
 * experience orb or an arrow that can't be attacked.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class AttackPacketGuardMixin {

    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void slrdungeons$guardInvalidAttack(ServerboundInteractPacket packet, CallbackInfo ci) {
        // Off the server thread it does nothing, so the target lookup and the cancel only happen
        // on the thread that owns the level.
        if (player == null || !player.server.isSameThread()) {
            return;
        }
        var source = player.serverLevel();
        if (source == null) {
            return;
        }
        var entity = packet.getTarget(source);
        if (entity == null) {
            return;
        }
        // && binds tighter than ||, so an arrow is dropped only when isAttackable() is false, and
        // attackable arrows still go through.
        if (entity == player
                || entity instanceof ItemEntity
                || entity instanceof ExperienceOrb
                || entity instanceof AbstractArrow arrow && !arrow.isAttackable()) {
            ci.cancel();
        }
    }
}
