package fr.jallanor.slrdungeons.client.music;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reads the boss bars the server draws and turns them into the music's state: which cue,
 * which band and, when a boss bar has vanished, the band of the victory to play.
 *
 * <p>The bars are read straight off the overlay ({@code private Map events}) through reflection.
 * Should the field not be there, the bars are fed from rendering instead.
 */
final class BossBarWatch {

    /**
     * Translation-key prefix of this mod's creatures. The creature id is whatever follows it in
     * the key.
     */
    private static final String CREATURE_KEY = "entity.slrdungeons.";
    private static final String MONARCH_PREFIX = "monarch_of_";

    /** One tracked boss bar and what its name was parsed into. */
    static final class Bar {
        UUID id;
        /**
         * The name instance last parsed. It is compared by identity, so parsing reruns only when
         * the event hands over a different Component object.
         */
        @Nullable Component parsedName;
        boolean ours;
        boolean boss;
        boolean monarch;
        @Nullable DungeonRank rank;
        float progress;
        /**
         * Tick at which the bar was last fed. settle compares it with now minus the allowed
         * staleness.
         */
        int seen;
    }

    /**
     * Past 16 live bars, new ones are ignored until a slot frees up.
     */
    private static final int CAPACITY = 16;

    /**
     * How many ticks a bar may go unseen while the bars are fed from rendering rather than read
     * directly, before it counts as gone.
     */
    private static final int RENDER_GRACE = 10;

    /**
     * Preallocated. The first count entries are live and the rest are spares, reused without
     * allocating.
     */
    private final Bar[] bars = new Bar[CAPACITY];
    private int count;

    private @Nullable BossHealthOverlay overlay;
    private @Nullable Map<UUID, LerpingBossEvent> events;
    private boolean reflectionFailed;

    private MusicCue cue = MusicCue.SILENCE;
    private MusicBand band = MusicBand.CALM;
    private boolean bossGone;
    private MusicBand goneBand = MusicBand.CALM;
    private float goneProgress = 1f;

    BossBarWatch() {
        for (int i = 0; i < CAPACITY; i++) bars[i] = new Bar();
    }

    MusicCue cue() {
        return cue;
    }

    MusicBand band() {
        return band;
    }

    /** A boss bar of ours vanished during the last settle. */
    boolean bossGone() {
        return bossGone;
    }

    MusicBand goneBand() {
        return goneBand;
    }

    /** How full the vanished bar was when last seen. */
    float goneProgress() {
        return goneProgress;
    }

    /** True once reflection failed and the bars are fed from rendering instead. */
    boolean fedByRendering() {
        return reflectionFailed;
    }

    void clear() {
        // Dropping parsedName makes a reused slot parse its next name instead of trusting a stale
        // match.
        for (int i = 0; i < count; i++) bars[i].parsedName = null;
        count = 0;
        cue = MusicCue.SILENCE;
        band = MusicBand.CALM;
        bossGone = false;
    }

    /**
     * Feeds every bar on the overlay, unless reflection has failed, then settles.
     */
    void scan(Minecraft mc, int now) {
        if (!reflectionFailed) {
            Map<UUID, LerpingBossEvent> events = events(mc);
            if (events != null) for (LerpingBossEvent event : events.values()) seen(event, now);
        }
        // When read directly, a bar missing from this scan is gone at once. When fed from
        // rendering it is kept for RENDER_GRACE ticks.
        settle(now, reflectionFailed ? RENDER_GRACE : 0);
    }

    /** Feeds one boss bar, seen at tick {@code now}. */
    void seen(LerpingBossEvent event, int now) {
        Bar bar = find(event.getId());
        if (bar == null) {
            if (count == CAPACITY) return; // full: further bars are ignored
            bar = bars[count++];
            bar.id = event.getId();
            bar.parsedName = null;
        }
        bar.seen = now;
        bar.progress = event.getProgress();

        Component name = event.getName();
        // Identity comparison, not equals: any new Component instance triggers a parse.
        if (name != bar.parsedName) {
            bar.parsedName = name;
            parse(name, event, bar);
        }
    }

    private @Nullable Bar find(UUID id) {
        for (int i = 0; i < count; i++) if (bars[i].id.equals(id)) return bars[i];
        return null;
    }

