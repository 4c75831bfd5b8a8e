package fr.jallanor.slrdungeons.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Rate cap for creature voices: a small spatial lockout allowing one voice per {@value #COOLDOWN_TICKS}
 * ticks per family per {@value #CELL}-block cell.
 *
 * <p>No tick clock runs here; instead every claim sweeps its level's map once it grows past
 * {@value #SWEEP_ABOVE} cells, so expired entries do not accumulate.
 */
public final class CreatureVoiceThrottle {

    private static final long COOLDOWN_TICKS = 45L;
    private static final int CELL = 32;
    private static final int SWEEP_ABOVE = 256;

    /** key → the game time it was last claimed, per live level. */
    private static final Map<Level, Map<Long, Long>> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private CreatureVoiceThrottle() {}

    /**
     * Claims the (family, area) slot. False means a creature of that family claimed the same cell within the
     * cooldown.
     */
    public static boolean claim(final Level level, final CreatureVoice voice, final BlockPos pos) {
        final long now = level.getGameTime();
        final long key = key(voice, pos);
        final Map<Long, Long> cells = BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        synchronized (cells) {
            final Long last = cells.get(key);
            // A refused claim does not refresh the stamp, so the cooldown runs from the last
            // granted voice. For example, after a grant at 100, tries at 144 fail and 145
            // succeeds. A stamp ahead of now counts as expired.
            if (last != null && now >= last && now - last < COOLDOWN_TICKS) return false;
            cells.put(key, now);
            // Only expired stamps are removed, so the map can stay above 256 while that many slots
            // are still cooling down.
            if (cells.size() > SWEEP_ABOVE) sweep(cells, now);
            return true;
        }
    }

    private static void sweep(final Map<Long, Long> cells, final long now) {
        final Iterator<Map.Entry<Long, Long>> entries = cells.entrySet().iterator();
        while (entries.hasNext()) {
            final long last = entries.next().getValue();
            if (now < last || now - last >= COOLDOWN_TICKS) entries.remove();
        }
    }

    private static long key(final CreatureVoice voice, final BlockPos pos) {
        // Cells are 32-block columns, and height is ignored. floorDiv keeps negatives in their own
        // cell: x = -1 gives cell -1, and x = 31 gives cell 0. Masking to 20 bits wraps indices,
        // so cells 2^20 apart share a key.
        final long cellX = Math.floorDiv(pos.getX(), CELL) & 0xFFFFF;
        final long cellZ = Math.floorDiv(pos.getZ(), CELL) & 0xFFFFF;
        return ((long) voice.ordinal() << 40) | (cellX << 20) | cellZ;
    }
}
