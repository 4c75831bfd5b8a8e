// Stand-in for SoloCraft's ability key message (mod "sololeveling", not served by any registry): what its ability key sends.
package net.solocraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.skill.HunterAbilityRegistry;

/** The legacy message the ability key sends to the server: the sender casts the ability they have set. */
public record AbilityCastMessage() {

    public static void encode(AbilityCastMessage message, CompoundTag out) {
    }

    public static AbilityCastMessage decode(CompoundTag in) {
        return new AbilityCastMessage();
    }

    /** Casts the sending player's ability ({@code context} is the server player who sent it). */
    public static void apply(AbilityCastMessage message, Object context) {
        if (context instanceof ServerPlayer player) {
            HunterAbilityRegistry.cast(player);
        }
    }
}
