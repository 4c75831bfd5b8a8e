// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance (not served by any registry): only what slrdungeons calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Vanilla also weighs chunkInhabitedTime and moonBrightness, which are ignored here, and
        // it scales the id rather than adding to it.
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : base.getId() + Math.min(1.5F, levelTime / 1_440_000.0F) * 0.25F;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHard() {
        return effectiveDifficulty >= Difficulty.HARD.ordinal();
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0F) {
            return 0.0F;
        }
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }
}
