// Stand-in for SoloCraft's net.solocraft.api.skill.HunterAbility (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.solocraft.api.AbilityCost;

/** An ability a hunter can cast: its id, texts, cost and cooldown. */
public record HunterAbility(ResourceLocation id, String name, String summary, String detail, ChatFormatting accent,
                            AbilityCost cost, int cooldownTicks, @Nullable ResourceLocation icon) {

    /** An ability that takes effect at once when cast. */
    public static HunterAbility instant(ResourceLocation id, String name, String summary, String detail,
                                        ChatFormatting accent, AbilityCost cost, int cooldownTicks,
                                        @Nullable ResourceLocation icon) {
        return new HunterAbility(id, name, summary, detail, accent, cost, Math.max(0, cooldownTicks), icon);
    }
}
