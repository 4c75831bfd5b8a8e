/*
 * Exercises the shadow features end to end on the running test server: each test drives chat
 * commands and network payloads through TestHost, then inspects entities, SoloCraft player
 * variables and the legion roster. The setup step parks the player at a fixed spot with full
 * health and sets the SoloCraft variables the shadow code reads (job, storage, mana). The teardown
 * dismisses the legion, runs the monarch forget dev command, resets the job and discards nearby
 * dungeon creatures and souls, so no test inherits another's entities. Static helpers build on
 * each other in order: summon, kill, raise a creature, find or create a roster id, then bring that
 * shadow out.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.jallanor.slrdungeons.army.ArmyOrder;
import fr.jallanor.slrdungeons.army.ArmyOrders;
import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowLevelling;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.network.ArmyNetwork;
import fr.jallanor.slrdungeons.network.LegionEntry;
import fr.jallanor.slrdungeons.network.ModNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.CooldownManager;
import net.solocraft.util.JobSkillManager;

/**
 * Shadow extraction, Arise and the rise swap, storage, the legion (roster, commands,
 * posts), army orders, expeditions, veterans, promotion and levelling, mounts and Bellion.
 * The player is made a Shadow Monarch the way SoloCraft marks one (its JOB variable).
 */
class ShadowJobsTest {

    /**
     * The fixed spot every test works at; stepDown only clears creatures within 64 blocks of it,
     * and the mount test places its shadow relative to it.
     */
    private static final double X = 400.5;
    private static final double Z = 400.5;

