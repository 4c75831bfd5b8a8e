package fr.jallanor.slrdungeons.endgame.monarch;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The four Enemy Monarchs.
 *
 * <p>Each monarch carries their own look (floor, walls, particle), their own
 * level and a slayer title for whoever slays them.</p>
 */
public enum EnemyMonarch {
    /**
     * The first argument is the id stored in the slain list and used in titles. Ids must not
     * contain commas, since slainBy splits on them.
     */
    FROST("frost", "monarch_of_frost",ChatFormatting.AQUA, 360),
    BEASTS("beasts", "monarch_of_beasts", ChatFormatting.GOLD, 365),
    PLAGUES("plagues", "monarch_of_plagues", ChatFormatting.DARK_GREEN, 370),
    DESTRUCTION("destruction", "monarch_of_destruction", ChatFormatting.RED, 380);

    /** The id of the Sovereign of Shadows title. */
    public static final String SOVEREIGN_TITLE = "sovereign_of_shadows";

    /** Comma-separated ids of the monarchs recorded as slain on a player. */
    static final String TAG_SLAIN = "slrdungeons_monarchs_slain";

    private final String id;
    private final String creatureId;
    private final ChatFormatting colour;
    private final int level;

    EnemyMonarch(String id, String creatureId, ChatFormatting colour, int level) {
        this.id = id;
        this.creatureId = creatureId;
        this.colour = colour;
        this.level = level;
    }

    public String id() {
        return id;
    }

    public String creatureId() {
        return creatureId;
    }

    /** The folk-title granted for slaying them. */
    public String titleId() {
        // FROST gives "slayer_of_frost".
        return "slayer_of_" + id;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /** The level the monarch stands at. */
    public int level() {
        return level;
    }

    /** Their translated name, in their colour. */
    public Component displayName() {
        // FROST gives the key "entity.slrdungeons.monarch_of_frost".
        return Component.translatable("entity.slrdungeons." + creatureId).withStyle(colour);
    }

    /* ---------- Look ---------- */

    /** The floor block of their domain. */
    public BlockState floor() {
        return switch (this) {
            case FROST -> Blocks.SNOW_BLOCK.defaultBlockState();
            case BEASTS -> Blocks.COARSE_DIRT.defaultBlockState();
            case PLAGUES -> Blocks.MOSS_BLOCK.defaultBlockState();
            case DESTRUCTION -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        };
    }

    /** The wall block of their domain. */
    public BlockState wall() {
        return switch (this) {
            case FROST -> Blocks.PACKED_ICE.defaultBlockState();
            case BEASTS -> Blocks.BONE_BLOCK.defaultBlockState();
            case PLAGUES -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case DESTRUCTION -> Blocks.BLACKSTONE.defaultBlockState();
        };
    }

    /** The particle of their domain. */
    public ParticleOptions particle() {
        return switch (this) {
            case FROST -> ParticleTypes.SNOWFLAKE;
            case BEASTS -> ParticleTypes.CRIMSON_SPORE;
            case PLAGUES -> ParticleTypes.SNEEZE;
            case DESTRUCTION -> ParticleTypes.FLAME;
        };
    }

    /* ---------- Lookups ---------- */

    public static Optional<EnemyMonarch> byId(@Nullable String id) {
        for (EnemyMonarch monarch : values()) {
            // Matches the lowercase id or the constant name, so "frost" and "FROST" both work, but
            // "Frost" does not. A null id matches nothing.
            if (monarch.id.equals(id) || monarch.name().equals(id)) return Optional.of(monarch);
        }
        return Optional.empty();
    }

    public static Optional<EnemyMonarch> byCreature(@Nullable String creatureId) {
        // Quick reject for creatures that are not monarchs.
        if (creatureId == null || !creatureId.startsWith("monarch_of_")) return Optional.empty();
        for (EnemyMonarch monarch : values()) {
            if (monarch.creatureId.equals(creatureId)) return Optional.of(monarch);
        }
        return Optional.empty();
    }

    /* ---------- Slayer tracking ---------- */

    /** Which monarchs this player has slain. Empty for {@code null}. */
    public static Set<EnemyMonarch> slainBy(@Nullable Player hunter) {
        // An EnumSet iterates in declaration order, so recordSlain writes ids in that order
        // whatever order they were slain in.
        Set<EnemyMonarch> slain = EnumSet.noneOf(EnemyMonarch.class);
        if (hunter == null) return slain;
        String stored = persisted(hunter).getString(TAG_SLAIN);
        if (stored.isEmpty()) return slain;
        // Pieces are not trimmed. Unknown or blank pieces such as " frost" are silently dropped.
        for (String piece : stored.split(",")) {
            byId(piece).ifPresent(slain::add);
        }
        return slain;
    }

    /**
     * Record a slaying. Returns {@code true} only the first time for this player.
     */
    public static boolean recordSlain(Player hunter, EnemyMonarch monarch) {
        Set<EnemyMonarch> slain = slainBy(hunter);
        // A monarch already slain leaves the stored string untouched.
        if (!slain.add(monarch)) return false;
        StringBuilder out = new StringBuilder();
        for (EnemyMonarch each : slain) {
            // Two slain monarchs are stored as "frost,plagues".
            if (out.length() > 0) out.append(',');
            out.append(each.id);
        }
        persisted(hunter).putString(TAG_SLAIN, out.toString());
        return true;
    }

    /** Forget a player's slain monarchs - a dev reset. */
    public static void forgetSlain(Player hunter) {
        persisted(hunter).remove(TAG_SLAIN);
    }

    /**
     * The monarch a player likely seeks next: the first they have not yet slain,
     * in declaration order. Once all four are bested, one is picked at random.
     */
    public static EnemyMonarch nextFor(Player hunter, RandomSource random) {
        Set<EnemyMonarch> slain = slainBy(hunter);
        for (EnemyMonarch monarch : values()) {
            // The first unslain monarch in declaration order, FROST first.
            if (!slain.contains(monarch)) return monarch;
        }
        // Reached only once all four are slain.
        return values()[random.nextInt(values().length)];
    }

    private static CompoundTag persisted(Player player) {
        // Kept under the player-persisted sub-compound, created on first use.
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        // Returns the stored compound itself, so writes made through it persist on the player.
        return data.getCompound("PlayerPersisted");
    }
}
