package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One shadow on the board, as the System records it: who it is, its level and
 * grade, what it is doing, where it is, how far, and its cost.
 *
 * {@link #distance} carries -1 when the shadow cannot be reached.
 */
public record ShadowPost(String rosterId, String creatureId, String name, int level, ShadowGrade grade,
                         int activity, String dimension, int distance, int cost) {

    /** What a shadow is doing. */
    public static final int FOLLOWING = 0;
    public static final int ATTACKING = 1;
    public static final int HOLDING = 2;
    public static final int GUARDING = 3;
    public static final int STANDING = 4;

    /** Marks a shadow out of reach. */
    public static final int ELSEWHERE = -1;

    /** Whether the shadow has a known distance. */
    public boolean reachable() {
        // Only -1 can arrive as a negative, since the codec lifts anything lower to it.
        return distance >= 0;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ShadowPost> STREAM_CODEC = StreamCodec.of(
            (buffer, post) -> {
                buffer.writeUtf(post.rosterId());
                // A null id or name goes out as an empty string, so the decoded post holds ""
                // there.
                buffer.writeUtf(post.creatureId() == null ? "" : post.creatureId());
                buffer.writeUtf(post.name() == null ? "" : post.name());
                // On the wire, level is at least 1 and cost at least 0.
                buffer.writeVarInt(Math.max(1, post.level()));
                // Grade is sent by ordinal, so ShadowGrade's order must match on both sides.
                buffer.writeEnum(post.grade());
                // Activity is forced into FOLLOWING..STANDING; for example, 7 becomes STANDING and
                // -3 becomes FOLLOWING.
                buffer.writeVarInt(Math.max(FOLLOWING, Math.min(STANDING, post.activity())));
                buffer.writeUtf(post.dimension() == null ? "" : post.dimension(), 256);
                // Anything below -1 is sent as ELSEWHERE. This is a fixed int because a VarInt
                // would spend five bytes on -1.
                buffer.writeInt(Math.max(ELSEWHERE, post.distance()));
                buffer.writeVarInt(Math.max(0, post.cost()));
            },
            buffer -> new ShadowPost(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(),
                    buffer.readEnum(ShadowGrade.class), buffer.readVarInt(), buffer.readUtf(256),
                    buffer.readInt(), buffer.readVarInt())
    );
}
