package fr.jallanor.slrdungeons.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One quest as the System shows it: its label, the chapter it answers to,
 * whether it is current, and the progress toward its requirement.
 */
public record QuestEntry(String quest, String chapter, boolean current, int done, int required) {

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestEntry> STREAM_CODEC = StreamCodec.of(
            (buffer, entry) -> {
                // Both labels are capped at 64 characters on each side, and a longer one makes
                // writeUtf throw.
                buffer.writeUtf(entry.quest(), 64);
                buffer.writeUtf(entry.chapter(), 64);
                buffer.writeBoolean(entry.current());
                // Negatives go out as 0, so a negative required reads back as 0 and counted() is
                // then false.
                buffer.writeVarInt(Math.max(0, entry.done()));
                buffer.writeVarInt(Math.max(0, entry.required()));
            },
            buffer -> new QuestEntry(buffer.readUtf(64), buffer.readUtf(64), buffer.readBoolean(),
                    buffer.readVarInt(), buffer.readVarInt())
    );

    /** Whether this quest's progress is counted toward a requirement. */
    public boolean counted() {
        return required > 0;
    }
}