    @BeforeEach
    void becomeShadowMonarch() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("op Dev");
        // Putting the player at the shared spot lines up summon's offsets and stepDown's 64-block
        // sweep; full health keeps damage from an earlier test from carrying over.
        dev.moveTo(X, 0, Z, 0f, 0f);
        dev.setHealth(dev.getMaxHealth());
        SololevelingModVariables.PlayerVariables vars = soloCraft();
        // 1.0 is the job value the class comment gives for a Shadow Monarch; tests that need an
        // ordinary hunter set it back to 0.0.
        vars.JOB = 1.0;
        // Storage and mana are set high enough for raising and summoning; ariseCast checks that
        // storage usage rises by exactly 1, and the summon test checks that mana falls.
        vars.shadowstorage = 20;
        vars.MP = 1000;
    }

    @AfterEach
    void stepDown() {
        // Dismissal runs while the player is still a Shadow Monarch and an op, because legion
        // commands refuse a non-monarch (legion_not_monarch below); moving it after the job reset
        // could leave shadows standing.
        TestHost.type("/slrdungeons legion all dismiss");
        TestHost.type("/slrdungeons dev monarch forget Dev");
        soloCraft().JOB = 0.0;
        // Only dungeon mobs (shadows included, as DungeonShadowEntity is one) and SoloCraft souls
        // closer than 64 blocks are discarded; the squared distance is compared with 64 * 64, so
        // creatures elsewhere in the world survive.
        for (Entity entity : TestHost.level().getAllEntities()) {
            if ((entity instanceof DungeonMobEntity || entity instanceof net.solocraft.entity.ShadowSoulEntity)
                    && entity.distanceToSqr(X, 0, Z) < 64 * 64) {
                entity.discard();
            }
        }
        // Deop comes last so the dev commands above still run with permission.
        TestHost.type("deop Dev");
    }

    /** The dedicated server's {@code --job 1} makes its player a Shadow Monarch, as the client's does. */
    @Test
    void serverJobOptionMakesAShadowMonarch(@TempDir Path folder) {
        // A separate server is started in the temporary folder with the launch option, and its
        // console output is searched for the ready line in the powers listing.
        String out = TestHost.runServer(folder, List.of("--job", "1"), "/slrdungeons powers");
        assertTrue(out.contains("Shadow Exchange - ready"), out);
    }

    static SololevelingModVariables.PlayerVariables soloCraft() {
        // Tests write JOB, storage, usage and MP fields of this object directly and read them back
        // to check effects.
        return TestHost.player().getData(SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT);
    }

    /** Summons a creature {@code dz} blocks south of the player. */
    static DungeonMobEntity summon(String id, double dz) {
        ServerPlayer dev = TestHost.player();
        // Locale.ROOT forces a dot as the decimal separator whatever the JVM locale; for example
        // dz 1.5 at z 400.5 prints "402.00".
        TestHost.type(String.format(Locale.ROOT, "summon slrdungeons:%s %.2f %.2f %.2f",
                id, dev.getX(), dev.getY(), dev.getZ() + dz));
        // The command returns no entity, so the newest match is kept: the highest entity id among
        // living, non-shadow dungeon mobs with that definition id, as ids are handed out in
        // increasing order.
        DungeonMobEntity found = null;
        for (Entity entity : TestHost.level().getAllEntities()) {
            // Shadows are excluded because a raised shadow keeps its creature's definition id (the
            // rise-swap test reads goblin_fighter from one).
            if (entity instanceof DungeonMobEntity mob && !(mob instanceof DungeonShadowEntity) && mob.isAlive()
                    && mob.definition().id().equals(id) && (found == null || mob.getId() > found.getId())) {
                found = mob;
            }
        }
        assertNotNull(found, "summoned " + id);
        return found;
    }

    static void kill(Entity victim, String by) {
        // The vanilla damage command deals 10000 player_attack damage attributed to the named
        // source, a player name or an entity UUID, so that source is credited with the kill; the
        // promotion test passes a shadow's UUID.
        TestHost.type("damage " + victim.getUUID() + " 10000 player_attack by " + by);
    }

    static List<Entity> near(String type) {
        ServerPlayer dev = TestHost.player();
        // Matches living entities within 20 blocks of the player's bounding box whose registry
        // key, as a string, equals type exactly, e.g. "sololeveling:shadow_soul".
        return TestHost.level().getEntitiesOfClass(Entity.class, dev.getBoundingBox().inflate(20), e -> e.isAlive()
                && net.minecraft.world.entity.EntityType.getKey(e.getType()).toString().equals(type));
    }

    /** Kills a {@code creature} as the player, casts Arise and waits for the report; returns the chat keys. */
    static List<String> raise(String creature) {
        ServerPlayer dev = TestHost.player();
        // Zeroing Arise's cooldown lets several raises run back to back, within a test or across
        // tests.
        CooldownManager.set(dev, JobSkillManager.cooldownKey("Arise"), 0);
        kill(summon(creature, 1.5), "Dev");
        // Copied into a mutable list because the cast's direct reply is joined by the chat
        // messages collected next.
        List<String> keys = new java.util.ArrayList<>(TestHost.keys("/slrdungeons arise"));
        // Clearing after the cast's reply is captured leaves only messages sent during the
        // following 60 ticks.
        dev.clearReceivedMessages();
        TestHost.ticks(60);
        // Translatable messages contribute their key and others their plain text, so callers can
        // look for keys such as commands.slrdungeons.arise_risen.
        dev.receivedMessages().forEach(m -> keys.add(
                m.message().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                        ? t.getKey() : m.message().getString()));
        return keys;
    }

    /** The roster id of a raised shadow of {@code creature}, raising one if the roster has none. */
    static String rosterId(String creature) {
        for (LegionEntry entry : ShadowLegion.entriesFor(TestHost.player())) {
            // Reuses a shadow already at home rather than raising a new one per call; entries away
            // on an expedition are skipped because they cannot be summoned (cannot_summon_away).
            if (entry.creatureId().equals(creature) && entry.expedition() == LegionEntry.AT_HOME) {
                return entry.rosterId();
            }
        }
        // One raise, then a second search; if it still finds nothing the test fails with the
        // AssertionError below.
        raise(creature);
        for (LegionEntry entry : ShadowLegion.entriesFor(TestHost.player())) {
            if (entry.creatureId().equals(creature) && entry.expedition() == LegionEntry.AT_HOME) {
                return entry.rosterId();
            }
        }
        throw new AssertionError("no " + creature + " shadow could be raised");
    }

    static DungeonShadowEntity out(String rosterId) {
        TestHost.type("/slrdungeons legion summon " + rosterId);
        // The body is matched by its sl_shadow_id tag, which holds the roster id; if the shadow
        // was already out the summon is refused but the loop still finds the standing body.
        for (Entity body : ShadowLegion.outShadows(TestHost.player())) {
            if (body instanceof DungeonShadowEntity soldier
                    && rosterId.equals(soldier.getPersistentData().getString("sl_shadow_id"))) {
                return soldier;
            }
        }
        throw new AssertionError("shadow " + rosterId + " is not out");
    }

    @Test
    void shadowExtractionLeavesASoulOnlyForAShadowMonarch() {
        kill(summon("goblin_fighter", 1.5), "Dev");
        List<Entity> souls = near("sololeveling:shadow_soul");
        assertEquals(1, souls.size(), "one soul");
        CompoundTag data = souls.get(0).getPersistentData();
        assertEquals(TestHost.player().getUUID(), data.getUUID("slr_arise_owner"));
        assertEquals("goblin_fighter", data.getString("slrdungeons_shadow_source"));
        // The soul is discarded so the ordinary-hunter check below starts with none nearby; with
        // job 1 the kill must leave exactly one soul tagged with the owner's UUID and the source
        // creature.
        souls.get(0).discard();

        soloCraft().JOB = 0.0;
        kill(summon("goblin_fighter", 1.5), "Dev");
        assertTrue(near("sololeveling:shadow_soul").isEmpty(), "no soul for a hunter who is not a Shadow Monarch");
    }

    @Test
    void ariseCastRaisesTheSoulIntoTheLegion() {
        double used = soloCraft().shadowstorageusage;
        List<String> keys = raise("goblin_fighter");
        assertTrue(keys.contains("commands.slrdungeons.arise_risen"), keys.toString());
        // Raising one shadow adds exactly 1 to storage usage, compared with a 0.001 tolerance
        // since the field is a double.
        assertEquals(used + 1, soloCraft().shadowstorageusage, 0.001);

        soloCraft().JOB = 0.0;
        assertEquals(List.of("commands.slrdungeons.arise_not_monarch"), TestHost.keys("/slrdungeons arise"));
    }

    @Test
    void shadowRiseSwapsTheStockShadowForTheCreaturesOwn() {
        raise("goblin_fighter");
        assertTrue(near("sololeveling:shadow_soul").isEmpty(), "the soul is spent");
        List<Entity> shadows = near("slrdungeons:dungeon_shadow");
        assertFalse(shadows.isEmpty(), "the creature's own shadow stands");
        assertEquals("goblin_fighter", ((DungeonShadowEntity) shadows.get(0)).definition().id());
    }

    @Test
    void legionScreenRosterAndActions() {
        String id = rosterId("goblin_fighter");
        // Everything is dismissed first so the roster entry must report summoned as false before
        // the screen action.
        TestHost.type("/slrdungeons legion all dismiss");
        // clientbound collects the payloads sent to the client while the request runs; the roster
        // is picked out of them by type.
        List<CustomPacketPayload> sent = TestHost.clientbound(() -> TestHost.sendToServer(new ModNetwork.RequestLegion()));
        ModNetwork.LegionRoster roster = (ModNetwork.LegionRoster) sent.stream()
                .filter(p -> p instanceof ModNetwork.LegionRoster).findFirst().orElseThrow();
        assertTrue(roster.entries().stream().anyMatch(e -> e.rosterId().equals(id) && !e.summoned()), roster.toString());

        // The action with the true flag must bring the shadow out, as the assertion below checks
        // through its sl_shadow_id tag.
        TestHost.sendToServer(new ModNetwork.LegionAction(id, true));
        assertTrue(ShadowLegion.outShadows(TestHost.player()).stream()
                .anyMatch(b -> id.equals(b.getPersistentData().getString("sl_shadow_id"))), "summoned from the screen");
    }

    @Test
    void legionSummonAndDismissByCommand() {
        String id = rosterId("goblin_fighter");
        TestHost.type("/slrdungeons legion all dismiss");
        // Mana is read after the dismissal, so any drop comes from the summon alone.
        double mana = soloCraft().MP;
        assertEquals(List.of("commands.slrdungeons.legion_summoned"), TestHost.keys("/slrdungeons legion summon " + id));
        assertEquals(1, ShadowLegion.outShadows(TestHost.player()).size());
        assertTrue(soloCraft().MP < mana, "the summon cost mana");
        // Each refused or repeated command answers with exactly one key: already out, dismissed,
        // unknown id, then not a monarch once the job is reset.
        assertEquals(List.of("commands.slrdungeons.legion_already_out"), TestHost.keys("/slrdungeons legion summon " + id));
        assertEquals(List.of("commands.slrdungeons.legion_dismissed"), TestHost.keys("/slrdungeons legion dismiss " + id));
        assertTrue(ShadowLegion.outShadows(TestHost.player()).isEmpty());
        assertEquals(List.of("commands.slrdungeons.legion_unknown"), TestHost.keys("/slrdungeons legion summon nobody"));
        soloCraft().JOB = 0.0;
        assertEquals(List.of("commands.slrdungeons.legion_not_monarch"), TestHost.keys("/slrdungeons legion summon " + id));
    }

    @Test
    void legionPostsPageIsSent() {
        // A shadow is brought out first so the posts page has at least one post to send.
        out(rosterId("goblin_fighter"));
        List<CustomPacketPayload> sent = TestHost.clientbound(() -> TestHost.sendToServer(new ModNetwork.RequestPosts()));
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.PostsPage page && !page.posts().isEmpty()),
                sent.toString());
    }

    @Test
    void armyOrdersByKeyAndCommand() {
        out(rosterId("goblin_fighter"));
        // GiveOrder is the payload a key press sends; the server must record the standing order
        // and send back an OrderState, which is compared with equals.
        List<CustomPacketPayload> sent = TestHost.clientbound(
                () -> TestHost.sendToServer(new ArmyNetwork.GiveOrder("guard")));
        assertEquals(ArmyOrder.GUARD, ArmyOrders.standing(TestHost.player()).order());
        assertTrue(sent.contains(new ArmyNetwork.OrderState("guard")), sent.toString());
        // The command path must change the standing order too.
        TestHost.type("/slrdungeons legion order return");
        assertEquals(ArmyOrder.RETURN, ArmyOrders.standing(TestHost.player()).order());
    }

    @Test
    void expeditionTakesTheShadowAwayAndBringsItBack() {
        String id = rosterId("goblin_fighter");
        TestHost.type("/slrdungeons legion all dismiss");
        // Rank E is accepted and rank Q refused with bad_rank, while a summon during the
        // expedition is refused.
        assertEquals("army.slrdungeons.expedition.sent",
                TestHost.keys("/slrdungeons legion expedition send " + id + " E").get(0));
        assertTrue(TestHost.keys("/slrdungeons legion summon " + id).contains("army.slrdungeons.expedition.cannot_summon_away"));
        assertEquals("army.slrdungeons.expedition.bad_rank",
                TestHost.keys("/slrdungeons legion expedition send " + id + " Q").get(0));
        // The dev commands finish and heal the expedition, after which the entry must be back
        // AT_HOME.
        TestHost.type("/slrdungeons dev army expedition finish");
        TestHost.type("/slrdungeons dev army expedition heal");
        assertTrue(ShadowLegion.entriesFor(TestHost.player()).stream()
                .anyMatch(e -> e.rosterId().equals(id) && e.expedition() == LegionEntry.AT_HOME), "back home");
    }

    @Test
    void veteranTitleAndPerk() {
        String id = rosterId("goblin_fighter");
        // The veteran dev command must leave a non-empty title and a non-null perk on the raised
        // entry.
        TestHost.type("/slrdungeons dev army veteran " + id);
        CompoundTag entry = ShadowLegion.raisedEntry(TestHost.player(), id);
        assertTrue(Veterans.isVeteran(entry), "made a veteran");
        assertFalse(Veterans.titleOf(entry).isEmpty(), "titled");
        assertNotNull(Veterans.perkOf(entry), "given a perk");
    }

    @Test
    void shadowKillsCountTowardPromotionAndLevels() {
        String id = rosterId("goblin_fighter");
        DungeonShadowEntity soldier = out(id);
        int kills = ShadowPromotionHandler.killsOf(soldier);
        // Copied so the comparison below sees the entry as it stood before the kill, even if the
        // same tag is changed in place.
        CompoundTag before = ShadowLevelling.entryById(TestHost.player(), id).copy();
        // The kill is credited to the shadow through its UUID, so both its kill count and its
        // levelling entry must change.
        kill(summon("goblin_fighter", 3), soldier.getUUID().toString());
        assertEquals(kills + 1, ShadowPromotionHandler.killsOf(soldier), "the kill is counted");
        assertFalse(before.equals(ShadowLevelling.entryById(TestHost.player(), id)), "the kill earned experience");
    }

    @Test
    void shadowMountCarriesItsMonarch() {
        String id = rosterId("grey_fang");
        DungeonShadowEntity mount = out(id);
        // Placed 1.5 blocks south of the fixed spot, beside the player, before the ride dev
        // command.
        mount.moveTo(X, 0, Z + 1.5, 0f, 0f);
        TestHost.type("/slrdungeons dev mount ride");
        assertTrue(TestHost.player().isPassenger(), "riding the shadow");
        assertEquals(mount, TestHost.player().getVehicle());
        // Getting off keeps later tests from starting mounted.
        TestHost.player().stopRiding();
    }

    @Test
    void bellionKneelsAndRisesAsGrandMarshal() {
        // After a reset there is no choice to answer, so arise replies no_choice; the reset at the
        // end leaves the same state for the next run.
        TestHost.type("/slrdungeons dev bellion reset");
        assertEquals(List.of("message.slrdungeons.bellion.no_choice"), TestHost.keys("/slrdungeons bellion arise"));
        assertTrue(TestHost.keys("/slrdungeons dev bellion call").contains("message.slrdungeons.dev.bellion.called"));
        TestHost.type("/slrdungeons dev bellion kneel");
        // The ticks let the kneel and then the rise play out before the roster is read; the
        // earlier count only goes into the failure message.
        TestHost.ticks(100);
        int before = ShadowLegion.entriesFor(TestHost.player()).size();
        TestHost.type("/slrdungeons bellion arise");
        TestHost.ticks(200);
        assertTrue(ShadowLegion.entriesFor(TestHost.player()).stream().anyMatch(e -> e.creatureId().equals("bellion")),
                "Bellion joins the legion (" + before + " before)");
        TestHost.type("/slrdungeons dev bellion reset");
    }
}
