package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.init.SololevelingModEntities;

/**
 * Red Gate exclusivity: a natural Red Gate stays red only by winning its roll,
 * while the sigil and SoloCraft's spawn egg keep it red on purpose.
 *
 * <p>The roll's chance is set to 0 or 100 so that each case decides the roll
 * it is asking about.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("slrdungeons")
public final class RedGateGameTests {
    /**
     * All cases run in one method in this batch, because they change the same game rules in turn.
     */
    private static final String BATCH = "slrdungeons_redgate";

    private RedGateGameTests() {}

    /**
     * With slrRedGateExclusive on, a natural gate leads to a Red Gate only if it
     * wins the roll set by slrRedGateChance.
     */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void redGatesStayRedOnlyOnPurposeOrByTheRoll(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        GameRules rules = level.getGameRules();

        GameRules.BooleanValue exclusive = rules.getRule(SlrGameRules.RED_GATE_EXCLUSIVE);
        GameRules.IntegerValue chance = rules.getRule(SlrGameRules.RED_GATE_CHANCE);
        GameRules.IntegerValue margin = rules.getRule(SlrGameRules.GATE_LEVEL_MARGIN);
        GameRules.BooleanValue golden = rules.getRule(SlrGameRules.GOLDEN_GATES);
        // All four values are saved here and written back in the finally block, so later tests see
        // the level as it was.
        boolean wasExclusive = exclusive.get();
        int wasChance = chance.get();
        int wasMargin = margin.get();
        boolean wasGolden = golden.get();

        ServerPlayer hunter = GameTestSupport.mockHunter(helper,
                GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        try {
            // Taking the lowest id picks the same Red Gate dungeon on every run, whatever order
            // the catalogue lists them in.
            DungeonEntry red = ContentIndex.dungeonList().stream()
                    .filter(DungeonEntry::redGate)
                    .min(Comparator.comparing(DungeonEntry::id))
                    .orElseThrow(() -> GameTestSupport.failure("the catalogue has no Red Gate dungeon"));

            // Keep the level margin and golden gates out of the way of the roll.
            margin.set(1000, server);
            golden.set(false, server);

            // 1 ─ A natural Red Gate that fails its roll is rebound to a non-red dungeon of
            //     the same rank, loses its red mark, and the hunter is told.
            exclusive.set(true, server);
            // At 0 % the roll always loses, so the rebind is certain.
            chance.set(0, server);
            DatapackGateEntity lost = gate(helper, red, false);
            // The hunter is passed in so the fade message has someone to reach.
            GateSeeding.keepRedGatesExclusive(lost, hunter);
            DungeonEntry now = bound(lost).orElse(null);
            helper.assertTrue(now != null && !now.redGate() && now.rank() == red.rank(),
                    "a natural gate to " + red.id() + " that lost its roll leads to "
                            + (now == null ? "nothing" : now.id()));
            helper.assertFalse(lost.getPersistentData().getBoolean("slrdungeons_red_gate"),
                    "a rebound gate still carries the red mark");
            // The hunter's lines are drained here, so a message left over from setup cannot
            // satisfy a later check.
            helper.assertTrue(GameTestSupport.drainLines(hunter, true).stream().anyMatch(line ->
                            GameTestSupport.mentions(line, "message.slrdungeons.gate.red_faded")),
                    "the hunter whose gate changed under their hand was not told");

            // 2 ─ The level hold honours the roll too: at 0 % a natural Red Gate is rebound
            //     to a non-red dungeon of the same rank.
            DatapackGateEntity natural = gate(helper, red, false);
            // holdToLevel is a separate path from keepRedGatesExclusive, and it must apply the
            // same roll.
            GateSeeding.holdToLevel(natural);
            DungeonEntry held = bound(natural).orElse(null);
            helper.assertTrue(held != null && !held.redGate() && held.rank() == red.rank(),
                    "the level hold let a natural Red Gate through a roll of 0 %: "
                            + (held == null ? "nothing" : held.id()));

            // 3 ─ Red by intent survives, because the sigil is the intent.
            DatapackGateEntity bought = gate(helper, red, false);
            // The red mark is what marks the gate as red by intent, so the 0 % roll must leave it
            // alone.
            bought.getPersistentData().putBoolean("slrdungeons_red_gate", true);
            GateSeeding.keepRedGatesExclusive(bought, hunter);
            helper.assertTrue(leadsTo(bought, red), "a Red Gate opened with the sigil was rebound");

            // 4 ─ So does a gate placed with SoloCraft's own spawn egg.
            DatapackGateEntity manual = gate(helper, red, true);
            GateSeeding.keepRedGatesExclusive(manual, hunter);
            helper.assertTrue(leadsTo(manual, red), "a gate placed with SoloCraft's spawn egg was rebound");

            // 5 ─ At 100 % the hold keeps the Red Gate it rolled and marks it, and a gate
            //     already decided is not rolled again.
            chance.set(100, server);
            // At 100 % the roll always wins.
            DatapackGateEntity won = gate(helper, red, false);
            GateSeeding.holdToLevel(won);
            helper.assertTrue(leadsTo(won, red), "a natural Red Gate that won its roll was rebound");
            helper.assertTrue(won.getPersistentData().getBoolean("slrdungeons_red_gate"),
                    "a natural Red Gate that won its roll carries no mark");
            // The chance is dropped back to 0, so any second roll would certainly lose. The gate
            // staying red shows no roll happened.
            chance.set(0, server);
            GateSeeding.keepRedGatesExclusive(won, hunter);
            helper.assertTrue(leadsTo(won, red), "the door rolled again for a gate already decided");

            // 6 ─ With exclusivity off, a Red Gate is no longer rebound.
            exclusive.set(false, server);
            DatapackGateEntity free = gate(helper, red, false);
            // Both paths run with exclusivity off, and neither may rebind.
            GateSeeding.holdToLevel(free);
            GateSeeding.keepRedGatesExclusive(free, hunter);
            helper.assertTrue(leadsTo(free, red),
                    "with slrRedGateExclusive off a Red Gate was still rebound");
        } finally {
            exclusive.set(wasExclusive, server);
            chance.set(wasChance, server);
            margin.set(wasMargin, server);
            golden.set(wasGolden, server);
            // The mock hunter is released in the finally block, so a failed case does not leave it
            // in the level.
            GameTestSupport.release(hunter);
        }
        // This is reached only if no assertion or failure threw inside the try.
        helper.succeed();
    }

    /**
     * Every gate is created at the same spot, and each one is bound to the given dungeon at that
     * dungeon's rank.
     */
    private static DatapackGateEntity gate(GameTestHelper helper, DungeonEntry dungeon, boolean manual) {
        DatapackGateEntity gate = GameTestSupport.create(helper,
                SololevelingModEntities.DATAPACK_GATE.get(), new BlockPos(3, 1, 3));
        // manual=true spawns the gate as SoloCraft's spawn egg would; false stands in for a natural gate.
        DatapackDungeonGateHandler.initializeSpawn(gate,
                manual ? MobSpawnType.SPAWN_EGG : MobSpawnType.COMMAND);
        // bind returns false when SoloCraft refuses. Failing here names the cause, instead of
        // letting bound() come back empty later.
        if (!DatapackDungeonGateHandler.bind(gate,
                ResourceLocation.fromNamespaceAndPath("slrdungeons", dungeon.id()),
                SoloCraftCompat.toSoloCraftRank(dungeon.rank()))) {
            throw GameTestSupport.failure("SoloCraft would not bind a gate to " + dungeon.id());
        }
        return gate;
    }

    /**
     * A binding outside the slrdungeons namespace yields empty, as does an id the index does not
     * know.
     */
    private static Optional<DungeonEntry> bound(DatapackGateEntity gate) {
        return DatapackDungeonGateHandler.binding(gate)
                .filter(id -> "slrdungeons".equals(id.getNamespace()))
                .flatMap(id -> ContentIndex.dungeon(id.getPath()));
    }

    /**
     * This is false for an unbound gate, and for a gate bound anywhere other than the given
     * dungeon.
     */
    private static boolean leadsTo(DatapackGateEntity gate, DungeonEntry dungeon) {
        return bound(gate).map(entry -> entry.id().equals(dungeon.id())).orElse(false);
    }
}
