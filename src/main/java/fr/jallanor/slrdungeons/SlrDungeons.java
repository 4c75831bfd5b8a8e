/*
 * Bootstraps the mod when NeoForge constructs it. The constructor registers the common config,
 * content registries and network setup on the mod event bus, then subscribes a long list of
 * handler classes and a data-pack reload listener on the game bus. Work deferred to common setup
 * is queued onto the main thread and runs in a fixed order: linkage check, rune ability
 * registration, content validation, then the power blocks. Two static helpers build namespaced
 * resource ids and give the root path of the mod's JSON data.
 */
package fr.jallanor.slrdungeons;

import fr.jallanor.slrdungeons.command.DevCommands;
import fr.jallanor.slrdungeons.compat.solocraft.GateAppearance;
import fr.jallanor.slrdungeons.compat.solocraft.MonarchJobGuard;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowExtractionBridge;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRiseHandler;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.dungeon.AttritionHandler;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.dungeon.DoubleDungeonHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonPurityHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonScalingHandler;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.GateSiteReclaim;
import fr.jallanor.slrdungeons.dungeon.GodReachability;
import fr.jallanor.slrdungeons.dungeon.InstanceHousekeeping;
import fr.jallanor.slrdungeons.dungeon.access.DungeonBinding;
import fr.jallanor.slrdungeons.dungeon.access.GateAccessHandler;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.dungeon.redgate.StormWeatherHandler;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchDominion;
import fr.jallanor.slrdungeons.entity.boss.BossDeathCinematic;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.guild.ExpeditionHandler;
import fr.jallanor.slrdungeons.guild.GuildDirectiveHandler;
import fr.jallanor.slrdungeons.guild.GuildGateClaim;
import fr.jallanor.slrdungeons.guild.GuildHallHandler;
import fr.jallanor.slrdungeons.guild.GuildPeace;
import fr.jallanor.slrdungeons.guild.HunterAssociation;
import fr.jallanor.slrdungeons.heart.BlackHeartHandler;
import fr.jallanor.slrdungeons.heart.MonarchRebirthScene;
import fr.jallanor.slrdungeons.jeju.ColonyAI;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.loot.DivineShardDrops;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactHandler;
import fr.jallanor.slrdungeons.loot.material.HuntersWardHandler;
import fr.jallanor.slrdungeons.loot.rune.ManaCrystalHandler;
import fr.jallanor.slrdungeons.loot.rune.RuneAbilities;
import fr.jallanor.slrdungeons.loot.rune.RuneDropHandler;
import fr.jallanor.slrdungeons.loot.star.StarDropHandler;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.BossIntroduction;
import fr.jallanor.slrdungeons.progress.ChatRank;
import fr.jallanor.slrdungeons.progress.CodexTracker;
import fr.jallanor.slrdungeons.progress.FinaleWarning;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.Monarch;
import fr.jallanor.slrdungeons.progress.MonarchPowerHandler;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.PrivateScene;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.TitleHandler;
import fr.jallanor.slrdungeons.quest.ContractManager;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.trial.ArchitectCinematic;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.HealthCeiling;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * SoloCraft: Dungeon Expansion (slrdungeons) — entry point.
 */
@Mod(SlrDungeons.MOD_ID)
public final class SlrDungeons {

    public static final String MOD_ID = "slrdungeons";

