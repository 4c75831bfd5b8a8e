package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Hunter's Ward — survives a fatal blow by spending one warded charm.
 *
 * <p>Listens at {@link LivingDamageEvent.Pre} and lowers the new damage so it
 * stops short of death. If the incoming hit would be lethal and the player
 * carries a Hunter's Ward, the ward is consumed, the blow leaves them at 20%
 * of max health (at least 1), and brief resistance and regeneration soften
 * the recovery. Damage that bypasses invulnerability is never warded.
 */
public final class HuntersWardHandler {

    private static final float LEFT_ON = 0.2f; // HP fraction after the save
    private static final int GRACE_SECONDS = 5;

    private HuntersWardHandler() {}

    @SubscribeEvent
    public static void onFatalBlow(LivingDamageEvent.Pre event) {
        // Only server players are warded.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Damage that bypasses invulnerability, such as /kill or the void, passes through
        // unwarded.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float incoming = event.getNewDamage();
        // Absorption counts toward survival, and a hit equal to health plus absorption counts as
        // lethal.
        float survivable = player.getHealth() + player.getAbsorptionAmount();
        if (incoming < survivable) return; // not lethal — untouched
        // The game rule (default on) is checked only for lethal blows.
        if (!SlrGameRules.enabled(level, SlrGameRules.HUNTER_WARDS, true)) return;
        // Without a ward the damage is left unchanged and the player dies normally.
        if (!spend(player)) return;

        // At max health 20 the player is left on 4; at max 4, 0.8 is raised to 1.
        float left = Math.max(1f, player.getMaxHealth() * LEFT_ON);
        // If health is already at or below the target, the blow is reduced to 0 instead of going
        // negative.
        event.setNewDamage(Math.max(0f, player.getHealth() - left));
        // Amplifier 1 is level II, and 5 s × 20 gives 100 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, GRACE_SECONDS * 20, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, GRACE_SECONDS * 20, 1, false, true, true));
        level.playSound(null, player.blockPosition(), ModSounds.FX_POWER_UP.get(),
                SoundSource.PLAYERS, 0.9f, 1.15f);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.3);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.ward.spent"), ChatFormatting.GOLD));
        SlrLog.debug("ward: {} survived a {} point blow",
                player.getGameProfile().getName(), String.format("%.1f", incoming));
    }

    /** Consume one ward from the player's main inventory or offhand. */
    private static boolean spend(ServerPlayer player) {
        // The match is by item type only, so any Hunter's Ward stack counts whatever its
        // components.
        ItemStack probe = new ItemStack(ModItems.HUNTERS_WARD.get());
        // The main inventory, hotbar included, is searched before the offhand; armor slots are
        // never searched. The first matching stack loses one.
        for (ItemStack slot : player.getInventory().items) {
            if (ItemStack.isSameItem(slot, probe)) {
                slot.shrink(1);
                return true;
            }
        }
        for (ItemStack slot : player.getInventory().offhand) {
            if (ItemStack.isSameItem(slot, probe)) {
                slot.shrink(1);
                return true;
            }
        }
        return false;
    }
}
