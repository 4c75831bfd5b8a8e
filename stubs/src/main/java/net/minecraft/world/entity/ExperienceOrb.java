// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience lying in the world; a player touching it gains its value. */
public class ExperienceOrb extends Entity {

    private static final int LIFETIME = 6000;
    private int age;
    private int health = 5;
    public int value;
    private int count = 1;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** Drops {@code amount} experience at {@code pos}, split into orbs of vanilla sizes. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int value = getExperienceValue(amount);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x(), pos.y(), pos.z(), value));
        }
    }

    public static int getExperienceValue(int amount) {
        if (amount >= 2477) {
            return 2477;
        } else if (amount >= 1237) {
            return 1237;
        } else if (amount >= 617) {
            return 617;
        } else if (amount >= 307) {
            return 307;
        } else if (amount >= 149) {
            return 149;
        } else if (amount >= 73) {
            return 73;
        } else if (amount >= 37) {
            return 37;
        } else if (amount >= 17) {
            return 17;
        } else if (amount >= 7) {
            return 7;
        }
        return amount >= 3 ? 3 : 1;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Only ages here. Unlike the game, the orb never moves, follows a player, merges with
        // nearby orbs or loses health.
        if (++age >= LIFETIME) {
            discard();
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide() && player.takeXpDelay == 0) {
            player.takeXpDelay = 2;
            player.take(this, 1);
            // Gives the whole value straight to the player. The game first spends it on repairing
            // Mending items.
            player.giveExperiencePoints(value);
            if (--count == 0) {
                discard();
            }
        }
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("Value", (short) value);
        tag.putInt("Count", count);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        value = tag.getShort("Value");
        count = Math.max(tag.getInt("Count"), 1);
    }
}
