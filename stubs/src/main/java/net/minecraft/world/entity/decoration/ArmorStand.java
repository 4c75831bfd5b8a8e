// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A stand that wears equipment; it is a living entity without AI. */
public class ArmorStand extends LivingEntity {

    private boolean marker;
    private boolean small;
    private boolean noBasePlate;
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean showArms() {
        return showArms;
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    public boolean isNoBasePlate() {
        return noBasePlate;
    }

    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    @Override
    public boolean isPickable() {
        return super.isPickable() && !marker;
    }

    @Override
    public boolean isAttackable() {
        return !marker;
    }

    /** An armour stand breaks on the first real hit. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit that passes these checks breaks the stand at once and drops nothing. The real
        // stand needs two player punches in quick succession and drops itself and its gear.
        if (level().isClientSide() || isRemoved() || isInvulnerableTo(source) || marker) {
            return false;
        }
        kill();
        return true;
    }

    @Override
    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /**
     * Only these five flags are written, while the real class also saves the pose and the disabled
     * slots.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
        tag.putBoolean("Marker", marker);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setInvisible(tag.getBoolean("Invisible"));
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
        marker = tag.getBoolean("Marker");
    }
}
