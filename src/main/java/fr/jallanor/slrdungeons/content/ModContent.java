/*
 * Runs every dungeon's register method in a fixed order, at most once because of a static flag,
 * then logs the declared dungeon and creature counts.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

/**
 * Declares every dungeon and its creatures; later calls do nothing.
 */
public final class ModContent {
    /**
     * Static, so it persists across calls. It is false until the first bootstrap and is never
     * reset.
     */
    private static boolean bootstrapped;

    private ModContent() {
    }

    public static void bootstrap() {
        if (bootstrapped) return;
        // It is set before the register calls run. A nested bootstrap call during registration
        // therefore returns early, and if a register method throws, a later call will not retry.
        bootstrapped = true;

        // These fifty-seven calls run in this order, and that order is the order in which their
        // content reaches the registries.
        JejuSwarm.register();
        HunterGuild.register();
        OldArmy.register();
        TheArchitect.register();
        StormHighway.register();
        GreyFangCave.register();
        GoblinRuins.register();
        InfestedMine.register();
        ForgottenCrypt.register();
        CorruptedSewers.register();
        SporeForest.register();
        KoboldFortress.register();
        SerpentTemple.register();
        FrozenValley.register();
        HarpyNest.register();
        BloodCatacombs.register();
        LostJungle.register();
        OrcCitadel.register();
        SpiderRealm.register();
        ForbiddenLibrary.register();
        DeathMarsh.register();
        SunkenPalace.register();
        GiantCanyon.register();
        VampireCastle.register();
        InfernalForge.register();
        RoyalNecropolis.register();
        GiantBastion.register();
        CursedDesert.register();
        CursedForest.register();
        ChaosCathedral.register();
        DragonRealm.register();
        DimensionalPrison.register();
        DemonCity.register();
        EternalIceRealm.register();
        FallenGodTemple.register();
        DemonKingdom.register();
        VoidCity.register();
        PrimordialDragonTomb.register();
        LegionOfTheDead.register();
        CorruptedCelestialCitadel.register();
        WorldsEnd.register();
        BloodMoonForest.register();
        AbyssalPrison.register();
        InfernalWarzone.register();
        ThroneOfTheFallenMonarch.register();
        DemonKingdomsDeep.register();
        TheWideningRift.register();
        KamishsEmber.register();
        TheIronBody.register();
        TheEndlessMuster.register();
        TheShiftingSanctum.register();
        TheUnendingFront.register();
        TheHourOfTheBlade.register();
        TheBrilliantFragment.register();
        TheRulersVigil.register();
        TheAbsoluteBeing.register();
        EnemyMonarchs.register();

        // Runs after every register call, so both counts cover all the content declared above.
        SlrLog.info("Declared {} dungeon(s) and {} creature(s).",
                ContentIndex.dungeonList().size(), CreatureRegistry.all().size());
    }
}