    /**
     * NeoForge calls this once while loading mods and passes in this mod's own event bus and
     * container; registrations that belong to mod loading go on that bus, and gameplay handlers go
     * on NeoForge.EVENT_BUS.
     */
    public SlrDungeons(IEventBus modEventBus, ModContainer container) {
        // Logged before any registration, so the line appears even if a later step throws during
        // construction.
        SlrLog.info("SoloCraft: Dungeon Expansion loading");

        // The common config spec has to be registered during construction; registering the class
        // on the next line puts any static handlers it declares on the mod bus, which is where
        // config loading events are posted.
        container.registerConfig(ModConfig.Type.COMMON, SlrConfig.SPEC);
        modEventBus.register(SlrConfig.class);

        // Calling a static method forces SlrGameRules to load and run its static initialisers
        // here, during construction, instead of on first use later in the game.
        SlrGameRules.touch();

        HealthCeiling.raise();

        fr.jallanor.slrdungeons.content.ModContent.bootstrap();

        CreatureRegistry.register(modEventBus);

        // Added as a method reference, so the event it listens for is taken from the parameter
        // type of ModNetwork.register.
        modEventBus.addListener(fr.jallanor.slrdungeons.network.ModNetwork::register);

        // These three receive the mod bus rather than the game bus, since registry work happens
        // during mod loading.
        ModItems.register(modEventBus);
        ModSounds.register(modEventBus);
        ModParticles.register(modEventBus);

        // Game-bus handlers, registered as classes (static subscribers).
        NeoForge.EVENT_BUS.register(StarDropHandler.class);
        // Passing a Class object subscribes only that class's static annotated handler methods; a
        // handler written as an instance method in any of these classes would not be picked up
        // this way.
        NeoForge.EVENT_BUS.register(ShadowExtractionBridge.class);
        NeoForge.EVENT_BUS.register(ShadowRiseHandler.class);
        NeoForge.EVENT_BUS.register(GateAppearance.class);
        NeoForge.EVENT_BUS.register(ContractManager.class);
        NeoForge.EVENT_BUS.register(StatueTrialHandler.class);
        NeoForge.EVENT_BUS.register(ArchitectCinematic.class);
        NeoForge.EVENT_BUS.register(GateAccessHandler.class);
        NeoForge.EVENT_BUS.register(GodReachability.class);
        NeoForge.EVENT_BUS.register(DungeonBinding.class);
        NeoForge.EVENT_BUS.register(StormWeatherHandler.class);
        NeoForge.EVENT_BUS.register(RuneDropHandler.class);
        NeoForge.EVENT_BUS.register(ManaCrystalHandler.class);
        NeoForge.EVENT_BUS.register(RuneAbilities.class);
        NeoForge.EVENT_BUS.register(DungeonPurityHandler.class);
        NeoForge.EVENT_BUS.register(AscensionHandler.class);
        NeoForge.EVENT_BUS.register(FinaleWarning.class);
        NeoForge.EVENT_BUS.register(TitleHandler.class);
        NeoForge.EVENT_BUS.register(ArtifactHandler.class);
        NeoForge.EVENT_BUS.register(SystemAuthority.class);
        NeoForge.EVENT_BUS.register(StoryHandler.class);
        NeoForge.EVENT_BUS.register(RunWatch.class);
        NeoForge.EVENT_BUS.register(BlackHeartHandler.class);
        NeoForge.EVENT_BUS.register(MonarchRebirthScene.class);
        NeoForge.EVENT_BUS.register(LandmarkHandler.class);
        NeoForge.EVENT_BUS.register(BossDeathCinematic.class);
        NeoForge.EVENT_BUS.register(PrivateScene.class);
        NeoForge.EVENT_BUS.register(SkillHandler.class);
        NeoForge.EVENT_BUS.register(Monarch.class);
        NeoForge.EVENT_BUS.register(GodDominion.class);
        NeoForge.EVENT_BUS.register(MonarchDominion.class);
        NeoForge.EVENT_BUS.register(DivineAltars.class);
        NeoForge.EVENT_BUS.register(DivineShardDrops.class);
        NeoForge.EVENT_BUS.register(MonarchJobGuard.class);
        NeoForge.EVENT_BUS.register(TraderHandler.class);
        NeoForge.EVENT_BUS.register(InstanceHousekeeping.class);
        NeoForge.EVENT_BUS.register(ShadowPromotionHandler.class);
        NeoForge.EVENT_BUS.register(RedGateRuntime.class);
        NeoForge.EVENT_BUS.register(DungeonScalingHandler.class);
        NeoForge.EVENT_BUS.register(AttritionHandler.class);
        NeoForge.EVENT_BUS.register(HuntersWardHandler.class);
        NeoForge.EVENT_BUS.register(MonarchPowerHandler.class);
        NeoForge.EVENT_BUS.register(ChatRank.class);
        NeoForge.EVENT_BUS.register(GateSeeding.class);
        NeoForge.EVENT_BUS.register(GateSiteReclaim.class);
        NeoForge.EVENT_BUS.register(CodexTracker.class);
        NeoForge.EVENT_BUS.register(PendingRewards.class);
        NeoForge.EVENT_BUS.register(ChampionHandler.class);
        NeoForge.EVENT_BUS.register(DungeonBreakHandler.class);
        NeoForge.EVENT_BUS.register(JejuHandler.class);
        NeoForge.EVENT_BUS.register(ColonyAI.class);
        NeoForge.EVENT_BUS.register(BossIntroduction.class);
        NeoForge.EVENT_BUS.register(GuildHallHandler.class);
        NeoForge.EVENT_BUS.register(GuildGateClaim.class);
        NeoForge.EVENT_BUS.register(GuildPeace.class);
        NeoForge.EVENT_BUS.register(GuildDirectiveHandler.class);
        NeoForge.EVENT_BUS.register(ExpeditionHandler.class);
        NeoForge.EVENT_BUS.register(DoubleDungeonHandler.class);
        // The guilds are read from data packs, so their list follows every /reload.
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(new HunterAssociation()));

