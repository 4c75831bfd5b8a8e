package fr.jallanor.slrdungeons.trial;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Statue trial, persisted on the overworld so it survives restarts.
 *
 * <p>There is only ever one hall, so a single record is enough.
 */
public class StatueTrialData extends SavedData {

	private static final String NAME = "slrdungeons_statue_trial";

	/** Where the hall is, or null if none has been chosen. */
	@Nullable
	private BlockPos centre;

	/** Whether the hall stands. */
	private boolean cut;

	/** Who is in the hall, or null if it is empty. */
	@Nullable
	private UUID occupant;

	/** The current wave. */
	private int wave;

	/** Players who are owed a reward. */
	private final Set<UUID> owed = new LinkedHashSet<>();

	public static StatueTrialData get(ServerLevel level) {
		// Always the overworld's storage, so every dimension shares the one record.
		ServerLevel overworld = level.getServer().overworld();

		return overworld.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(StatueTrialData::new, StatueTrialData::load), NAME);
	}

	public static StatueTrialData load(CompoundTag tag, HolderLookup.Provider registries) {
		StatueTrialData data = new StatueTrialData();

		// Only CentreX is checked, since save writes all three together. Absent keys read as false
		// or 0.
		if (tag.contains("CentreX")) {
			data.centre = new BlockPos(tag.getInt("CentreX"), tag.getInt("CentreY"), tag.getInt("CentreZ"));
		}
		data.cut = tag.getBoolean("Cut");

		if (tag.hasUUID("Occupant")) {
			data.occupant = tag.getUUID("Occupant");
		}
		data.wave = tag.getInt("Wave");

		// UUIDs are stored as int arrays. A list of any other type reads as empty.
		ListTag owed = tag.getList("Owed", Tag.TAG_INT_ARRAY);
		for (int i = 0; i < owed.size(); i++) {
			data.owed.add(NbtUtils.loadUUID(owed.get(i)));
		}

		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		if (this.centre != null) {
			tag.putInt("CentreX", this.centre.getX());
			tag.putInt("CentreY", this.centre.getY());
			tag.putInt("CentreZ", this.centre.getZ());
		}
		tag.putBoolean("Cut", this.cut);

		if (this.occupant != null) {
			tag.putUUID("Occupant", this.occupant);
		}
		tag.putInt("Wave", this.wave);

		ListTag list = new ListTag();
		for (UUID who : this.owed) {
			list.add(NbtUtils.createUUID(who));
		}
		tag.put("Owed", list);

		return tag;
	}

	// ----------------------------------------------------------------- the hall

	/**
	 * Whether the hall has a centre and has been cut.
	 */
	public boolean built() {
		// A cut flag without a centre does not count as built.
		return this.centre != null && this.cut;
	}

	@Nullable
	public BlockPos centre() {
		return this.centre;
	}

	public boolean cut() {
		return this.cut;
	}

	/**
	 * Every setter marks the data dirty. A field changed any other way would not be saved.
	 */
	public void setCut(boolean value) {
		this.cut = value;
		setDirty();
	}

	public void setCentre(@Nullable BlockPos where) {
		this.centre = where;
		setDirty();
	}

	// ------------------------------------------------------------- what is owed

	/** Records that a player is owed a reward. No-op if it is already recorded. */
	@Nullable
	public void owe(UUID who) {
		// A duplicate is not added and marks nothing dirty. The set keeps insertion order, which
		// is the order saved.
		if (this.owed.add(who)) {
			setDirty();
		}
	}

	/** Settles what a player is owed. Returns whether anything was owed. */
	public boolean settle(UUID who) {
		// Marked dirty only when something was actually removed.
		boolean was = this.owed.remove(who);
		if (was) {
			setDirty();
		}
		return was;
	}

	/**
	 * Null when no one is in the hall.
	 */
	public UUID occupant() {
		return this.occupant;
	}

	public void setOccupant(@Nullable UUID who) {
		this.occupant = who;
		setDirty();
	}

	public int wave() {
		return this.wave;
	}

	public void setWave(int value) {
		this.wave = value;
		setDirty();
	}
}
