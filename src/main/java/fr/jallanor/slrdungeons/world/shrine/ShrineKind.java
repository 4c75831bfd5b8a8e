package fr.jallanor.slrdungeons.world.shrine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * What a place carries. The first three are shrines; the last three are
 * vestiges, laid by {@link VestigeLayouts}. Which one a place gets is drawn
 * by biome weight (see {@link #forPlace}).
 */
public enum ShrineKind {
    /**
     * The only shrine with trial waves, and the kind both of() methods fall back to.
     */
    WARDEN(0x5FD8FF, Blocks.SOUL_LANTERN.defaultBlockState(), 3),
    OFFERING(0xFFC857, Blocks.LANTERN.defaultBlockState(), 0),
    SEALED(0xB566FF, Blocks.AMETHYST_CLUSTER.defaultBlockState(), 0),

    /**
     * Half-fallen stones that once held a living light. Wakes for free.
     */
    STELE(0xA46BFF, Blocks.SOUL_LANTERN.defaultBlockState(), 0),

    /**
     * A broken gate of dark stone; waking it starts a trial.
     */
    BREACH(0x5A7DFF, Blocks.AMETHYST_CLUSTER.defaultBlockState(), 2),

    /**
     * A way marker left by those who walked before. Wakes for free.
     */
    CAMP(0xFF9A4A, Blocks.LANTERN.defaultBlockState(), 0);

    private final int colour;
    private final BlockState light;
    // trial waves on waking; 0 = no trial.
    private final int waves;

    ShrineKind(final int colour, final BlockState light, final int waves) {
        this.colour = colour;
        this.light = light;
        this.waves = waves;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int colour() {
        return colour;
    }

    public BlockState light() {
        return light;
    }

    /**
     * Rests on declaration order: the shrines must stay the first three constants, or kinds on
     * either side of SEALED change group. The same order decides what of(int) returns for a given
     * number.
     */
    public boolean shrine() {
        return this.ordinal() <= SEALED.ordinal();
    }

    public int waves() {
        return waves;
    }

    public boolean trial() {
        return waves > 0;
    }

    /**
     * The stele and the camp wake for free; shrines and the Breach do not.
     */
    public boolean freeToWake() {
        // Not derived from waves: OFFERING and SEALED hold no trial yet are not free.
        return this == STELE || this == CAMP;
    }

    /**
     * The lore this kind remembers, in lines; 0 for none.
     */
    public int loreLines() {
        return switch (this) {
            case STELE -> 6;
            case CAMP -> 6;
            case BREACH -> 3;
            default -> 0;
        };
    }

    /**
     * How far the altar's pull reaches for this kind, in blocks.
     */
    public int reach() {
        return switch (this) {
            case BREACH -> 6;
            case CAMP -> 8;
            default -> 4;
        };
    }

    /** Vertical extent of this kind's structure, in blocks. */
    public int height() {
        return switch (this) {
            case STELE -> 11;
            case BREACH -> 9;
            case CAMP -> 4;
            default -> 5;
        };
    }

    /**
     * Shrines keep the shared keys ("message.slrdungeons.shrine.*"); other
     * kinds append their id to the keys in OWN_WORDS, and to those in
     * TRIAL_WORDS when they hold a trial.
     */
    public String word(final String base) {
        if (shrine()) {
            return base;
        }
        // Only keys in the two lists are suffixed; any other key comes back as given. CAMP turns
        // "message.slrdungeons.shrine.rose" into "message.slrdungeons.shrine.rose.camp" but leaves
        // "message.slrdungeons.shrine.hold" alone, having no waves; BREACH, with 2, gets
        // "message.slrdungeons.shrine.hold.breach".
        return OWN_WORDS.contains(base) || (trial() && TRIAL_WORDS.contains(base))
                ? base + "." + id()
                : base;
    }

    /**
     * Keys a non-shrine kind suffixes with its id.
     */
    private static final List<String> OWN_WORDS = List.of(
            "message.slrdungeons.shrine.rose",
            "message.slrdungeons.shrine.spent",
            "message.slrdungeons.shrine.blessed",
            "message.slrdungeons.shrine.blessed_already",
            "shrine.slrdungeons.awake.title",
            "shrine.slrdungeons.hint.awake",
            "shrine.slrdungeons.hint.spent");

    private static final List<String> TRIAL_WORDS = List.of(
            "message.slrdungeons.shrine.resting",
            "message.slrdungeons.shrine.hold",
            "message.slrdungeons.shrine.lost",
            "message.slrdungeons.shrine.peaceful",
            "message.slrdungeons.shrine.no_room",
            "message.slrdungeons.shrine.gave_up",
            "shrine.slrdungeons.trial.title",
            "shrine.slrdungeons.trial.subtitle");

    /**
     * Every key this kind speaks only for.
     */
    public List<String> ownKeys() {
        // Lists exactly the keys word() rewrites for this kind: 7 for STELE and CAMP, 15 for
        // BREACH.
        if (shrine()) {
            return List.of();
        }
        final List<String> keys = new ArrayList<>();
        for (final String base : OWN_WORDS) {
            keys.add(base + "." + id());
        }
        if (trial()) {
            for (final String base : TRIAL_WORDS) {
                keys.add(base + "." + id());
            }
        }
        return keys;
    }

    public String nameKey() {
        return "shrine.slrdungeons." + id();
    }

    public static ShrineKind of(@Nullable final String id) {
        for (final ShrineKind kind : values()) {
            // Case-sensitive: only the lower-case id matches. A null id matches nothing and falls
            // through to WARDEN.
            if (kind.id().equals(id)) {
                return kind;
            }
        }
        return WARDEN;
    }

    public static ShrineKind of(final int ordinal) {
        final ShrineKind[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : WARDEN;
    }

    /**
     * The chance for this kind to settle in the given biome.
     * 0 = never here, whatever else fits.
     */
    public int weight(final Holder<Biome> biome) {
        return switch (this) {
            // common anywhere
            case WARDEN, OFFERING, SEALED -> 2;
            // favours mountains, hills and deserts
            case STELE -> biome.is(BiomeTags.IS_MOUNTAIN) || biome.is(BiomeTags.IS_HILL)
                    || biome.is(Tags.Biomes.IS_DESERT) ? 4 : 1;
            // Breaches gather in badlands, spooky, swampy and snowy biomes
            case BREACH -> biome.is(BiomeTags.IS_BADLANDS) || biome.is(Tags.Biomes.IS_SPOOKY)
                    || biome.is(Tags.Biomes.IS_SWAMP) || biome.is(Tags.Biomes.IS_SNOWY) ? 4 : 1;
            // camps favour forests and taiga, never deserts or badlands
            case CAMP -> biome.is(Tags.Biomes.IS_DESERT) || biome.is(BiomeTags.IS_BADLANDS) ? 0
                    : biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA) ? 4 : 2;
        };
    }

    /**
     * Draw the kind a place carries from its weights among what {@code fits}
     * admits; null when none do.
     */
    @Nullable
    public static ShrineKind forPlace(final Holder<Biome> biome, final RandomSource r,
            final Predicate<ShrineKind> fits) {
        int total = 0;
        final int[] weights = new int[values().length];
        for (final ShrineKind kind : values()) {
            // A kind that fits rejects weighs 0 and can never be drawn.
            weights[kind.ordinal()] = fits.test(kind) ? kind.weight(biome) : 0;
            total += weights[kind.ordinal()];
        }
        if (total <= 0) {
            return null;
        }
        // Roll lies in [0, total), and each kind takes a span as wide as its weight. In a forest
        // carrying none of the other tags, with every kind admitted: 2+2+2+1+1+4 = 12, so rolls
        // 0-5 give the shrines, 6 STELE, 7 BREACH and 8-11 CAMP.
        int roll = r.nextInt(total);
        for (final ShrineKind kind : values()) {
            roll -= weights[kind.ordinal()];
            if (roll < 0) {
                return kind;
            }
        }
        // Not reached: the weights sum to total and roll starts below it.
        return null;
    }
}
