package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.BlockUndo;
import fr.jallanor.slrdungeons.endgame.monarch.EnemyMonarch;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchDominion;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.endgame.prestige.Prestige;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.StoryQuest;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Contrats de la fin de partie : <em>Enemy Monarchs</em>, <em>Endless Tower</em>
 * et Éveil de Prestige.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class EndgameGameTests {
    private static final float EPSILON = 0.001f;

    private EndgameGameTests() {
    }

    /**
     * Every contract below fails the test through this one throw.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw GameTestSupport.failure(message);
        }
    }

    /**
     * Chaque Monarque est un boss de rang GOD, <em>habillé</em> d'un modèle
     * existant, doté d'au moins quatre spéciaux, et enregistré avec un type
     * d'entité.
     */
    @GameTest(template = "gametest/platform")
    public static void monarchsAreGodBossesOnExistingModels(GameTestHelper helper) {
        for (EnemyMonarch monarch : EnemyMonarch.values()) {
            Optional<CreatureDefinition> found = CreatureRegistry.find(monarch.creatureId());
            check(found.isPresent(), monarch.creatureId() + " is not registered");
            CreatureDefinition definition = found.get();

            check(definition.rank() == DungeonRank.GOD,
                    monarch.creatureId() + " is rank " + definition.rank());
            check(definition.tier() == MobTier.BOSS,
                    monarch.creatureId() + " is tier " + definition.tier());

            // Deux ou trois phases : une de plus que ses seuils.
            int phases = definition.phaseThresholds().length + 1;
            // The phase count is the number of thresholds plus one, so only one or two thresholds
            // are allowed.
            check(phases >= 2 && phases <= 3,
                    monarch.creatureId() + " has " + phases + " phases");

            check(definition.abilityFactories().size() >= 4,
                    monarch.creatureId() + " has too few specials");

            // Il n'a pas de modèle à lui : il emprunte celui d'une autre créature.
            check(!definition.geometry().equals(definition.id()),
                    monarch.creatureId() + " names its own geometry");
            // The creature itself is excluded, so another creature must actually share the
            // geometry.
            boolean borrowed = CreatureRegistry.all().stream()
                    .anyMatch(other -> !other.id().equals(definition.id())
                            && other.geometry().equals(definition.geometry()));
            check(borrowed,
                    monarch.creatureId() + " wears " + definition.geometry()
                            + ", which no other creature uses");

            check(CreatureRegistry.type(monarch.creatureId()) != null,
                    monarch.creatureId() + " has no entity type");
        }
        helper.succeed();
    }

    /**
     * La grille de dégâts : un refus ne porte rien, un contournement passe tel
     * quel, un Monarque lève le coup dans une bande de la barre, et ses armées
     * frappent selon leur pourcentage.
     */
    @GameTest(template = "gametest/platform")
    public static void monarchStrikeBandsScaleTheGods(GameTestHelper helper) {
        float bar = 10_000f;

        // Un refus ne porte rien ; un contournement passe tel quel.
        check(MonarchDominion.strike(500f, bar,
                GodDominion.DivineKey.REFUSED, false, 100, 60) == 0f,
                "a refused blow landed");
        check(MonarchDominion.strike(500f, bar,
                GodDominion.DivineKey.BYPASS, false, 100, 60) == 500f,
                "a bypass was clamped");

        // Un coup minime du Monarque est levé à 8 % × 0,60 de la barre.
        float lifted = MonarchDominion.strike(1f, bar,
                GodDominion.DivineKey.MONARCH, false, 100, 60);
        // With a 10,000 bar and a strike percentage of 60, a 1-point Monarch blow must rise to
        // 10,000 × 8 × 0.60 / 100 = 480.
        check(Math.abs(lifted - bar * 8f * 0.60f / 100f) < 0.001f,
                "a scratch from the Monarch should lift to 4.8% of the bar, was " + lifted);

        // …et plafonné à 12 % × 0,60, quoi qu'on lui porte.
        float capped = MonarchDominion.strike(1_000_000f, bar,
                GodDominion.DivineKey.MONARCH, false, 100, 60);
        // The ceiling is 10,000 × 12 × 0.60 / 100 = 720, however large the incoming blow.
        check(Math.abs(capped - bar * 12f * 0.60f / 100f) < 0.001f,
                "a huge Monarch blow should cap at 7.2% of the bar, was " + capped);

        // Une armée à 50 % : 8 × 0,30 ; à 0 %, rien.
        float army = MonarchDominion.strike(1f, bar,
                GodDominion.DivineKey.MONARCH, true, 50, 60);
        // An army at 50% halves the 0.60 factor to 0.30, so the floor becomes 10,000 × 8 × 0.30 /
        // 100 = 240.
        check(Math.abs(army - bar * 8f * 0.30f / 100f) < 0.001f,
                "a shadow at 50% should lift to 2.4%, was " + army);
        check(MonarchDominion.strike(1f, bar,
                GodDominion.DivineKey.MONARCH, true, 0, 60) == 0f,
                "an army at 0% landed");

        // Une lame plafonne à 5 × 0,60, soit 3 %.
        float blade = MonarchDominion.strike(1_000_000f, bar,
                GodDominion.DivineKey.BLADE, false, 100, 60);
        // The BLADE key caps at 5% instead of 12%, so 10,000 × 5 × 0.60 / 100 = 300.
        check(Math.abs(blade - bar * 5f * 0.60f / 100f) < 0.001f,
                "a blade should cap at 3% of the bar, was " + blade);

        // Un pourcentage de frappe nul ne porte rien.
        check(MonarchDominion.strike(500f, bar,
                GodDominion.DivineKey.MONARCH, false, 100, 0) == 0f,
                "a strike percentage of zero should land nothing");
        helper.succeed();
    }

    /**
     * L'inverse : les coups d'un Monarque sur le chasseur ont un
     * <em>plancher</em>, borné à 35 %, et un Monarque ne laisse pas d'âme.
     */
    @GameTest(template = "gametest/platform")
    public static void monarchBlowsFloorTheShadowMonarch(GameTestHelper helper) {
        // A 1-point blow against 1,000 with a 12% floor must come out as 1,000 × 12 / 100 = 120.
        check(Math.abs(MonarchDominion.hunterBlow(1f, 1000f, 12) - 120f) < 0.001f,
                "floor of 12% not applied");
        // The floor only raises a blow, so 900 stays 900 rather than dropping to 120.
        check(MonarchDominion.hunterBlow(900f, 1000f, 12) == 900f,
                "a bigger blow was lowered");
        // A 90% floor is clamped to 35%, so the result is 350, not 900.
        check(Math.abs(MonarchDominion.hunterBlow(1f, 1000f, 90) - 350f) < 0.001f,
                "floor above 35% not capped");
        check(MonarchDominion.hunterBlow(1f, 1000f, 0) == 1f,
                "a floor of zero changed the blow");

        for (EnemyMonarch monarch : EnemyMonarch.values()) {
            check(MonarchDominion.deniesSoul(monarch.creatureId()),
                    monarch.creatureId() + " would leave a soul");
        }
        // Both an ordinary creature and a null id must keep their soul, and the null id must not
        // throw.
        check(!MonarchDominion.deniesSoul("grey_fang") && !MonarchDominion.deniesSoul(null),
                "an ordinary soul was refused");
        helper.succeed();
    }

    /**
     * L'effacement de terrain remet le sol comme il était, y compris une
     * position remplacée <em>deux</em> fois, et le relevé survit à un passage à
     * travers le stockage.
     */
    @GameTest(template = "gametest/platform")
    public static void blockUndoPutsTheGroundBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos stone = helper.absolutePos(new BlockPos(2, 2, 2));
        BlockPos air = helper.absolutePos(new BlockPos(3, 2, 2));
        // Flag 3 updates neighbours and sends the change to clients, so the test starts from a
        // real stone and air layout.
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(air, Blocks.AIR.defaultBlockState(), 3);

        BlockUndo undo = new BlockUndo(16);
        check(undo.place(level, stone, Blocks.PACKED_ICE.defaultBlockState()), "could not place over stone");
        // Une même case remplacée deux fois : le premier relevé garde l'état d'origine.
        check(undo.place(level, stone, Blocks.BONE_BLOCK.defaultBlockState()), "could not place twice");
        check(undo.place(level, air, Blocks.SNOW_BLOCK.defaultBlockState()), "could not place into air");
        // The size counts positions, not placements, so the second placement on stone must not add
        // an entry.
        check(undo.size() == 2, "recorded " + undo.size() + " positions, expected 2");

        BlockUndo reloaded = BlockUndo.load(undo.save());
        // Block states are shared canonical instances, so reference equality holds only if the
        // loaded record still returns the original stone state.
        check(reloaded.size() == 2 && reloaded.original(stone) == Blocks.STONE.defaultBlockState(),
                "the record did not survive a save");

        // Undo must report both positions and restore stone from the first record, not packed ice
        // from the overwritten one.
        int restored = reloaded.undo(level);
        BlockState backStone = level.getBlockState(stone);
        BlockState backAir = level.getBlockState(air);
        check(restored == 2 && backStone.is(Blocks.STONE) && backAir.isAir(),
                "the ground came back as " + backStone + " and " + backAir);

        // Un relevé plein refuse net.
        BlockUndo full = new BlockUndo(1);
        // With a capacity of one, the first position fits and any new position after it must be
        // refused.
        check(full.place(level, stone, Blocks.DIRT.defaultBlockState()), "the first position was refused");
        check(!full.place(level, air, Blocks.DIRT.defaultBlockState()), "a full record accepted a second position");
        // This puts stone back under the dirt, so the platform ends the test as it started.
        full.undo(level);

        // A chest placed since on a journaled position is left standing by the undo.
        BlockUndo kept = new BlockUndo(1);
        check(kept.place(level, air, Blocks.DIRT.defaultBlockState()), "could not place into air");
        level.setBlock(air, Blocks.CHEST.defaultBlockState(), 3);
        kept.undo(level);
        check(level.getBlockState(air).is(Blocks.CHEST), "the undo overwrote a chest placed since");
        level.setBlock(air, Blocks.AIR.defaultBlockState(), 3);
        helper.succeed();
    }

    /**
     * Les paliers de la tour se succèdent comme ils sont écrits : le premier au
     * niveau du coureur, trois niveaux de plus par étage jusqu'au plafond, un
     * boss chaque dixième, des récompenses et des titres aux paliers, et un
     * bonus de profondeur borné.
     */
    @GameTest(template = "gametest/platform")
    public static void towerFloorsClimbAsWritten(GameTestHelper helper) {
        // Le premier étage pose le joueur là où son niveau l'a mis.
        check(EndlessTower.floorLevel(40, 1) == 40, "floor one is not the runner's level");
        // Floors add three levels each after the first: 40 + 3 × (4 − 1) = 49.
        check(EndlessTower.floorLevel(40, 4) == 49, "three levels a floor did not hold");
        // A runner level of 0 is raised to the minimum of 1.
        check(EndlessTower.floorLevel(0, 1) == 1, "a level below one was not floored");
        // Floor 50 from level 990 would give 990 + 3 × 49 = 1137, so it is held at the cap of
        // 1000.
        check(EndlessTower.floorLevel(990, 50) == 1000,
                "the level cap did not hold");

        // Floor 0 is divisible by ten but must not count as a boss floor.
        check(EndlessTower.bossFloor(10) && EndlessTower.bossFloor(30)
                        && !EndlessTower.bossFloor(9) && !EndlessTower.bossFloor(0),
                "boss floors are not every tenth");

        // De plus en plus remplie, jusqu'à un plafond.
        check(EndlessTower.creatureCount(1, 1) == 4, "floor one should hold four creatures");
        // Three hundred floors deep, the count stays at the cap of 14.
        check(EndlessTower.creatureCount(300, 6) == 14, "the creature cap did not hold");

        // Les récompenses, étage par étage.
        EndlessTower.Reward first = EndlessTower.reward(1, 40);
        // Points scale as floor × runner level, 1 × 40 = 40, and floor one pays no keys or stones,
        // not even as a chance.
        check(first.points() == 40 && first.essence() == 1 && first.goldenKeys() == 0
                        && first.keyChance() == 0.0 && first.awakeningStones() == 0
                        && first.stoneChance() == 0.0,
                "floor one pays " + first);
        EndlessTower.Reward tenth = EndlessTower.reward(10, 40);
        // Floor ten pays 10 × 40 = 400 points and one guaranteed stone, with a 25% key chance.
        check(tenth.points() == 400 && tenth.essence() == 3 && tenth.awakeningStones() == 1
                        && tenth.keyChance() == 0.25,
                "floor ten pays " + tenth);
        EndlessTower.Reward quarter = EndlessTower.reward(25, 40);
        // On floor 25 the key is guaranteed, so the key chance drops to zero while a 10% stone
        // chance appears.
        check(quarter.goldenKeys() == 1 && quarter.keyChance() == 0.0
                        && quarter.stoneChance() == 0.10,
                "floor twenty-five pays " + quarter);

        // Les titres ne tombent qu'aux paliers.
        check(EndlessTower.titlesFor(9).isEmpty(), "a title before floor ten");
        // Titles accumulate in floor order, so floor 25 returns both earlier milestones.
        check(EndlessTower.titlesFor(25).equals(java.util.List.of("tower_10", "tower_25")),
                "titles at 25: " + EndlessTower.titlesFor(25));
        check(EndlessTower.titlesFor(50).size() == 3, "titles at 50: " + EndlessTower.titlesFor(50));

        // La profondeur donne du PV, bornée.
        check(EndlessTower.depthHealth(0) == 0.0 && EndlessTower.depthHealth(1000) == 3.0,
                "depth bonus not bounded");
        helper.succeed();
    }

    /**
     * La tour tire dans les donjons qui existent : jamais la Red Gate, jamais
     * une créature non enregistrée, et pas de donjon ouvert au-dessus du niveau.
     */
    @GameTest(template = "gametest/platform")
    public static void towerDrawsExistingPools(GameTestHelper helper) {
        java.util.List<DungeonEntry> dungeons = ContentIndex.dungeonList();
        // Levels 1 and 5000 lie outside the 12–320 band, so for them only a non-Red-Gate pick with
        // registered creatures is required.
        for (int level : new int[] {1, 12, 75, 150, 260, 320, 5000}) {
            DungeonEntry pick = EndlessTower.pickDungeon(dungeons, level, helper.getLevel().getRandom());
            check(pick != null, "no pool at level " + level);
            check(!pick.redGate(), "level " + level + " drew the Red Gate " + pick.id());
            check(CreatureRegistry.find(pick.bossId()).isPresent(),
                    pick.id() + "'s boss is not registered");
            for (String creature : pick.creatureIds()) {
                check(CreatureRegistry.find(creature).isPresent(),
                        pick.id() + " lists unregistered " + creature);
            }
            // Entre 12 et 320, aucun donjon n'ouvre au-dessus du niveau.
            if (level >= 12 && level <= 320) {
                check(pick.minLevel() <= level, "level " + level + " drew " + pick.id()
                        + " opening at " + pick.minLevel());
            }
        }
        // An empty list must yield null rather than throw.
        check(EndlessTower.pickDungeon(java.util.List.of(), 10, helper.getLevel().getRandom()) == null,
                "an empty index gave a pool");

        // Le prestige : 3 % par palier, 5 au plus.
        check(Prestige.bonus(0) == 0.0 && Math.abs(Prestige.bonus(1) - 0.03) < 1e-9
                        && Math.abs(Prestige.bonus(5) - 0.15) < 1e-9
                        && Math.abs(Prestige.bonus(9) - 0.15) < 1e-9,
                "the prestige bonus is not 3% each, five at most");
        helper.succeed();
    }

    /**
     * Le prestige remet à zéro la campagne, les compétences et la Cour ; les
     * points du Système et les titres restent ; chaque prestige donne + 3 % de
     * PV, cinq au plus.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void prestigeResetsOnlyWhatItNames(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // Stepping to the quest count marks the campaign as finished, which prestige requires.
            StoryHandler.stepTo(hunter, StoryQuest.count());
            // The skill level and unspent points are written straight into persisted data so the
            // reset has something to clear.
            GameTestSupport.persisted(hunter).putInt("slrdungeons_skill_" + Skill.VITALITY.id(), 3);
            GameTestSupport.persisted(hunter).putInt("slrdungeons_skill_points", 5);
            StoryHandler.grantPoints(hunter, 700);
            HunterTitles.grant(hunter, "tower_10");
            // Points are captured after granting 700, so the check below proves prestige leaves
            // them untouched.
            int before = StoryHandler.points(hunter);

            int count = Prestige.perform(hunter);
            check(count == 1 && Prestige.count(hunter) == 1, "prestige count is " + Prestige.count(hunter));
            check(StoryHandler.step(hunter) == 0, "the campaign was not reset");
            check(SkillHandler.levelOf(hunter, Skill.VITALITY) == 0, "a skill level survived");
            check(SkillHandler.points(hunter) == 0, "unspent skill points survived");
            check(MonarchCourt.all(hunter).isEmpty(), "a Court power survived");
            check(StoryHandler.points(hunter) == before, "System points changed");
            check(HunterTitles.has(hunter, "tower_10"), "an earned title was taken");
            check(HunterTitles.has(hunter, "prestige_1"), "the prestige title was not granted");

            AttributeInstance health = hunter.getAttribute(Attributes.MAX_HEALTH);
            AttributeModifier bonus = health == null ? null : health.getModifier(Prestige.HEALTH_ID);
            // The first prestige must attach a 0.03 health modifier under the prestige id.
            check(bonus != null && Math.abs(bonus.amount() - 0.03) < 1e-6,
                    "the health bonus is " + (bonus == null ? "missing" : bonus.amount()));

            // Cinq paliers sont le plafond : le sixième ne s'accroche plus.
            for (int i = 0; i < 8; i++) Prestige.perform(hunter);
            // Eight more attempts after the first must leave the count at five.
            check(Prestige.count(hunter) == 5, "the count passed five: " + Prestige.count(hunter));
        }, hunter);
    }

    /** Pas de prestige avant la fin de la campagne. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void prestigeWaitsForTheCampaign(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            StoryHandler.stepTo(hunter, 0);
            Prestige.Refusal refusal = Prestige.check(hunter);
            // Le réglage peut désactiver la mécanique tout entière ; le refus
            // attendu est alors DISABLED.
            boolean ruleOn = SlrGameRules.enabled(helper.getLevel(), SlrGameRules.PRESTIGE, true);
            // When the game rule turns prestige off, DISABLED takes precedence over the campaign
            // refusal.
            check(refusal == (ruleOn ? Prestige.Refusal.CAMPAIGN : Prestige.Refusal.DISABLED),
                    "an unfinished campaign answered " + refusal);
            // A refused request returns 0 and does not reach the confirmation step.
            check(Prestige.request(hunter) == 0, "an unfinished campaign was asked to confirm");
        }, hunter);
    }

    /**
     * Une victoire sur un Monarque paie plein tarif une fois, puis un quart, et
     * accorde son titre ; les quatre vaincus couronnent le souverain.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void monarchRewardsPayOnceAndCrown(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            ServerLevel level = helper.getLevel();
            // Negative rule values are treated as zero. With the default of 2500, a first win pays
            // 2500 and a rematch pays 625.
            int rule = Math.max(0, SlrGameRules.count(level, SlrGameRules.ENEMY_MONARCH_POINTS, 2500));
            // Earlier kills are cleared so the first FROST reward below is treated as a first
            // victory.
            EnemyMonarch.forgetSlain(hunter);
            int start = StoryHandler.points(hunter);

            // Une première victoire paie la règle entière.
            MonarchSummons.reward(level, hunter, EnemyMonarch.FROST);
            check(HunterTitles.has(hunter, "slayer_of_frost"), "the Frost title was not granted");
            check(StoryHandler.points(hunter) - start == rule, "the first victory paid "
                    + (StoryHandler.points(hunter) - start));

            // Une revanche ne paie qu'un quart.
            int after = StoryHandler.points(hunter);
            MonarchSummons.reward(level, hunter, EnemyMonarch.FROST);
            // Integer division means a rule of 2500 pays exactly 625, and a rule of 3 pays
            // nothing.
            check(StoryHandler.points(hunter) - after == rule / 4,
                    "a rematch paid " + (StoryHandler.points(hunter) - after));
            // A rematch must not record the same Monarch twice.
            check(EnemyMonarch.slainBy(hunter).size() == 1, "one Monarch recorded as " + EnemyMonarch.slainBy(hunter));

            // Un seul ne suffit pas : il faut les quatre.
            check(!HunterTitles.has(hunter, "sovereign_of_shadows"), "the sovereign title came early");
            MonarchSummons.reward(level, hunter, EnemyMonarch.BEASTS);
            MonarchSummons.reward(level, hunter, EnemyMonarch.PLAGUES);
            MonarchSummons.reward(level, hunter, EnemyMonarch.DESTRUCTION);
            check(HunterTitles.has(hunter, "sovereign_of_shadows"), "all four did not crown the sovereign");
            // Once all four are slain, there must still be a Monarch to fight again.
            check(EnemyMonarch.nextFor(hunter, level.getRandom()) != null, "no rematch after all four");
        }, hunter);
    }
}
