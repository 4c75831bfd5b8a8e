/*
 * Carries one journal line over the network: STREAM_CODEC writes the six fields in a fixed order
 * and reads them back in that same order. state() turns the raw status code into a Status.
 */
package fr.jallanor.slrdungeons.quest.world;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** One quest as the journal shows it, with its status and progress. */
public record WorldQuestEntry(String quest, int status, int progress, int required, String choice, boolean here) {

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldQuestEntry> STREAM_CODEC = StreamCodec.of(
            (buf, e) -> {
                buf.writeUtf(e.quest(), 64);
                buf.writeByte(e.status());
                // Negative progress or required values are sent as 0, so a reader never receives
                // one below zero.
                buf.writeVarInt(Math.max(0, e.progress()));
                buf.writeVarInt(Math.max(0, e.required()));
                buf.writeUtf(e.choice(), 32);
                buf.writeBoolean(e.here());
            },
            buf -> new WorldQuestEntry(buf.readUtf(64), buf.readByte(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(32), buf.readBoolean())
    );

    public WorldQuestState.Status state() {
        return WorldQuestState.Status.byCode(status);
    }
}
