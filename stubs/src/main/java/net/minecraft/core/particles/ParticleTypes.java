// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (not served by any registry): only what slrdungeons calls.
package net.minecraft.core.particles;

/**
 * Unlike Minecraft, which registers every particle type here in the particle type registry under
 * its name, this stub never registers these fields, so a lookup in BuiltInRegistries.PARTICLE_TYPE
 * finds them only if other code registers them.
 */
public final class ParticleTypes {
    /**
     * These anonymous types supply no codec or stream codec, unlike Minecraft's ParticleType,
     * whose subclasses must provide both.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) { };
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) { };
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType ASH = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_COLUMN_UP = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType(false);
    public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(true);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(true);
    public static final SimpleParticleType FALLING_SPORE_BLOSSOM = new SimpleParticleType(false);
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType FLASH = new SimpleParticleType(true);
    public static final SimpleParticleType GLOW = new SimpleParticleType(false);
    public static final SimpleParticleType ITEM_COBWEB = new SimpleParticleType(false);
    public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType(false);
    public static final SimpleParticleType ITEM_SNOWBALL = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType NOTE = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SNEEZE = new SimpleParticleType(false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType(false);
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType(false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_ON = new SimpleParticleType(false);
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType(false);
    public static final SimpleParticleType WITCH = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
