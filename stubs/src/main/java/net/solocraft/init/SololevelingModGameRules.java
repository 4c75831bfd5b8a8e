// Stand-in for SoloCraft's net.solocraft.init.SololevelingModGameRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.init;

import net.minecraft.world.level.GameRules;

/** SoloCraft's game rules. The XP multiplier is in tenths (10 = x1.0); a level cap of 0 means no cap. */
public final class SololevelingModGameRules {

    public static final GameRules.Key<GameRules.BooleanValue> SOLO_DUNGEON_BREAK =
            GameRules.register("soloDungeonBreak", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SOLO_DUNGEON_PROGRESSION_ONLY =
            GameRules.register("soloDungeonProgressionOnly", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> SOLO_GATE_SPAWNING =
            GameRules.register("soloGateSpawning", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SOLO_LEVELING_STORY_MODE =
            GameRules.register("soloLevelingStoryMode", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.IntegerValue> SOLO_LEVELING_XP_MULTIPLIER =
            GameRules.register("soloLevelingXpMultiplier", GameRules.Category.PLAYER, GameRules.IntegerValue.create(10));
    public static final GameRules.Key<GameRules.IntegerValue> SOLO_LEVELING_LEVEL_CAP =
            GameRules.register("soloLevelingLevelCap", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));

    private SololevelingModGameRules() {}
}
