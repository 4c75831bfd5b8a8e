// Stand-in for SoloCraft's net.solocraft.util.StoryModeIntroSavedData (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Story mode's intro state for the world: until the intro is finished, gates are spared from breaking. */
public class StoryModeIntroSavedData extends SavedData {

    public static final String NAME = "sololeveling_story_intro";

    private boolean introCompleted;

    public StoryModeIntroSavedData() {}

    public static StoryModeIntroSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StoryModeIntroSavedData::new, StoryModeIntroSavedData::load), NAME);
    }

    public boolean isIntroCompleted() {
        return introCompleted;
    }

    public void setIntroCompleted(boolean completed) {
        if (introCompleted != completed) {
            introCompleted = completed;
            setDirty();
        }
    }

    /** True while the intro is unfinished. */
    public boolean hasDungeonBreakGrace() {
        return !introCompleted;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("intro_completed", introCompleted);
        return tag;
    }

    public static StoryModeIntroSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        StoryModeIntroSavedData data = new StoryModeIntroSavedData();
        data.introCompleted = tag.getBoolean("intro_completed");
        return data;
    }
}