        // Subscribed on the game bus like the handlers above, after the reload listener.
        NeoForge.EVENT_BUS.register(DevCommands.class);

        // Bound to this instance, so the handler fires on the mod bus once the common setup phase
        // is reached.
        modEventBus.addListener(this::onCommonSetup);
    }

    /**
     * Each step sits inside one queued lambda, so an exception thrown by an earlier step skips
     * every step after it in the lambda.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred to the main thread once common setup is done.
        event.enqueueWork(() -> {
            // Runs first in the queued work, before the rune abilities are registered and before
            // content is validated.
            fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat.verifyLinkage();

            fr.jallanor.slrdungeons.loot.rune.RuneAbilities.register();

            // Runs after the rune abilities have been registered on the line above.
            fr.jallanor.slrdungeons.dungeon.definition.ContentValidator.runAndReport();

            // Runs last, once validation has reported.
            sealShadowPowers();
        });
    }

    /**
     * Blocks the shadow powers while a duel, licence exam, boss rush or penalty zone applies
     * (see {@link fr.jallanor.slrdungeons.power.PowerRules}).
     */
    private static void sealShadowPowers() {
        // Each call passes one predicate as a method reference; the four together cover duels,
        // licence exams, boss rushes and penalty zones, as the Javadoc above lists.
        fr.jallanor.slrdungeons.power.PowerRules.block(fr.jallanor.slrdungeons.duel.Duels::engaged);
        fr.jallanor.slrdungeons.power.PowerRules.block(fr.jallanor.slrdungeons.exam.LicenceExam::inExam);
        fr.jallanor.slrdungeons.power.PowerRules.block(fr.jallanor.slrdungeons.exam.BossRush::inRush);
        fr.jallanor.slrdungeons.power.PowerRules.block(fr.jallanor.slrdungeons.status.PenaltyZone::inZone);
    }

    public static ResourceLocation id(String path) {
        // Joins the fixed namespace to the given path; for example id("gate") gives
        // slrdungeons:gate. The path must use characters that ResourceLocation accepts, or the
        // call throws.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Root for slrdungeons-authored JSON data.
     */
    public static String dungeonDataRoot() {
        // The namespace segment is written out here rather than built from MOD_ID, so renaming
        // MOD_ID would not move this path.
        return "data/slrdungeons/slr";
    }
}