    /**
     * Recomputes cue and band from the bars and drops the ones that stopped being seen. The highest
     * cue wins, and among equal cues the highest band.
     */
    private void settle(int now, int staleAfter) {
        cue = MusicCue.SILENCE;
        band = MusicBand.CALM;
        bossGone = false;
        goneBand = MusicBand.CALM;
        goneProgress = 1f;

        for (int i = 0; i < count; i++) {
            Bar bar = bars[i];
            // For example, with now = 100 and staleAfter = 10, a bar seen at 90 stays and one seen
            // at 89 is dropped.
            if (bar.seen < now - staleAfter) {
                if (bar.ours && bar.boss) noteGone(bar);
                // swap-remove: the list's order means nothing
                bars[i] = bars[count - 1];
                bars[count - 1] = bar;
                // a recycled slot must parse its next name afresh
                bar.parsedName = null;
                count--;
                // Revisit slot i, which now holds the bar swapped in from the end.
                i--;
                continue;
            }
            if (!bar.ours) continue;

            MusicCue barCue;
            MusicBand barBand;
            // A monarch boss gets the MONARCH band. A god-rank boss that is not a monarch gets GOD
            // with EPIC.
            if (bar.boss && (bar.monarch || bar.rank == DungeonRank.GOD)) {
                barCue = MusicCue.GOD;
                barBand = bar.monarch ? MusicBand.MONARCH : MusicBand.EPIC;
            } else if (bar.boss) {
                barCue = MusicCue.BOSS;
                barBand = MusicBand.of(bar.rank);
            } else {
                barCue = MusicCue.COMBAT;
                barBand = MusicBand.of(bar.rank);
            }
            // Priority comes from enum declaration order, so reordering MusicCue or MusicBand
            // changes which bar wins.
            if (barCue.ordinal() > cue.ordinal()
                    || (barCue == cue && barBand.ordinal() > band.ordinal())) {
                cue = barCue;
                band = barBand;
            }
        }
    }

    /** A boss bar left the overlay: remember the victory band and how full the bar was. */
    private void noteGone(Bar bar) {
        // Several bosses gone at once: the highest band wins.
        MusicBand victory = bar.monarch || bar.rank == DungeonRank.GOD
                ? MusicBand.MONARCH : MusicBand.of(bar.rank);
        if (!bossGone || victory.ordinal() > goneBand.ordinal()) goneBand = victory;
        // The lowest progress among them is kept.
        goneProgress = bossGone ? Math.min(goneProgress, bar.progress) : bar.progress;
        bossGone = true;
    }

    // -- reading the bar --------------------------------------

    /** Works out whether a bar names one of our creatures, and its rank and tier. */
    private static void parse(Component name, LerpingBossEvent event, Bar bar) {
        Component creature = creatureName(name);
        bar.ours = creature != null;
        bar.boss = false;
        bar.monarch = false;
        bar.rank = null;
        if (creature == null) return;

        // The cast holds because creatureName only returns translatable components under
        // CREATURE_KEY. For example, "entity.slrdungeons.monarch_of_x" gives the id
        // "monarch_of_x".
        String id = ((TranslatableContents) creature.getContents())
                .getKey().substring(CREATURE_KEY.length());
        bar.monarch = id.startsWith(MONARCH_PREFIX);

        // The registry decides rank and tier when it knows the creature.
        CreatureDefinition def = CreatureRegistry.find(id).orElse(null);
        if (def != null) {
            bar.rank = def.rank();
            bar.boss = def.tier() == MobTier.BOSS;
        } else {
            // Unknown definition: fall back on the name's colour and the bar's darkened screen.
            bar.rank = rankByColour(creature.getStyle().getColor());
            bar.boss = event.shouldDarkenScreen();
        }
    }

    /** The creature's translatable name: either the title itself or one of its direct siblings. */
    private static @Nullable Component creatureName(Component title) {
        // Only the title and its direct siblings are searched. Deeper nesting is not.
        if (isCreatureName(title)) return title;
        List<Component> siblings = title.getSiblings();
        for (int i = 0; i < siblings.size(); i++) {
            if (isCreatureName(siblings.get(i))) return siblings.get(i);
        }
        return null;
    }

    private static boolean isCreatureName(Component component) {
        return component.getContents() instanceof TranslatableContents tc
                && tc.getKey().startsWith(CREATURE_KEY);
    }

    private static @Nullable DungeonRank rankByColour(@Nullable TextColor colour) {
        if (colour == null) return null;
        for (DungeonRank rank : DungeonRank.values()) {
            // The first rank whose legacy colour matches wins. No match gives a null rank, which
            // maps to CALM.
            if (colour.equals(TextColor.fromLegacyFormat(rank.colour()))) return rank;
        }
        return null;
    }

    // -- reflection -------------------------------------------

    private @Nullable Map<UUID, LerpingBossEvent> events(Minecraft mc) {
        BossHealthOverlay current = mc.gui.getBossOverlay();
        // The field is looked up again only when the overlay instance changes. Otherwise the
        // cached map is reused.
        if (current != overlay) {
            overlay = current;
            events = null;
            try {
                Field field = BossHealthOverlay.class.getDeclaredField("events");
                field.setAccessible(true);
                // The field's generics are erased, so the cast is unchecked.
                @SuppressWarnings("unchecked")
                Map<UUID, LerpingBossEvent> read = (Map<UUID, LerpingBossEvent>) field.get(current);
                events = read;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Never retried: once set, scan stops calling this method and settles with
                // RENDER_GRACE.
                reflectionFailed = true;
                SlrLog.warn("Adaptive music: boss bars could not be read directly ({}); "
                        + "following them from rendering instead", e.toString());
            }
        }
        return events;
    }
}
