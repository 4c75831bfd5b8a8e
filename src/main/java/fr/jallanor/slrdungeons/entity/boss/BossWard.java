package fr.jallanor.slrdungeons.entity.boss;

import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Boss wards, cycled by phase. Each ward stands for one kind of hit:
 * projectiles for {@link #SHOT}; fire, explosions, magic and armour-bypassing
 * damage for {@link #SPELL}; everything else for {@link #STRUCK}.
 *
 * The wards are shown through particles, sounds and action-bar messages.
 */
public enum BossWard {
    SHOT("shot", ParticleTypes.END_ROD, ChatFormatting.WHITE, ModSounds.FX_CLANG, 0.82F),
    SPELL("spell", ParticleTypes.SOUL_FIRE_FLAME, ChatFormatting.AQUA, ModSounds.FX_CAST, 0.8F),
    STRUCK("struck", ParticleTypes.CRIT, ChatFormatting.GOLD, ModSounds.FX_HEAVY_HIT, 0.86F);

    /** Aura redraw period (ticks). */
    public static final int AURA_PERIOD = 6;
    public static final double AURA_RANGE = 32.0;
    private static final int AURA_POINTS = 3;
    private static final double SPIN_PER_TICK = 0.06;

    private final String key;
    private final ParticleOptions particle;
    private final ChatFormatting colour;
    private final Supplier<SoundEvent> shiftSound;
    private final float shiftPitch;

    BossWard(String key, ParticleOptions particle, ChatFormatting colour,
             Supplier<SoundEvent> shiftSound, float shiftPitch) {
        this.key = key;
        this.particle = particle;
        this.colour = colour;
        this.shiftSound = shiftSound;
        this.shiftPitch = shiftPitch;
    }

    /** The ward for a phase, cycling through the wards in declaration order. */
    public static BossWard of(int phase) {
        BossWard[] all = values();
        // floorMod keeps any phase in range, negatives included: 3 gives SHOT, 4 gives SPELL, -1
        // gives STRUCK.
        return all[Math.floorMod(phase, all.length)];
    }

    /** Which ward a hit ran into. */
    public static BossWard of(DamageSource source) {
        // Checked first, so a source tagged both projectile and fire counts as SHOT.
        if (source.is(DamageTypeTags.IS_PROJECTILE)) return SHOT;
        if (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(DamageTypeTags.BYPASSES_ARMOR)) return SPELL;
        // Anything matching none of the tags above falls here.
        return STRUCK;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /** Draws the ward's aura around the boss, turning with {@code tick}. */
    public void drawAura(DungeonBossEntity boss, int tick) {
        // Floors keep the aura visible around very small bosses.
        double w = Math.max(0.6, boss.getBbWidth());
        double h = Math.max(1.0, boss.getBbHeight());
        // Advances 0.06 radians per tick, so the aura turns with the tick passed in.
        double spin = tick * SPIN_PER_TICK;
        double step = Math.PI * 2 / AURA_POINTS;
        switch (this) {
            case SHOT -> {
                // Ring radius is 1.5 × width, held between 2 and 4. A width of 1 gives 2, 2 gives
                // 3, and 3 or more gives 4.
                double r = Math.min(4.0, Math.max(2.0, w * 1.5));
                double y = boss.getY() + h * 0.55;
                // Nothing is drawn outside a server level.
                if (!(boss.level() instanceof ServerLevel sl)) return;
                ParticleBatch batch = ParticleBatch.broadcast(sl);
                for (int i = 0; i < AURA_POINTS; i++) {
                    double a = spin + step * i;
                    batch.particles(particle, boss.getX() + Math.cos(a) * r, y,
                            boss.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                batch.send();
            }
            case SPELL -> {
                // Stacked wisps over the crown.
                double r = Math.max(0.3, w * 0.25);
                double top = boss.getY() + h + 0.3;
                if (!(boss.level() instanceof ServerLevel sl)) return;
                ParticleBatch batch = ParticleBatch.broadcast(sl);
                for (int i = 0; i < AURA_POINTS; i++) {
                    // Spins at twice the SHOT rate; the three wisps sit 0.55 blocks apart above
                    // the head.
                    double a = spin * 2 + step * i;
                    batch.particles(particle, boss.getX() + Math.cos(a) * r,
                            top + i * 0.55, boss.getZ() + Math.sin(a) * r,
                            1, 0.05, 0.025, 0.05, 0);
                }
                batch.send();
            }
            // STRUCK does not use spin; it is a plain burst around the boss.
            case STRUCK -> AbilityEffects.burst(boss, particle, 6, w * 0.5, 0.05);
        }
    }

    /** Ward-change cue: sound and particle burst on the boss. */
    public void shift(DungeonBossEntity boss) {
        AbilityEffects.sound(boss, shiftSound.get(), 2.2F, shiftPitch);
        AbilityEffects.layeredBurst(boss, particle, 24, 1.1, 0.22);
    }

    /** Shows the ward on the action bar of every player in {@code audience}. */
    public void announce(Collection<ServerPlayer> audience, boolean changed) {
        // With nobody to show it to, the message is never built.
        if (audience.isEmpty()) return;
        Component line = Component.translatable(changed
                        ? "message.slrdungeons.boss.ward.shift"
                        : "message.slrdungeons.boss.ward.now",
                Component.translatable("message.slrdungeons.boss.ward." + key))
                .withStyle(colour);
        // The true flag puts the line on the action bar rather than in chat.
        for (ServerPlayer p : audience) p.displayClientMessage(line, true);
    }
}
