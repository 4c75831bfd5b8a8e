// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.projectile;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow in flight: each tick it moves by its motion (with gravity and drag) and hurts the first
 * living entity its path crosses, for {@code ceil(speed * baseDamage)}. With no terrain to stick
 * in, it is discarded after a while.
 */
public abstract class AbstractArrow extends Projectile {

    private static final int MAX_FLIGHT_TICKS = 200;
    private static final double ARROW_BASE_DAMAGE = 2.0;

    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected int inGroundTime;
    private double baseDamage = ARROW_BASE_DAMAGE;
    private int life;
    private boolean critArrow;
    private ItemStack pickupItemStack;
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player) {
            pickup = Pickup.ALLOWED;
        }
    }

    protected abstract ItemStack getDefaultPickupItem();

    /**
     * Registers no synced data, so the crit flag and similar state are plain fields that the
     * client never sees, whereas Minecraft keeps them in synced entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setCritArrow(boolean crit) {
        this.critArrow = crit;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    @Nullable
    @Override
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    @Override
    public void tick() {
        super.tick();
        // Flight and hits run only on the server in this stub, whereas Minecraft also moves the
        // arrow on the client.
        if (level().isClientSide()) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        AABB swept = getBoundingBox().expandTowards(motion).inflate(1.0);
        Entity owner = getOwner();
        // Only living entities other than the owner can be hit, and blocks are never collided
        // with, whereas Minecraft can also hit non-living entities, and can hit the owner once the
        // arrow has left it.
        List<Entity> candidates = level().getEntities(this, swept,
                entity -> entity instanceof LivingEntity && entity.isAlive() && canHitEntity(entity)
                        && entity != owner);
        Entity hit = null;
        double best = Double.MAX_VALUE;
        for (Entity candidate : candidates) {
            AABB box = candidate.getBoundingBox().inflate(0.3);
            var clip = box.clip(from, to);
            if (box.contains(from) || clip.isPresent()) {
                double distance = clip.map(from::distanceToSqr).orElse(0.0);
                if (distance < best) {
                    best = distance;
                    hit = candidate;
                }
            }
        }
        if (hit != null) {
            onHitEntity(hit);
            return;
        }
        setPos(to.x, to.y, to.z);
        double drag = isInWater() ? 0.6 : 0.99;
        setDeltaMovement(motion.scale(drag).add(0.0, isNoGravity() ? 0.0 : -0.05, 0.0));
        // Life counts every flight tick here and ends the arrow at 200, whereas Minecraft counts
        // life only while the arrow is stuck in the ground and despawns it at 1200.
        if (++life >= MAX_FLIGHT_TICKS) {
            discard();
        }
    }

    protected void onHitEntity(Entity target) {
        float speed = (float) getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0, speed * baseDamage));
        if (critArrow) {
            damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        }
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity living) {
            living.setLastHurtMob(target);
        }
        if (target.hurt(source, (float) damage)) {
            doPostHurtEffects(target instanceof LivingEntity living ? living : null);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
        }
    }

    protected void doPostHurtEffects(@Nullable LivingEntity target) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        if (tag.contains("damage", 99)) {
            baseDamage = tag.getDouble("damage");
        }
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
    }

    /** Who may pick the arrow up. */
    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) {
                ordinal = 0;
            }
            return values()[ordinal];
        }
    }
}
