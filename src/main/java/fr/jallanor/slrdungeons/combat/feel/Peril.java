package fr.jallanor.slrdungeons.combat.feel;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Peril windup: the slowest long windup of a boss or mini-boss is announced
 * out loud — particles over its head and a siren — and the mob stays marked
 * perilous until the blow is over, which makes it un-parryable.
 */
public final class Peril {

    /** Shortest windup, in ticks, that can be perilous. */
    public static final int MIN_TELEGRAPH = 24;
    /** Extra ticks the perilous mark lasts after the blow. */
    public static final int GRACE = 10;

    private Peril() {
    }

    /**
     * Is this ability perilous? Only a boss's or mini-boss's slowest windup
     * in the kit it carries qualifies, and only if that windup is long enough.
     */
    public static boolean qualifies(DungeonMobEntity self, AbilitySpec spec, List<MobAbility> kit) {
        // Shadows are never perilous, and short windups are turned away before the tier is even
        // read.
        if (self instanceof DungeonShadowEntity
                || spec.telegraphTicks() < MIN_TELEGRAPH) return false;
        MobTier tier = self.tier();
        if (tier != MobTier.BOSS && tier != MobTier.MINI_BOSS) return false;
        // The strict > keeps the first of several equally slow windups, so only that one
        // qualifies. An empty kit qualifies nothing.
        MobAbility slowest = null;
        for (MobAbility candidate : kit) {
            if (slowest == null || candidate.spec().telegraphTicks() > slowest.spec().telegraphTicks()) {
                slowest = candidate;
            }
        }
        // Abilities are matched by spec id, not by instance.
        return slowest != null && slowest.spec().id().equals(spec.id());
    }

    /** Warn now: the peril lasts until the blow lands, then a breath. */
    public static void announce(DungeonMobEntity self, AbilitySpec spec) {
        // The mark is set before the level check, so it holds on either side. With a 30-tick
        // telegraph and 8 execute ticks, the mob stays perilous for 48 ticks.
        self.markPerilous(spec.telegraphTicks() + spec.executeTicks() + GRACE);
        if (!(self.level() instanceof ServerLevel level)) return;
        Vec3 over = self.position().add(0, self.getBbHeight() + 0.9, 0);
        var fx = CombatFx.audience(level, over);
        if (fx == null) return;
        CombatFx.peril(fx, over,
                Mth.clamp(0.45 + self.getBbHeight() * 0.12, 0.6, 1.5));
        fx.send();
        level.playSound(null, self.getX(), self.getEyeY(), self.getZ(),
                ModSounds.FX_PERIL.get(), SoundSource.HOSTILE, 1.8f, 1.0f);
    }
}
