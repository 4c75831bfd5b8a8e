/*
 * Describes one shadow on a hunter's roster and encodes it for the network. The shorter
 * constructor fills in an empty veteran title and perk, the home state and zero minutes left. The
 * codec writes fields in declaration order, turns null veteran strings into empty ones and clamps
 * kills, expedition and minutesLeft before writing, so the reader gets in-range values.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One shadow as the roster shows it to a hunter: identity, display fields,
 * the optional veteran title and perk, and its expedition state.
 */
public record LegionEntry(String rosterId, String creatureId, String name, int level,
                          boolean summoned, int manaCost, ShadowGrade grade, int kills,
                          String veteranTitle, String veteranPerk, int expedition, int minutesLeft) {

    /** Expedition states. */
    public static final int AT_HOME = 0;
    public static final int AWAY = 1;
    public static final int WOUNDED = 2;

    /** No veteran title or perk, at home. */
    public LegionEntry(String rosterId, String creatureId, String name, int level,
                       boolean summoned, int manaCost, ShadowGrade grade, int kills) {
        // Empty strings rather than null, so veteran() is false and the codec sends "".
        this(rosterId, creatureId, name, level, summoned, manaCost, grade, kills, "", "", AT_HOME, 0);
    }

    /**
     * Null and "" both count as not veteran.
     */
    public boolean veteran() {
        return veteranTitle != null && !veteranTitle.isEmpty();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, LegionEntry> STREAM_CODEC = StreamCodec.of(
            (buffer, entry) -> {
                buffer.writeUtf(entry.rosterId());
                buffer.writeUtf(entry.creatureId());
                buffer.writeUtf(entry.name());
                buffer.writeVarInt(entry.level());
                buffer.writeBoolean(entry.summoned());
                buffer.writeVarInt(entry.manaCost());
                buffer.writeEnum(entry.grade());
                // Negative kills go out as 0.
                buffer.writeVarInt(Math.max(0, entry.kills()));
                // Null becomes "", and both veteran strings are capped at 64 characters on write
                // and on read.
                buffer.writeUtf(entry.veteranTitle() == null ? "" : entry.veteranTitle(), 64);
                buffer.writeUtf(entry.veteranPerk() == null ? "" : entry.veteranPerk(), 64);
                // Clamps to AT_HOME..WOUNDED: 5 is sent as 2, and -1 as 0.
                buffer.writeVarInt(Math.max(0, Math.min(WOUNDED, entry.expedition())));
                buffer.writeVarInt(Math.max(0, entry.minutesLeft()));
            },
            buffer -> new LegionEntry(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(),
                    buffer.readEnum(ShadowGrade.class), buffer.readVarInt(),
                    buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readVarInt()));
}
