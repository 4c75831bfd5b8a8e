/*
 * Holds the island's saved state (centre, terrain flag, king id and last seen position, wave
 * tally, wake time, awake flag, last invasion time and spawner positions) in the overworld's data
 * storage. get always resolves to the overworld, so every dimension shares one instance, created
 * empty by the constructor or read from disk by load. save writes the same keys load reads, and
 * each setter calls setDirty so the change is written at the next save. Moving the centre resets
 * the terrain flag, and changing the king clears the king's last seen position.
 */
package fr.jallanor.slrdungeons.jeju;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The island's persistent state, kept on the overworld's data storage so it survives restarts.
 */
public class JejuIslandData extends SavedData {
    /**
     * Key under which the data storage files and finds this state; a different key would make
     * existing worlds load with empty state.
     */
    private static final String NAME = "slrdungeons_jeju";

    @Nullable private BlockPos centre;
    private boolean terrainBuilt;

    /** The king's id, or null when none is set. */
    @Nullable private UUID kingId;
    /** The king's last known position; cleared when the king changes. */
    @Nullable private BlockPos kingSeen;
    private int sinceLastWave;

    private long wakeAt;
    private boolean awake;
    private long lastInvasion;
    /**
     * Changed only through setSpawners and handed out by spawners() as a copy, so callers never
     * mutate it directly.
     */
    private final List<BlockPos> spawners = new ArrayList<>();

    public static JejuIslandData get(ServerLevel level) {
        // The overworld is looked up from whatever level is passed, so a call from any dimension
        // lands on the same stored instance.
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(JejuIslandData::new, JejuIslandData::load), NAME);
    }

    public static JejuIslandData load(CompoundTag tag, HolderLookup.Provider registries) {
        JejuIslandData data = new JejuIslandData();

        // Only CentreX is tested because save writes all three coordinates or none; with no
        // CentreX the centre stays null and exists() returns false.
        if (tag.contains("CentreX")) {
            data.centre = new BlockPos(tag.getInt("CentreX"), tag.getInt("CentreY"), tag.getInt("CentreZ"));
        }
        // Missing keys read as false or 0, so a tag without them loads as a sleeping island with
        // no wave tally.
        data.terrainBuilt = tag.getBoolean("TerrainBuilt");
        if (tag.hasUUID("King")) data.kingId = tag.getUUID("King");
        data.sinceLastWave = tag.getInt("SinceLastWave");
        data.wakeAt = tag.getLong("WakeAt");
        data.lastInvasion = tag.getLong("LastInvasion");
        data.awake = tag.getBoolean("Awake");

        // Each position is stored packed into one long by BlockPos.asLong and unpacked by
        // BlockPos.of; a missing key gives an empty array and so no spawners.
        for (long packed : tag.getLongArray("Spawners")) data.spawners.add(BlockPos.of(packed));

        // The type check restores the position only when a long was stored under this key;
        // otherwise kingSeen stays null.
        if (tag.contains("KingSeen", CompoundTag.TAG_LONG)) data.kingSeen = BlockPos.of(tag.getLong("KingSeen"));

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Null fields are left out rather than written, which load turns back into null.
        if (centre != null) {
            tag.putInt("CentreX", centre.getX());
            tag.putInt("CentreY", centre.getY());
            tag.putInt("CentreZ", centre.getZ());
        }
        tag.putBoolean("TerrainBuilt", terrainBuilt);
        if (kingId != null) tag.putUUID("King", kingId);
        tag.putInt("SinceLastWave", sinceLastWave);
        tag.putLong("WakeAt", wakeAt);
        tag.putLong("LastInvasion", lastInvasion);
        tag.putBoolean("Awake", awake);
        tag.putLongArray("Spawners", spawners.stream().mapToLong(BlockPos::asLong).toArray());
        if (kingSeen != null) tag.putLong("KingSeen", kingSeen.asLong());
        return tag;
    }

    /** True once a centre has been set. */
    public boolean exists() {
        return centre != null;
    }

    @Nullable
    public BlockPos centre() {
        return centre;
    }

    /** Sets the centre, clearing the previous one's build state. */
    public void setCentre(@Nullable BlockPos where) {
        // The terrain flag is cleared even when the same position or null is passed, so the
        // terrain is treated as unbuilt for the new centre.
        this.centre = where;
        this.terrainBuilt = false;
        setDirty();
    }

    public boolean terrainBuilt() {
        return terrainBuilt;
    }

    public void markTerrainBuilt() {
        this.terrainBuilt = true;
        setDirty();
    }

    @Nullable
    public UUID kingId() {
        return kingId;
    }

    public void setKing(@Nullable UUID id) {
        // Only a different id clears the last seen position, null included: setKing(a) twice keeps
        // it, while setKing(a) then setKing(b) or setKing(null) clears it.
        if (!Objects.equals(this.kingId, id)) this.kingSeen = null;
        this.kingId = id;
        setDirty();
    }

    @Nullable
    public BlockPos kingSeen() {
        return kingSeen;
    }

    public void setKingSeen(BlockPos where) {
        // Returning early keeps repeated reports of the same spot from marking the data dirty;
        // where must not be null, and the immutable copy stops a mutable position from changing
        // the stored value later.
        if (where.equals(kingSeen)) return;
        this.kingSeen = where.immutable();
        setDirty();
    }

    public long wakeAt() {
        return wakeAt;
    }

    public void setWakeAt(long gameTime) {
        this.wakeAt = gameTime;
        setDirty();
    }

    public boolean awake() {
        return awake;
    }

    public void setAwake(boolean value) {
        this.awake = value;
        setDirty();
    }

    /** A copy of the stored spawner positions. */
    public List<BlockPos> spawners() {
        return List.copyOf(spawners);
    }

    public void setSpawners(List<BlockPos> where) {
        spawners.clear();
        // The contents are copied in, so later changes to the caller's list do not reach the
        // stored state.
        spawners.addAll(where);
        setDirty();
    }

    /** Game time of the last invasion. */
    public long lastInvasion() {
        return lastInvasion;
    }

    public void setLastInvasion(long when) {
        this.lastInvasion = when;
        setDirty();
    }

    /** Ticks counted since the last wave, stored so a restart keeps the tally. */
    public int sinceLastWave() {
        return sinceLastWave;
    }

    public void setSinceLastWave(int ticks) {
        this.sinceLastWave = ticks;
        setDirty();
    }
}
