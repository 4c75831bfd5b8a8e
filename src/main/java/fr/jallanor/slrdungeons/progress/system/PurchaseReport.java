package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * How the player <em>hears</em> the result of a purchase — the moments behind them cashing in a
 * skill point or a monarch power. Each message names the change and what it does for the player,
 * followed by a sound, a burst and the System's progress.
 */
public final class PurchaseReport {

    private PurchaseReport() {}

    /**
     * Reports a freshly-raised skill, telling the player both the old and new strength rounded for
     * display, along with what the skill does for them.
     */
    public static void skillRaised(ServerPlayer player, Skill skill, int level,
                                   double beforeBonus, double afterBonus, double beforeValue, double afterValue) {
        // The switch covers every Skill, so adding a skill without a case here will not compile.
        Component effect = switch (skill) {
            case VITALITY -> Component.translatable("system.slrdungeons.effect.vitality", number(beforeValue), number(afterValue));
            case FEROCITY -> Component.translatable("system.slrdungeons.effect.ferocity", number(beforeValue), number(afterValue));
            case HASTE -> Component.translatable("system.slrdungeons.effect.haste",
                    number(beforeValue * SystemEvolution.SPEED_TO_BLOCKS), number(afterValue * SystemEvolution.SPEED_TO_BLOCKS));
            case DOMINION -> Component.translatable("system.slrdungeons.effect.dominion");
            case FORTUNE -> Component.translatable("system.slrdungeons.effect.fortune");
        };
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.system.skill_felt",
                        Component.translatable(skill.nameKey()), level, percent(beforeBonus), percent(afterBonus), effect), skill.colour()));
        celebrate(player, skill.colour());
    }

    /**
     * Reports a newly-taken monarch power, naming it and what it now shapes. Legion's Reach also
     * reports how many soldiers are out, but only when there are any.
     */
    public static void powerTaken(ServerPlayer player, MonarchPower power, int soldiersOut) {
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.system.power_felt",
                        Component.translatable(power.nameKey()), powerEffect(power)), power.colour()));
        // The soldier line appears only for Legion's Reach, and only with at least one soldier
        // out.
        if (power == MonarchPower.LEGION_REACH && soldiersOut > 0) {
            player.sendSystemMessage(Component.translatable("message.slrdungeons.system.reach_soldiers", soldiersOut)
                    .withStyle(ChatFormatting.GRAY));
        }
        celebrate(player, power.colour());
    }

    /** The one line explaining what a power actually does, with its numbers. */
    public static Component powerEffect(MonarchPower power) {
        // These figures are fixed display arguments and are not read from the power itself.
        return switch (power) {
            case UNBROKEN_WILL -> Component.translatable("system.slrdungeons.power_effect.unbroken_will",
                    "100%", "50%");
            case SHADOW_TITHE -> Component.translatable("system.slrdungeons.power_effect.shadow_tithe",
                    "0%", "10%");
            case SOVEREIGN_RETURN -> Component.translatable("system.slrdungeons.power_effect.sovereign_return",
                    0, 1, "25%");
            case LEGION_REACH -> Component.translatable("system.slrdungeons.power_effect.legion_reach",
                    "100%", "175%");
            case GATEKEEPER -> Component.translatable("system.slrdungeons.power_effect.gatekeeper");
            case CROWN_TOLL -> Component.translatable("system.slrdungeons.power_effect.crown_toll",
                    0, 1);
        };
    }

    private static void celebrate(ServerPlayer player, net.minecraft.ChatFormatting colour) {
        player.playNotifySound(ModSounds.FX_CHIME.get(), SoundSource.MASTER, 1.0f, 1.3f);
        player.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.45f, 1.36f);
        // getColor is null for formatting codes that carry no colour, so the burst falls back to a
        // fixed colour.
        Integer rgb = colour.getColor();
        // A burst in the purchase's colour, so the spend is seen and not just read.
        SystemMoments.burst(player, rgb != null ? rgb : 0xD0BEFF);

        // Where that spend leaves the System, and the road still open — so the loop reads as a loop.
        int invested = SystemEvolution.invested(player);
        SystemTier tier = SystemTier.forInvested(invested);
        boolean shadow = SystemEvolution.shadowMonarch(player);
        // The top tier has no next tier, so it gets the summit message instead of the next
        // threshold.
        Component progress = tier.atTop()
                ? Component.translatable("message.slrdungeons.system.summit", invested,
                        Component.translatable(tier.nameKey(shadow)))
                : Component.translatable("message.slrdungeons.system.progress", invested,
                        tier.next().invested(), Component.translatable(tier.next().nameKey(shadow)));
        player.sendSystemMessage(progress.copy().withStyle(ChatFormatting.DARK_GRAY));
    }

    /** A fraction as a signed percent, one decimal, trimmed when it is a whole number. */
    public static String percent(double fraction) {
        // Rounds to one decimal of a percent. For example, 0.1234 gives 12.3 and shows "+12.3%",
        // and 0.25 shows "+25%".
        double pct = Math.round(fraction * 1000.0) / 10.0;
        // Locale.ROOT keeps a dot as the decimal separator in every locale.
        String body = pct == Math.floor(pct) ? String.valueOf((long) pct) : String.format(Locale.ROOT, "%.1f", pct);
        return "+" + body + "%";
    }

    /** A display number, trimmed of a needless trailing {@code .0}. */
    public static String number(double value) {
        // NaN and infinities show as "-" and never reach the long cast below.
        if (Double.isNaN(value) || Double.isInfinite(value)) return "-";
        // For example, 2.96 rounds to 3.0 and shows "3", while 2.94 shows "2.9".
        double rounded = Math.round(value * 10.0) / 10.0;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.format(Locale.ROOT, "%.1f", rounded);
    }
}
