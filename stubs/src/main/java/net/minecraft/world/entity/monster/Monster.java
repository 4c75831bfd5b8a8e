// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A hostile pathfinding mob. */
public abstract class Monster extends PathfinderMob implements Enemy {

    /**
     * The real Monster also prefers dark spots as walk targets and has light-based spawn rules,
     * which this stub does not define.
     */
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = XP_REWARD_MEDIUM;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    public boolean isPreventingPlayerRest(Player player) {
        return true;
    }

    @Override
    protected boolean shouldDropLoot() {
        return true;
    }
}
