/*
 * Lets the holder try to enter the Statue of God trial on the server. Each server-side use starts
 * a 60-tick cooldown and asks StatueTrialHandler.enter for a refusal. A null reply, or the
 * "cutting" reply, counts as going in and plays a display of particles and a rising sound. Any
 * other reply is shown in gray with a power-down sound, and the use fails.
 */
package fr.jallanor.slrdungeons.trial;

import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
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
import net.minecraft.world.phys.Vec3;

/**
 * The Commandments Tablet: using it enters its holder into the Statue of God trial, or tells
 * them why it refused.
 */
public class CommandmentsTabletItem extends Item {

	/** Three seconds between uses. */
	private static final int REST_TICKS = 60;

	public CommandmentsTabletItem(final Properties properties) {
		// Epic rarity and a stack size of one are set over whatever properties the caller passes.
		super(properties.rarity(Rarity.EPIC).stacksTo(1));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		// The client only reports success; entering the trial and all feedback happen on the
		// server.
		if (level.isClientSide() || !(player instanceof final ServerPlayer holder)) {
			return InteractionResultHolder.success(stack);
		}
		// The cooldown is set before entering, so a refused use also waits the full 60 ticks.
		holder.getCooldowns().addCooldown(this, REST_TICKS);
		final Component refused = StatueTrialHandler.enter(holder);
		// The cutting reply still lets the holder in, so it is shown light purple like a success,
		// while other refusals are gray.
		final boolean going = refused == null || cutting(refused);
		if (refused != null) {
			holder.displayClientMessage(refused.copy().withStyle(going ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY), false);
		}
		if (!going) {
			level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
					ModSounds.FX_POWER_DOWN.get(), SoundSource.PLAYERS, 0.6f, 0.9f);
			return InteractionResultHolder.fail(stack);
		}
		final Vec3 at = holder.position();
		final ParticleBatch batch = CombatFx.audience((ServerLevel) level, at);
		// With no batch, no particles are sent, but the rising sound below still plays.
		if (batch != null) {
			SystemFx.window(batch, at, SystemFx.GOLD, holder.getRandom());
			SystemFx.ring(batch, at.add(0.0, 0.1, 0.0), 2.2, SystemFx.INDIGO, 30);
			batch.particles(ModParticles.SHADOW_WISP.get(), true, at.x, at.y + 0.4, at.z,
					18, 0.6, 0.5, 0.6, 0.03);
			batch.send();
		}
		level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
				ModSounds.FX_DARK_RISE.get(), SoundSource.PLAYERS, 1.0f, 0.8f);
		return InteractionResultHolder.consume(stack);
	}

	/** Whether a reply is the "cutting" message, which still lets the holder into the trial. */
	private static boolean cutting(final Component reply) {
		// Only a translatable component with exactly this key matches; plain text with the same
		// wording does not.
		return reply.getContents() instanceof final TranslatableContents translatable
				&& "message.slrdungeons.trial.cutting".equals(translatable.getKey());
	}

	@Override
	public void appendHoverText(final ItemStack stack, final Item.TooltipContext context, final List<Component> tooltip, final TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		tooltip.add(Component.translatable("tooltip.slrdungeons.double_dungeon_tablet.summary").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.slrdungeons.double_dungeon_tablet.use").withStyle(ChatFormatting.DARK_GRAY));
	}
}
