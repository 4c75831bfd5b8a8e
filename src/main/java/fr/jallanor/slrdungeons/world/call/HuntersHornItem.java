package fr.jallanor.slrdungeons.world.call;

import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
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

/**
 * Hunter's Horn — starts an invasion for the player who blows it.
 *
 * <p>A successful blow consumes one horn and puts the horn on cooldown; a refused one costs
 * nothing and says why. Stacks to four.
 */
public class HuntersHornItem extends Item {

    /** The warning time handed to {@code Invasions.start}, in ticks. */
    public static final long WARNING_TICKS = 600L;

    /** Cooldown after a successful blow, in ticks. */
    public static final int REST_TICKS = 12000;

    public HuntersHornItem(final Properties properties) {
        // Rarity and stack size are set here and override whatever the caller's properties held.
        super(properties.rarity(Rarity.RARE).stacksTo(4));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player,
                                                  final InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Server-side only: the invasion is server state.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // 600 ticks is 30 seconds of warning at 20 ticks per second.
            final Invasions.Start start = Invasions.start(serverPlayer, WARNING_TICKS);
            // A refused blow costs nothing, and the player is told why.
            if (!start.started()) {
                serverPlayer.displayClientMessage(Component.translatable(
                        "message.slrdungeons.hunters_horn.unheard",
                        forTheHunter(start.message())).withStyle(ChatFormatting.GRAY), false);
                // Fail leaves the stack whole and starts no cooldown.
                return InteractionResultHolder.fail(stack);
            }
            // A null player sends the sound to everyone nearby, the user included. Volume 6 makes
            // it carry well beyond a normal sound.
            level.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                    ModSounds.FX_HORN, SoundSource.PLAYERS, 6.0F, 0.9F);
            serverPlayer.displayClientMessage(Component.translatable("message.slrdungeons.hunters_horn.heard")
                    .withStyle(ChatFormatting.RED), false);
            // The cooldown covers every horn the player holds and starts only after a successful
            // blow. 12000 ticks is 10 minutes at 20 ticks per second.
            serverPlayer.getCooldowns().addCooldown(this, REST_TICKS);
            // Passing the player lets creative mode keep the horn.
            stack.consume(1, serverPlayer);
            return InteractionResultHolder.consume(stack);
        }
        // The client answers success so the use goes through to the server, which decides.
        return InteractionResultHolder.success(stack);
    }

    /**
     * The horn's reason for a dev refusal, in the horn's voice.
     *
     * <p>The dev command and the horn share the summoner, so its refusals are {@code dev.*}
     * keys. Each known one is mapped to the player-facing line for the horn; an unmapped one
     * falls back to the dev line rather than to nothing.
     */
    static Component forTheHunter(final Component refusal) {
        // A reason that is not a translation key is shown unchanged.
        if (!(refusal.getContents() instanceof TranslatableContents theirs)) return refusal;
        // Keys must match the refusal keys exactly. One that changes falls through to the dev line
        // without any error.
        final String hornsOwn = switch (theirs.getKey()) {
            case "message.slrdungeons.dev.event.invasion.not_overworld" -> "message.slrdungeons.hunters_horn.why.not_overworld";
            case "message.slrdungeons.dev.event.invasion.off" -> "message.slrdungeons.hunters_horn.why.off";
            case "message.slrdungeons.dev.event.invasion.running" -> "message.slrdungeons.hunters_horn.why.running";
            case "message.slrdungeons.dev.event.invasion.jeju" -> "message.slrdungeons.hunters_horn.why.jeju";
            case "message.slrdungeons.dev.event.invasion.busy" -> "message.slrdungeons.hunters_horn.why.busy";
            case "message.slrdungeons.dev.event.invasion.no_hunter" -> "message.slrdungeons.hunters_horn.why.no_hunter";
            case "message.slrdungeons.dev.event.nothing_to_offer" -> "message.slrdungeons.hunters_horn.why.nothing_to_offer";
            case "message.slrdungeons.dev.event.no_ground" -> "message.slrdungeons.hunters_horn.why.no_ground";
            default -> null;
        };
        // The horn's keys take no arguments, so any arguments the dev refusal carried are dropped.
        return hornsOwn == null ? refusal : Component.translatable(hornsOwn);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context,
                                final List<Component> tooltip, final TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunters_horn.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunters_horn.use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
