// Stand-in for SoloCraft's net.solocraft.entity.Portal1Entity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.solocraft.dungeon.runtime.DungeonRuns;
import net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure;

/**
 * A dungeon portal. {@link #DATA_usedbefore} turns true once a hunter has gone through it. Its age in ticks is kept in
 * its persistent data as {@code PortalLife}; at {@link #LIFETIME} the portal closes (is discarded). Right-clicked, it
 * takes the hunter into its dungeon run ({@link DungeonRuns#enter}); inside a dungeon level it is the way out.
 */
public class Portal1Entity extends Mob {

    /** How long a portal stays open, in ticks (one day). */
    public static final double LIFETIME = 24000.0;

    public static final EntityDataAccessor<Boolean> DATA_usedbefore =
            SynchedEntityData.defineId(Portal1Entity.class, EntityDataSerializers.BOOLEAN);

    public Portal1Entity(EntityType<? extends Portal1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_usedbefore, false);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        double life = getPersistentData().getDouble("PortalLife") + 1;
        getPersistentData().putDouble("PortalLife", life);
        if (life >= LIFETIME) discard();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer hunter) || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (DungeonRuns.isDungeonLevel(level())) {
            return DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter)
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return DungeonRuns.enter(hunter, this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Datausedbefore", entityData.get(DATA_usedbefore));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_usedbefore, tag.getBoolean("Datausedbefore"));
    }
}
