// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData (not served by any registry): the world's shared settings and clocks, kept in fields.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public class PrimaryLevelData implements LevelData {
    private final GameRules gameRules;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private boolean hardcore;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;

    public PrimaryLevelData(GameRules gameRules) {
        this.gameRules = gameRules;
    }

    /** What the level data file keeps of these settings: the game rules and the clocks. */
    public CompoundTag createTag() {
        // Spawn, weather, hardcore and difficulty are not written here, unlike Minecraft's level
        // data, so they come back as defaults after load.
        CompoundTag tag = new CompoundTag();
        tag.put("GameRules", gameRules.createTag());
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        return tag;
    }

    /** Takes back what {@link #createTag} kept. */
    public void load(CompoundTag tag) {
        gameRules.loadFromTag(tag.getCompound("GameRules"));
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    @Override
    public float getSpawnAngle() {
        return spawnAngle;
    }

    public void setSpawn(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    public void setHardcore(boolean hardcore) {
        this.hardcore = hardcore;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        return difficultyLocked;
    }

    public void setDifficultyLocked(boolean locked) {
        this.difficultyLocked = locked;
    }
}
