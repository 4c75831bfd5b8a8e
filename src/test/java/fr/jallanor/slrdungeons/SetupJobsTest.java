package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.loot.rune.RuneSkill;
import fr.jallanor.slrdungeons.power.PowerRules;
import fr.jallanor.slrdungeons.status.PenaltyZone;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.solocraft.api.skill.HunterAbilityRegistry;

/** Common setup, the shadow-power seals, the config and the game rules. */
class SetupJobsTest {

    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /** Common setup hands the rune skills to SoloCraft and the content it checks is sound. */
    @Test
    void commonSetupRegistersRuneSkillsAndValidatesContent() {
        TestHost.player();
        for (RuneSkill skill : RuneSkill.values()) {
            assertNotNull(HunterAbilityRegistry.get(SlrDungeons.id(skill.id())), skill.id());
        }
        TestHost.type("op Dev");
        try {
            assertEquals(List.of("commands.slrdungeons.validate_clean"), TestHost.keys("/slrdungeons dev validate"));
        } finally {
            TestHost.type("deop Dev");
        }
    }

    /** A penalty zone seals the shadow powers while it lasts, and only then. */
    @Test
    void penaltyZoneSealsShadowPowers() {
        TestHost.type("op Dev");
        try {
            assertTrue(PowerRules.allowed(TestHost.player()), "sealed before any zone");
            TestHost.type("/slrdungeons dev penalty start 60");
            assertTrue(PenaltyZone.inZone(TestHost.player()), "no penalty zone opened");
            assertFalse(PowerRules.allowed(TestHost.player()), "powers not sealed in the penalty zone");
            TestHost.type("/slrdungeons dev penalty end");
            assertFalse(PenaltyZone.inZone(TestHost.player()));
            assertTrue(PowerRules.allowed(TestHost.player()), "the seal outlived the zone");
        } finally {
            TestHost.type("/slrdungeons dev penalty end");
            TestHost.type("deop Dev");
        }
    }

    /** The loaded config is what the handlers read: custom dungeons off leaves creatures unpromoted. */
    @SuppressWarnings("unchecked")
    @Test
    void configSwitchIsReadByTheHandlers() {
        TestHost.player();
        assertTrue(SlrConfig.SPEC.isLoaded(), "config never loaded");
        ModConfigSpec.ConfigValue<Boolean> custom = (ModConfigSpec.ConfigValue<Boolean>) SlrConfig.SPEC.getValues()
                .get(List.of("dungeons", "enableCustomDungeons"));
        TestHost.type("gamerule slrChampionPercent 100");
        try {
            custom.set(false);
            DungeonMobEntity plain = (DungeonMobEntity) TestHost.summon("slrdungeons:goblin_scout", 300, 64, 300);
            assertFalse(plain.getPersistentData().getBoolean("slrdungeons_champion"), "promoted with custom dungeons off");
            custom.set(true);
            DungeonMobEntity champion = (DungeonMobEntity) TestHost.summon("slrdungeons:goblin_scout", 304, 64, 300);
            assertTrue(champion.getPersistentData().getBoolean("slrdungeons_champion"), "not promoted with them on");
            plain.discard();
            champion.discard();
        } finally {
            custom.set(true);
            TestHost.type("gamerule slrChampionPercent 6");
        }
    }

    /** A fresh game folder gets the config file with its defaults; an edited value is read at the next start. */
    @Test
    void configFileIsWrittenThenRead(@TempDir Path folder) throws IOException {
        assertTrue(TestHost.runServer(folder, List.of(), "op Dev", "/slrdungeons dev info").contains("debug off"));
        Path file = folder.resolve("config/slrdungeons-common.toml");
        String written = Files.readString(file);
        assertTrue(written.contains("debugMode = false") && written.contains("starConversionTax = 0.25"), written);
        Files.writeString(file, written.replace("debugMode = false", "debugMode = true"));
        assertTrue(TestHost.runServer(folder, List.of(), "op Dev", "/slrdungeons dev info").contains("debug on"));
    }

    /**
     * A stopped world starts again as it was: the hunter's points and inventory, changed game rules (SoloCraft's
     * level cap among them, so the start no longer warns that God gates cannot appear).
     */
    @Test
    void worldResumesAfterAStop(@TempDir Path folder) {
        TestHost.runServer(folder, List.of(), "op Dev", "/slrdungeons dev story points 500",
                "give Dev slrdungeons:healing_draught 3", "gamerule slrGateLevelMargin 40",
                "gamerule soloLevelingLevelCap 300");
        String again = TestHost.runServer(folder, List.of(), "/slrdungeons story", "inventory",
                "gamerule slrGateLevelMargin");
        assertTrue(again.contains("500 points") && again.contains("3 x Healing Draught") && again.contains("to: 40")
                && !again.contains("God gates cannot appear"), again);
    }

    /** The slr rules are world game rules the command sets, and slrAutoEvents masters the automatic ones. */
    @Test
    void gameRulesAreSetByCommandAndAutoEventsMastersAutomaticRules() {
        var level = TestHost.level();
        assertTrue(TestHost.type("gamerule slrChampionPercent").contains("6"));
        TestHost.type("gamerule slrChampionPercent 40");
        try {
            assertEquals(40, SlrGameRules.count(level, SlrGameRules.CHAMPION_CHANCE, -1));
            assertEquals(0.4, SlrGameRules.scale(level, SlrGameRules.CHAMPION_CHANCE, 9.0), 1e-9);
            assertTrue(SlrGameRules.enabled(level, SlrGameRules.GATE_SEEDING, false));
            TestHost.type("gamerule slrAutoEvents false");
            assertFalse(SlrGameRules.enabled(level, SlrGameRules.GATE_SEEDING, true), "automatic rule ignored the master");
            assertTrue(SlrGameRules.enabled(level, SlrGameRules.BOSS_CINEMATIC, false), "master switch hit a manual rule");
        } finally {
            TestHost.type("gamerule slrAutoEvents true");
            TestHost.type("gamerule slrChampionPercent 6");
        }
    }
}
