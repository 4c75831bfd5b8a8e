package fr.jallanor.slrdungeons.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One line of the codex: a monster's id, display name, rank and how many
 * times it has been cleared.
 */
public record CodexEntry(String id, String name, String rank, int clears) {
    /**
     * Field order here is the wire order, and the decoder reads in the same order. Reordering,
     * adding or removing a field changes the format for both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CodexEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CodexEntry::id,
            ByteBufCodecs.STRING_UTF8, CodexEntry::name,
            ByteBufCodecs.STRING_UTF8, CodexEntry::rank,
            ByteBufCodecs.VAR_INT, CodexEntry::clears,
            CodexEntry::new);

    /** Discovered once it has been cleared at least once. */
    public boolean discovered() {
        return clears > 0;
    }
}
