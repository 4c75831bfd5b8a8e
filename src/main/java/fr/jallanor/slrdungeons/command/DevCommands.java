/*
 * Registers the `/slrdungeons` command tree with Brigadier each time NeoForge raises
 * RegisterCommandsEvent, and holds every handler the tree points at. The `dev` subtree is built
 * first and gated by permission level 2. The player-facing literals are built next, and the whole
 * set is attached under one root in a single `dispatcher.register` call. Each handler reads the
 * command source, usually insists on a ServerPlayer, delegates to a game subsystem, and reports
 * through sendSuccess or sendFailure. Its int return is the command result, which is 0 on refusal.
 * Ray picks (`lookedAtCreature`, `lookedAtGate`) and proximity searches (`gateAt`, `anyGateAt`,
 * `nearestDivineBoss`) are shared by the handlers that act on something near the caller.
 */
package fr.jallanor.slrdungeons.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.compat.solocraft.MonarchJobGuard;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArise;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowExtractionBridge;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.dungeon.Attrition;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.InstanceHousekeeping;
import fr.jallanor.slrdungeons.dungeon.access.GateAccessHandler;
import fr.jallanor.slrdungeons.dungeon.access.RankAccess;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.ContentValidator;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.redgate.StormWeatherHandler;
import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.heart.BlackHeart;
import fr.jallanor.slrdungeons.heart.BlackHeartHandler;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.jeju.JejuIslandData;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactHandler;
import fr.jallanor.slrdungeons.loot.market.HunterMarket;
import fr.jallanor.slrdungeons.loot.star.StarDropHandler;
import fr.jallanor.slrdungeons.loot.star.StarExchange;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.news.NewsEntry;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.SystemNotices;
import fr.jallanor.slrdungeons.progress.Title;
import fr.jallanor.slrdungeons.progress.TitleHandler;
import fr.jallanor.slrdungeons.quest.world.WorldQuest;
import fr.jallanor.slrdungeons.quest.world.WorldQuestEntry;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.StoryQuest;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.WorldEventCommands;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.procedures.OpenAbilitiesListProcedure;

/**
 * {@code /slrdungeons} - the content-authoring and playtesting command suite.
 * The {@code dev} branch needs permission level 2; the rest is open to players.
 * The dev subcommands make the datapack-drivable side of the mod (spawning any
 * defined creature, firing an entity's ability animations on demand, handing out
 * star items of a given rank, validating the content set) doable in-game without
 * leaving the world.
 */
public final class DevCommands {
    /**
     * Reach of the look ray in lookedAtCreature, in blocks. It both scales the look vector to make
     * the ray's end point and stretches the entity search box, so the ray and the box always agree
     * on length.
     */
    private static final double LOOK_DISTANCE = 24.0;
    /**
     * Search radius for nearestDivineBoss. It is squared (64 × 64 = 4096) so distances can be
     * compared without a square root. The failure text in nearestDivineBoss spells out "64 blocks"
     * by hand, so a change here needs that message changed as well.
     */
    private static final double GOD_RANGE = 64.0;

    /**
     * Only static members are declared, so nothing ever creates an instance.
     */
    private DevCommands() {
    }

    /**
     * The event hands over the dispatcher being built, so the whole tree is registered from inside
     * this one call whenever the server builds its command set.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // All construction happens in register, which keeps this event method a single delegation.
        register(event.getDispatcher());
    }

    /**
     * Builders are mutated by each `then` call, and `then(builder)` builds the child node at once.
     * Every subtree must therefore be complete before it is attached to its parent. `dev` is
     * attached last, in the dispatcher.register call at the bottom.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requirement sits on the `dev` node itself. Brigadier will not let a source use or
        // even see a node it fails, so every child added below inherits the level-2 gate without
        // repeating it. The top-level literals have no requirement and stay open to all players.
        LiteralArgumentBuilder<CommandSourceStack> dev = Commands.literal("dev")
                .requires(source -> source.hasPermission(2));

        // The System letters - previewable in-game so the text can be judged.
        dev.then(Commands.literal("notice")
                .then(Commands.literal("acquired")
                        .executes(context -> {
                            // getPlayerOrException throws a CommandSyntaxException when the source
                            // has no player, such as the console, and Brigadier reports that as
                            // the command's error. The ability name is a fixed literal because the
                            // command only previews the letter's look.
                            SystemNotices.acquired(context.getSource().getPlayerOrException(),
                                    Component.literal("Shadow Extraction"));
                            // A return of 1 marks the preview as delivered.
                            return 1;
                        }))
                .then(Commands.literal("activated")
                        .executes(context -> {
                            SystemNotices.activated(context.getSource().getPlayerOrException(),
                                    Component.literal("Monarch's Domain"));
                            return 1;
                        })));

        // Three depths share one handler. A bare creature id passes level 0, which spawn reads as
        // "not given" and replaces with a rank-derived level. `count` can only be typed after
        // `level`. Brigadier's parser enforces the ranges 1–1000 and 1–24 before spawn runs.
        dev.then(Commands.literal("mob")
                .then(Commands.argument("creature", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                CreatureRegistry.ids(), builder))
                        .executes(context -> spawn(context, 1, 0))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 1000))
                                .executes(context -> spawn(context, 1, IntegerArgumentType.getInteger(context, "level")))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 24))
                                        .executes(context -> spawn(context,
                                                IntegerArgumentType.getInteger(context, "count"),
                                                IntegerArgumentType.getInteger(context, "level")))))));

        // Only the suggestion list is filtered to boss-like tiers. Execution goes through the same
        // spawn as `mob`, so any creature id typed by hand still spawns. With no count argument, a
        // boss spawn is always a single mob.
        dev.then(Commands.literal("boss")
                .then(Commands.argument("creature", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                CreatureRegistry.all().stream()
                                        .filter(entry -> entry.tier().isBossLike())
                                        .map(CreatureDefinition::id)
                                        .toList(), builder))
                        .executes(context -> spawn(context, 1, 0))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 1000))
                                .executes(context -> spawn(context, 1, IntegerArgumentType.getInteger(context, "level"))))));

        // Suggestions come from suggestAbilities, which recomputes them on each keystroke from
        // whatever creature the player is looking at.
        dev.then(Commands.literal("animation")
                .then(Commands.argument("ability", StringArgumentType.word())
                        .suggests(DevCommands::suggestAbilities)
                        .executes(DevCommands::playAnimation)));

        // Scratch posing: play any base clip on the targeted mob for a
        // number of ticks (40 by default).
        dev.then(Commands.literal("pose")
                .then(Commands.argument("clip", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                List.of("attack", "attack2", "attack3", "hurt", "stagger", "roar", "death"),
                                builder))
                        .executes(context -> pose(context, 40))
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 400))
                                .executes(context -> pose(context, IntegerArgumentType.getInteger(context, "ticks"))))));

        // The rank text is a free word; the suggestions only help with typing. giveStars parses it
        // with DungeonRank.tryParse and refuses unknown text at execution time.
        dev.then(Commands.literal("star")
                .then(Commands.argument("rank", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(DungeonRank.values()).map(DungeonRank::id).toList(), builder))
                        .executes(context -> giveStars(context, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                .executes(context -> giveStars(context, IntegerArgumentType.getInteger(context, "count"))))));

        // A read-only table; it needs no player, so it works from the console too.
        dev.then(Commands.literal("currency")
                .executes(DevCommands::currencyReport));
        // Acts on the creature under the caller's crosshair through lookedAtCreature, so it needs
        // a player source.
        dev.then(Commands.literal("shadow")
                .executes(DevCommands::shadowReport));
        // Runs the content validator and prints either the totals or every problem found.
        dev.then(Commands.literal("validate")
                .executes(DevCommands::validate));
        // Prints the mod version and content counts, with no player needed.
        dev.then(Commands.literal("info")
                .executes(DevCommands::info));

        // The Jeju invasion: fall raises it now; the rest read and
        // reset the island's record.
        dev.then(Commands.literal("jeju")
                .then(Commands.literal("fall")
                        .executes(DevCommands::jejuFall))
                .then(Commands.literal("where")
                        .executes(DevCommands::jejuWhere))
                .then(Commands.literal("brood")
                        .executes(DevCommands::jejuBrood))
                .then(Commands.literal("wake")
                        .executes(DevCommands::jejuWake))
                .then(Commands.literal("reset")
                        .executes(DevCommands::jejuReset)));

        // The Red Gate storm - read only.
        dev.then(Commands.literal("storm")
                .executes(DevCommands::stormReport));

        // Spawned-instance housekeeping: a bare read counts them, `prune` sweeps.
        dev.then(Commands.literal("instances")
                .executes(DevCommands::instanceCensus)
                .then(Commands.literal("prune")
                        .executes(DevCommands::instancePrune)));

        // `on` turns the profiler's counters on, `off` stops and clears them;
        // a bare read prints them.
        dev.then(Commands.literal("profile")
                .then(Commands.literal("on")
                        .executes(context -> profile(context, Boolean.TRUE)))
                .then(Commands.literal("off")
                        .executes(context -> profile(context, Boolean.FALSE)))
                .executes(context -> profile(context, null)));

        // Release the player from their dungeon binding where they stand,
        // so the consequences can be watched happening.
        dev.then(Commands.literal("unbind")
                .executes(DevCommands::unbindDungeon));

        // Right-click an entity as the player would.
        dev.then(Commands.literal("click")
                .then(Commands.argument("target", EntityArgument.entity())
                        .executes(DevCommands::clickEntity)));

        // Strike an entity as the player would, from wherever they stand.
        dev.then(Commands.literal("strike")
                .then(Commands.argument("target", EntityArgument.entity())
                        .executes(DevCommands::strikeEntity)));

        // Lists the caller's own news page; the result is the number of entries.
        dev.then(Commands.literal("news")
                .executes(DevCommands::newsPersonal));

        // The Shadow Monarch's own System plate.
        dev.then(Commands.literal("heart")
                .executes(DevCommands::heartReport)
                .then(Commands.literal("grant").executes(context -> heart(context, HeartVerb.GRANT)))
                .then(Commands.literal("revoke").executes(context -> heart(context, HeartVerb.REVOKE)))
                .then(Commands.literal("wake").executes(context -> heart(context, HeartVerb.WAKE)))
                .then(Commands.literal("reset").executes(context -> heart(context, HeartVerb.RESET)))
                .then(Commands.literal("reissue").executes(context -> heart(context, HeartVerb.REISSUE))));

        // The Monarch identity: read where a player stands on the ladder
        // and, for tests only, wipe the job memory kept for them.
        dev.then(Commands.literal("monarch")
                .then(Commands.literal("tier")
                        .executes(context -> monarchTier(context, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> monarchTier(context, EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("forget")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(DevCommands::monarchForget))));

        // The divine altars: read the invincibility window's state, and
        // break or restore the altars by hand.
        dev.then(Commands.literal("god")
                .then(Commands.literal("status")
                        .executes(DevCommands::godStatus))
                .then(Commands.literal("altars")
                        .then(Commands.literal("break").executes(context -> godAltars(context, true)))
                        .then(Commands.literal("restore").executes(context -> godAltars(context, false)))));

        // This `gate` literal lives under `dev`, so it carries the permission gate. The top-level
        // `gate` literal registered later (with `who`) is a separate node under a different
        // parent, so the two never collide.
        dev.then(Commands.literal("gate")
                .then(Commands.literal("remove").executes(DevCommands::gateRemove))
                .then(Commands.literal("clear").executes(DevCommands::gateClear))
                .then(Commands.literal("seed").executes(DevCommands::gateSeed)));

        // All four verbs act on the overworld's landmark record no matter which dimension the
        // caller is in.
        dev.then(Commands.literal("landmarks")
                .then(Commands.literal("where").executes(DevCommands::landmarkWhere))
                .then(Commands.literal("reset").executes(DevCommands::landmarkReset))
                .then(Commands.literal("build").executes(DevCommands::landmarkBuild))
                .then(Commands.literal("why").executes(DevCommands::landmarkWhy)));

        // The upper bound StoryQuest.count() is read once, when the tree is built. The largest
        // value is one past the last quest, which storyStep reports as "finished" because
        // StoryQuest.at gives nothing there.
        dev.then(Commands.literal("story")
                .then(Commands.literal("restart")
                        .executes(DevCommands::storyRestart))
                .then(Commands.literal("step")
                        .then(Commands.argument("step", IntegerArgumentType.integer(0, StoryQuest.count()))
                                .executes(DevCommands::storyStep)))
                .then(Commands.literal("points")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 100_000))
                                .executes(DevCommands::storyPoints))));

        // Grants a title outright. The top-level `title` literal only lets a player wear titles
        // already earned.
        dev.then(Commands.literal("title")
                .then(Commands.argument("title", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Title.values()).map(Title::id).toList(), builder))
                        .executes(DevCommands::titleGrant)));

        // Spends one point per run; repeat the command to climb further.
        dev.then(Commands.literal("skill")
                .then(Commands.argument("skill", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Skill.values()).map(Skill::id).toList(), builder))
                        .executes(DevCommands::skillSpend)));

        // Each literal fixes the boolean passed to authority, so the handler needs no argument
        // parsing.
        dev.then(Commands.literal("authority")
                .then(Commands.literal("grant").executes(context -> authority(context, true)))
                .then(Commands.literal("revoke").executes(context -> authority(context, false))));

        // The wound - read it, and put it right for a tester.
        dev.then(Commands.literal("wound")
                .executes(DevCommands::woundReport)
                .then(Commands.literal("mend").executes(DevCommands::woundMend)));

        // Drink a draught without a hotbar to bind it to.
        dev.then(Commands.literal("draught")
                .executes(DevCommands::drinkDraught));

        // Bring a dead tester back on their feet.
        dev.then(Commands.literal("revive")
                .executes(DevCommands::revive));

        // Built elsewhere but attached here, so the world-event subtree inherits `dev`'s
        // permission requirement.
        dev.then(WorldEventCommands.build());

        // `refresh` takes its rank as a word so both a letter and a plain number parse. `emit`
        // takes its subject as a greedy string, so it swallows the rest of the line, spaces
        // included. It is passed as null when omitted.
        dev.then(Commands.literal("worldquest")
                .then(Commands.literal("list")
                        .executes(DevCommands::worldQuestList))
                .then(Commands.literal("refresh")
                        .then(Commands.argument("rank", StringArgumentType.word())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 1000))
                                        .executes(DevCommands::worldQuestRefresh))))
                .then(Commands.literal("reset")
                        .executes(DevCommands::worldQuestReset))
                .then(Commands.literal("emit")
                        .then(Commands.argument("signal", StringArgumentType.word())
                                .executes(context -> worldQuestEmit(context, null))
                                .then(Commands.argument("subject", StringArgumentType.greedyString())
                                        .executes(context -> worldQuestEmit(context, StringArgumentType.getString(context, "subject")))))));

        // `var` keeps the literal builder's full generic type without spelling it out.
        var court = Commands.literal("court")
                .executes(DevCommands::courtReport);
        // Each power adds its own `take` literal. Brigadier merges a child whose name matches an
        // existing one, so the result is one `take` node with one literal per power rather than
        // several competing `take` nodes.
        for (MonarchPower power : MonarchPower.values()) {
            // The lambda captures this iteration's `power`, so each literal is bound to exactly
            // one MonarchPower.
            court.then(Commands.literal("take")
                    .then(Commands.literal(power.id()).executes(context -> courtTake(context, power))));
        }
        // `clear` resets the caller's court; see courtClear.
        court.then(Commands.literal("clear").executes(DevCommands::courtClear));
        // The parser clamps the amount to 1–999 before courtFund sees it.
        court.then(Commands.literal("fund")
                .then(Commands.argument("points", IntegerArgumentType.integer(1, 999))
                        .executes(context -> courtFund(context, IntegerArgumentType.getInteger(context, "points")))));
        // `then` builds the court node immediately, so everything under `court` must be added
        // before this line. A child added to `court` afterwards would not appear in the tree.
        dev.then(court);

        // These are the permission-gated trial levers. Entering and leaving the trial are on the
        // open top-level `trial` literal instead.
        dev.then(Commands.literal("trial")
                .then(Commands.literal("where").executes(DevCommands::trialWhere))
                .then(Commands.literal("relock").executes(DevCommands::trialRelock))
                .then(Commands.literal("unlock").executes(DevCommands::trialUnlock)));

        // Suggestions drop any rank with no next rank, so the top rank is never offered. exchange
        // still checks nextRank itself, because typed text bypasses suggestions.
        LiteralArgumentBuilder<CommandSourceStack> exchange = Commands.literal("exchange")
                .then(Commands.argument("rank", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(DungeonRank.values())
                                        .filter(r -> StarExchange.nextRank(r).isPresent())
                                        .map(DungeonRank::id).toList(), builder))
                        .executes(context -> exchange(context, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                .executes(context -> exchange(context, IntegerArgumentType.getInteger(context, "count")))));

        // Shadow legion: summon a roster shadow beside the player; dismiss it.
        LiteralArgumentBuilder<CommandSourceStack> legion = Commands.literal("legion")
                .then(Commands.literal("summon")
                        .then(Commands.argument("shadow", StringArgumentType.word())
                                .executes(context -> legion(context, true))))
                .then(Commands.literal("dismiss")
                        .then(Commands.argument("shadow", StringArgumentType.word())
                                .executes(context -> legion(context, false))))
                // The whole saved legion, flipped together.
                .then(Commands.literal("all")
                        .then(Commands.literal("summon").executes(context -> legionAll(context, true)))
                        .then(Commands.literal("dismiss").executes(context -> legionAll(context, false))));

        // The Black Heart readout at the top level; the transitions
        // live under `dev heart`.
        LiteralArgumentBuilder<CommandSourceStack> heartReadout = Commands.literal("heart")
                .executes(DevCommands::heartReport);

        // Statue-of-God trial: walk into the testing instance, or leave it.
        LiteralArgumentBuilder<CommandSourceStack> trial = Commands.literal("trial")
                .then(Commands.literal("enter").executes(DevCommands::trialEnter))
                .then(Commands.literal("leave").executes(DevCommands::trialLeave));

        // The System's Journal - open it as a player, read the page without
        // it from the console.
        LiteralArgumentBuilder<CommandSourceStack> journal = Commands.literal("journal")
                .executes(DevCommands::journalOpen);

        // Dungeon-gate inspection - read what a gate asks before stepping in.
        LiteralArgumentBuilder<CommandSourceStack> gate = Commands.literal("gate")
                .then(Commands.literal("who").executes(DevCommands::gateWho));

        // The hunter's own rank.
        LiteralArgumentBuilder<CommandSourceStack> rank = Commands.literal("rank")
                .executes(DevCommands::rankReport);

        // A hunter's titles: list their honours, or wear one
        // (`title clear` takes it off).
        LiteralArgumentBuilder<CommandSourceStack> title = Commands.literal("title")
                .executes(DevCommands::titleList)
                .then(Commands.literal("clear").executes(context -> titleWear(context, null)))
                .then(Commands.argument("title", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Title.values()).map(Title::id).toList(), builder))
                        .executes(context -> titleWear(context, StringArgumentType.getString(context, "title"))));

        // The market: read the board, sell what is held, buy from a stall.
        LiteralArgumentBuilder<CommandSourceStack> market = Commands.literal("market")
                .executes(DevCommands::marketBoard)
                .then(Commands.literal("sell").executes(DevCommands::marketSell))
                .then(Commands.literal("buy")
                        .then(Commands.argument("stall", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        HunterMarket.stalls().stream()
                                                .map(HunterMarket.Stall::id).toList(), builder))
                                .executes(DevCommands::marketBuy)));

        // The artifacts carried, and why one has not dropped yet.
        LiteralArgumentBuilder<CommandSourceStack> artifacts = Commands.literal("artifacts")
                .executes(DevCommands::artifactReport);

        // The story so far, in chat.
        LiteralArgumentBuilder<CommandSourceStack> story = Commands.literal("story")
                .executes(DevCommands::storyReport);

        // The System's skill tree - read the points and the levels.
        LiteralArgumentBuilder<CommandSourceStack> skills = Commands.literal("skills")
                .executes(DevCommands::skillReport);

        // Shadow Arise - cast it, paying SoloCraft's own mana.
        LiteralArgumentBuilder<CommandSourceStack> arise = Commands.literal("arise")
                .executes(DevCommands::arise);

        // Open SoloCraft's own ability catalogue.
        LiteralArgumentBuilder<CommandSourceStack> abilities = Commands.literal("abilities")
                .executes(DevCommands::abilities);

        // The Jeju invasion's state, readable outside `dev`.
        LiteralArgumentBuilder<CommandSourceStack> jeju = Commands.literal("jeju")
                .executes(DevCommands::jejuReport);

        // Where the Proving Yard is, under either name.
        LiteralArgumentBuilder<CommandSourceStack> yard = Commands.literal("yard")
                .executes(DevCommands::yardReport);
        // A second literal for the same handler, so both spellings run yardReport with identical
        // behaviour.
        LiteralArgumentBuilder<CommandSourceStack> provingyard = Commands.literal("provingyard")
                .executes(DevCommands::yardReport);

        // Open the player's hub by command, for anyone without a key bound.
        LiteralArgumentBuilder<CommandSourceStack> questsCmd = Commands.literal("quests")
                .executes(DevCommands::questsOpen);
        // Paired with `quests`: opens the World Quests screen for a player.
        LiteralArgumentBuilder<CommandSourceStack> worldquestsCmd = Commands.literal("worldquests")
                .executes(DevCommands::worldQuestsOpen);

        // The player's System points.
        LiteralArgumentBuilder<CommandSourceStack> pointsCmd = Commands.literal("points")
                .executes(DevCommands::pointsReport);

        // Hunter Gold crystal auto-convert: read, turn on, turn off.
        LiteralArgumentBuilder<CommandSourceStack> autoconvertCmd = Commands.literal("autoconvert")
                .executes(DevCommands::autoconvertStatus)
                .then(Commands.literal("on").executes(context -> autoconvertSet(context, true)))
                .then(Commands.literal("off").executes(context -> autoconvertSet(context, false)));

        // Builds and registers the whole tree at once. Each `then` here builds its subtree at this
        // moment, which is why every builder above had to be finished first. Only `dev` carries a
        // permission requirement.
        dispatcher.register(Commands.literal("slrdungeons")
                .then(dev)
                .then(exchange)
                .then(legion)
                .then(trial)
                .then(gate)
                .then(journal)
                .then(jeju)
                .then(abilities)
                .then(Commands.literal("gateinfo")
                        .executes(DevCommands::gateInfo))
                .then(Commands.literal("floor")
                        .executes(DevCommands::floorCount))
                .then(rank)
                .then(title)
                .then(market)
                .then(artifacts)
                .then(story)
                .then(skills)
                .then(arise)
                .then(heartReadout)
                .then(yard)
                .then(provingyard)
                .then(questsCmd)
                .then(worldquestsCmd)
                .then(pointsCmd)
                .then(autoconvertCmd));
    }

    // ─── Proving Yard ───────────────────────────────────────────────

    private static int yardReport(CommandContext<CommandSourceStack> context) {
        // The pattern match, rather than getPlayerOrException, lets a non-player source get this
        // command's own failure text instead of Brigadier's generic "player required" error.
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            // The yard lookup and the chat reply both happen inside LandmarkHandler.
            LandmarkHandler.reportYardLocation(player);
            return 1;
        }
        // Console and command blocks end here.
        context.getSource().sendFailure(Component.literal(
                "Only players can look for the Proving Yard."));
        // 0 signals failure to anything reading the command result.
        return 0;
    }

    // ─── Player hub ────────────────────────────────────────────────

    /** {@code /slrdungeons quests} - force the quest hub open, right now.
     *  The keybind is the normal way in; this exists for anyone without
     *  one bound. Console has no screen to give anyone, so it falls back
     *  to the chat page rather than failing. */
    private static int questsOpen(CommandContext<CommandSourceStack> context) {
        // A player gets the screen, sent from the server through ModNetwork.
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            ModNetwork.openQuestsFor(player);
            return 1;
        }
        // Non-player sources are passed to storyReport, which applies its own player check and
        // messaging.
        return storyReport(context);
    }

    /** {@code /slrdungeons worldquests} - force the World Quests screen
     *  open. Console falls back to the chat page for the same reason
     *  {@code quests} does. */
    private static int worldQuestsOpen(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Same split as questsOpen: the screen for a player, the chat listing otherwise.
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            ModNetwork.openWorldQuestsFor(player);
            return 1;
        }
        // worldQuestList reads its player through getPlayerOrException, so its check decides what
        // a non-player caller sees. That is why this method declares CommandSyntaxException.
        return worldQuestList(context);
    }

    /**
     * Returns the point balance itself, so the command result can be read by `execute store`. A
     * balance of 0 returns 0.
     */
    private static int pointsReport(CommandContext<CommandSourceStack> context) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            // Read once, so the message and the return value show the same number.
            int pts = StoryHandler.points(player);
            context.getSource().sendSuccess(() -> Component.translatable(
                    "message.slrdungeons.command.points", pts)
                    .withStyle(ChatFormatting.GOLD), false);
            return pts;
        }
        context.getSource().sendFailure(Component.literal("Only players hold System points."));
        return 0;
    }

    /**
     * The result is 1 when conversion is on and 0 when off, so the command result mirrors the
     * setting.
     */
    private static int autoconvertStatus(CommandContext<CommandSourceStack> context) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            boolean on = HunterGold.autoConvert(player);
            // The ON/OFF word is a literal styled on its own and then passed into the translated
            // sentence. This lets the green or yellow highlight survive inside the gray line.
            String status = on ? "ON" : "OFF";
            ChatFormatting colour = on ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
            context.getSource().sendSuccess(() -> Component.translatable(
                    "message.slrdungeons.command.autoconvert.status",
                    Component.literal(status).withStyle(colour))
                    .withStyle(ChatFormatting.GRAY), false);
            return on ? 1 : 0;
        }
        context.getSource().sendFailure(Component.literal(
                "Only players can configure crystal conversion."));
        return 0;
    }

    /**
     * Stores the new setting before anything is reported, so the shop update and the message both
     * reflect it.
     */
    private static int autoconvertSet(CommandContext<CommandSourceStack> context, boolean enable) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            // Must run before sendShopState, which pushes the current state and would otherwise
            // send the old value.
            HunterGold.setAutoConvert(player, enable);
            // Push the toggle into the shop screen, in case it is open.
            ModNetwork.sendShopState(player);
            // The status word is built the same way as in autoconvertStatus; the surrounding line
            // is aqua to mark a change rather than a read.
            String status = enable ? "ON" : "OFF";
            ChatFormatting colour = enable ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
            context.getSource().sendSuccess(() -> Component.translatable(
                    "message.slrdungeons.command.autoconvert.set",
                    Component.literal(status).withStyle(colour))
                    .withStyle(ChatFormatting.AQUA), false);
            return 1;
        }
        context.getSource().sendFailure(Component.literal(
                "Only players can configure crystal conversion."));
        return 0;
    }

    /**
     * {@code /slrdungeons market buy <stall>} - buy from a stall by
     * command, paying in System points.
     */
    private static int marketBuy(CommandContext<CommandSourceStack> context) {
        // HunterMarket.buy returns -1 for an unknown stall, -2 for too few points, and otherwise
        // the amount charged.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            String stall = StringArgumentType.getString(context, "stall");
            // The sentinel checks below must run before the value is used as an amount, since both
            // sentinels are negative.
            int paid = HunterMarket.buy(player, stall);
            if (paid == -1) {
                source.sendFailure(Component.translatable(
                        "message.slrdungeons.market.no_stall", stall));
                return 0;
            }
            // The too-poor message quotes the caller's current balance so they can see the
            // shortfall.
            if (paid == -2) {
                source.sendFailure(Component.translatable(
                        "message.slrdungeons.market.too_poor",
                        StoryHandler.points(player)));
                return 0;
            }
            // The charged amount is copied into a final local for the message lambda below.
            int spent = paid;
            // The balance inside the message is read after the purchase, so it shows what is left.
            source.sendSuccess(() -> SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.market.bought",
                            spent, StoryHandler.points(player)),
                    ChatFormatting.GOLD), false);
            return 1;
        }
        // Points belong to a player, so any other source is refused here.
        source.sendFailure(Component.literal("Run this as a player; the points are yours."));
        return 0;
    }

    /**
     * {@code /slrdungeons dev title <id>} - grant a title for testing.
     */
    private static int titleGrant(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Title.byId returns null for an unknown id; that is checked before the grant.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String wanted = StringArgumentType.getString(context, "title");
        Title title = Title.byId(wanted);
        if (title == null) {
            source.sendFailure(Component.translatable(
                    "message.slrdungeons.title.unknown", wanted));
            return 0;
        }
        // The grant is performed before the confirmation, so the message never reports a title
        // that was not handed over.
        TitleHandler.grant(player, title);
        // The translated title name is copied so the English suffix can be appended to it and the
        // whole line styled in the title's colour.
        source.sendSuccess(() -> Component.translatable(title.nameKey())
                .copy().append(" is earned.").withStyle(title.colour()), false);
        return 1;
    }

    /**
     * Always reads the overworld's record, whatever dimension the caller stands in.
     */
    private static int instanceCensus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel overworld = source.getServer().overworld();
        // The one-line census is followed by one indented gray line per explain entry.
        String census = InstanceHousekeeping.census(overworld);
        source.sendSuccess(
                () -> Component.literal("Dungeon instances: " + census).withStyle(ChatFormatting.AQUA),
                false);
        // Each loop variable is effectively final per iteration, so each lambda captures its own
        // line.
        for (String line : InstanceHousekeeping.explain(overworld)) {
            source.sendSuccess(
                    () -> Component.literal("  " + line).withStyle(ChatFormatting.GRAY),
                    false);
        }
        return 1;
    }

    /**
     * sweep returns a negative count when it refused to run, and otherwise the number removed.
     */
    private static int instancePrune(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel overworld = source.getServer().overworld();
        int gone = InstanceHousekeeping.sweep(overworld);
        // The failure text covers both reasons sweep gives for refusing.
        if (gone < 0) {
            source.sendFailure(Component.literal(
                    "Could not prune - the rule is off, or their saved data would not read."));
            return 0;
        }
        // Census is taken after the sweep, so it counts what survived.
        String census = InstanceHousekeeping.census(overworld);
        // A final copy for the lambda, so the message shows exactly the count sweep returned.
        int removed = gone;
        // Broadcast is true, so other operators see that instances were pruned.
        source.sendSuccess(
                () -> Component.literal("Pruned " + removed + "; " + census + " still standing.")
                        .withStyle(ChatFormatting.AQUA),
                true);
        // The removed count is the command result; 0 means nothing needed pruning.
        return gone;
    }

    // ─── Skill tree ─────────────────────────────────────────────────

    /** Read where the player stands on their skill tree. */
    private static int skillReport(CommandContext<CommandSourceStack> context) {
        // Prints the unspent total first, then one line per Skill in declaration order.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            int unspent = SkillHandler.points(player);
            source.sendSuccess(() -> Component.literal(
                    "Skills - " + unspent + " unspent").withStyle(ChatFormatting.LIGHT_PURPLE), false);
            for (Skill skill : Skill.values()) {
                int level = SkillHandler.levelOf(player, skill);
                // The bonus is treated as a fraction and shown as a whole percent. For example,
                // 0.125 × 100 = 12.5 rounds to 13; Math.round gives a long, hence the int cast.
                int percent = (int) Math.round(SkillHandler.bonus(player, skill) * 100.0);
                source.sendSuccess(() -> Component.translatable(skill.nameKey()).copy()
                                .append(Component.literal("  Lv. " + level + "  (+" + percent + "%)"))
                                .withStyle(skill.colour()),
                        false);
            }
            // Unspent points are the command result.
            return unspent;
        }
        source.sendFailure(Component.literal("Run this as a player; the points are yours."));
        return 0;
    }

    /** Put one point into a skill. */
    private static int skillSpend(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // A valid id still may not spend. Any SkillHandler result other than SPENT is reported by
        // its lowercased enum name.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String wanted = StringArgumentType.getString(context, "skill");
        // Skill.byId returns null for an unknown id, checked before spending.
        Skill skill = Skill.byId(wanted);
        if (skill == null) {
            source.sendFailure(Component.literal("No skill called " + wanted + "."));
            return 0;
        }
        SkillHandler.Result result = SkillHandler.spend(player, skill);
        if (result != SkillHandler.Result.SPENT) {
            // Shows the refusal as the enum constant's name lowercased with Locale.ROOT, so the
            // text does not vary with the server's locale.
            source.sendFailure(Component.literal("Not spent: "
                    + result.name().toLowerCase(Locale.ROOT)));
            return 0;
        }
        // On success the result is the skill's new level, read after the spend.
        return SkillHandler.levelOf(player, skill);
    }

    // ─── Story ──────────────────────────────────

    private static int storyReport(CommandContext<CommandSourceStack> context) {
        // StoryHandler.describe builds every line; this method only relays them in order.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            for (Component line : StoryHandler.describe(player)) {
                source.sendSuccess(() -> line, false);
            }
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player; the story is yours."));
        return 0;
    }

    /** Read the player's artifact record, and why the next has not dropped. */
    private static int artifactReport(CommandContext<CommandSourceStack> context) {
        // The record lines come first, then the drop diagnosis in dark gray as a footnote.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            for (Component line : ArtifactHandler.describe(player)) {
                source.sendSuccess(() -> line, false);
            }
            // diagnose returns one plain string, sent as its own line.
            String why = ArtifactHandler.diagnose(player);
            source.sendSuccess(() -> Component.literal(why).withStyle(ChatFormatting.DARK_GRAY), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player; artifacts are carried."));
        return 0;
    }

    /**
     * Put a dead player back on their feet at full health, through the
     * server's own respawn. A living player is left alone.
     */
    private static int revive(CommandContext<CommandSourceStack> context) {
        // Only a player source can be revived; others get the failure at the end.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer old) {
            // Both checks must hold for the player to count as alive; a player at zero health is
            // revived even if still flagged alive.
            if (old.isAlive() && old.getHealth() > 0.0F) {
                source.sendSuccess(() -> Component.literal("alive already"), false);
                return 1;
            }
            // respawn builds a new ServerPlayer to replace the old one. The false flag asks for an
            // ordinary death respawn rather than the keep-everything copy used when leaving the
            // End.
            ServerPlayer fresh =
                    source.getServer().getPlayerList()
                            .respawn(old, false, Entity.RemovalReason.KILLED);
            // Health is set on the new player object, since the old one is no longer in the world.
            fresh.setHealth(fresh.getMaxHealth());
            source.sendSuccess(() -> Component.literal("revived"), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    // ─── Monarch court ────────────────────────

    /** Read where the player stands in the court - points and holdings. */
    private static int courtReport(CommandContext<CommandSourceStack> context) {
        // Skill points are the court's currency, so the unspent figure comes from SkillHandler and
        // the spent figure from MonarchCourt.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            int points = SkillHandler.points(player);
            int spent = MonarchCourt.spent(player);
            source.sendSuccess(() -> Component.literal("court: " + points + " point(s) unspent, "
                    + spent + " spent").withStyle(ChatFormatting.LIGHT_PURPLE), false);
            for (MonarchPower power : MonarchPower.values()) {
                boolean owned = MonarchCourt.holds(player, power);
                // `%-18s` left-aligns the power id in 18 columns so costs line up. An id "x"
                // costing 3 gives "  x" followed by padding, then "3 pt HELD".
                source.sendSuccess(() -> Component.literal(String.format("  %-18s %d pt %s",
                        power.id(), power.cost(), owned ? "HELD" : "-")).withStyle(power.colour()), false);
            }
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player; powers are held."));
        return 0;
    }

    /** Take one power into the court. */
    private static int courtTake(CommandContext<CommandSourceStack> context,
                                 MonarchPower power) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // The result enum is printed by name whatever it is, and the command only succeeds on
            // BOUGHT.
            MonarchCourt.Result result = MonarchCourt.buy(player, power);
            source.sendSuccess(() -> Component.literal(power.id() + ": "
                    + result).withStyle(ChatFormatting.LIGHT_PURPLE), false);
            // Any other result yields 0, though the message is still sent as a success line.
            return result == MonarchCourt.Result.BOUGHT ? 1 : 0;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    /** Read the record of System news. */
    private static int journalReport(CommandContext<CommandSourceStack> context) {
        // The feed is read from the overworld with no player involved, so this works from the
        // console. That makes it journalOpen's fallback.
        CommandSourceStack source = context.getSource();
        for (Component line : NewsFeed.describe(source.getServer().overworld())) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * {@code /slrdungeons dev unbind} - drop the player's dungeon binding,
     * on purpose, and say what that does to them. The feedback travels
     * with the action, so the effect can be watched.
     */
    private static int unbindDungeon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();

        // Read BEFORE clearing: clearing is exactly what makes the three
        // readers all fall false.
        boolean hadTag = !player.getPersistentData().getString("slr_dungeon_instance").isBlank();
        // This drives the reply. With no binding, the reply says nothing was holding the player,
        // and the result is 0.
        boolean was = SoloCraftCompat.isDungeonBound(player);
        // Decides between the two "cleared" messages: inside a dungeon dimension the player still
        // needs a way out.
        boolean inside = SlrWorlds.inADungeon(player);

        // Must come after all three reads above.
        SoloCraftCompat.unbindFromDungeon(player);

        String what;
        // Three outcomes: not bound; bound and still inside a dungeon dimension; bound and
        // outside. hadTag only changes which wording the cleared messages use.
        if (!was) {
            what = "Nothing was holding you.";
        } else if (inside) {
            // The flag is gone, the dimension is not: point at the way out.
            what = "Cleared " + (hadTag ? "the instance tag and the dungeoning flag" : "the dungeoning flag (no instance tag)")
                    + ", but you are still standing in a dungeon dimension. "
                    + "Use /slr escape to be carried out of it.";
        } else {
            what = "Cleared " + (hadTag ? "the instance tag and the dungeoning flag" : "the dungeoning flag (no instance tag)")
                    + ". Nothing of ours is holding you now.";
        }
        source.sendSuccess(
                () -> Component.literal(what).withStyle(was ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                false);
        // 1 only when there was a binding to drop.
        return was ? 1 : 0;
    }

    /** Right-click an entity, as the player would. */
    private static int clickEntity(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // Any entity is accepted, not just dungeon mobs.
        Entity target = EntityArgument.getEntity(context, "target");

        // interactOn rather than calling the mob directly, so the interaction
        // goes through the same path as a real click.
        InteractionResult result =
                player.interactOn(target, InteractionHand.MAIN_HAND);
        // Read straight after interactOn, so it reflects this click. The "refused at the door"
        // suffix is added only when it reports true.
        boolean refused = GateAccessHandler.refusedJustNow(player);
        source.sendSuccess(
                () -> Component.literal(result.name().toLowerCase(Locale.ROOT)
                        + " on " + target.getName().getString()
                        + (refused ? " - refused at the door" : ""))
                        .withStyle(result.consumesAction() ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                false);
        // Success follows the interaction's own verdict, so a click that did nothing returns 0.
        return result.consumesAction() ? 1 : 0;
    }

    /** Strike an entity from wherever the player stands, and report its
     *  health before and after the blow. */
    private static int strikeEntity(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Player.attack itself does no reach check, so the target can be anywhere the entity
        // selector finds it.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        Entity raw = EntityArgument.getEntity(context, "target");
        // Non-living targets have no health, so both readings fall back to 0.
        float before = raw instanceof LivingEntity l ? l.getHealth() : 0f;
        // Health is read on either side of the blow, so the report shows the damage that landed,
        // including any the target's own code cancelled.
        player.attack(raw);
        float after = raw instanceof LivingEntity l ? l.getHealth() : 0f;
        // Locale.ROOT keeps the decimal point a dot, e.g. "struck Zombie: 20.00 -> 14.50".
        source.sendSuccess(() -> Component.literal(String.format(
                Locale.ROOT, "struck %s: %.2f -> %.2f", raw.getName().getString(), before, after)), false);
        return 1;
    }

    /** List the news entries on the caller's own page; returns how many there are. */
    private static int newsPersonal(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The header pluralises by suffix: "entr" + "y" for exactly one, "ies" otherwise, so 0
        // reads "0 entries".
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        List<NewsEntry> page = NewsFeed.pageFor(player);
        source.sendSuccess(() -> Component.literal(page.size() + " entr"
                + (page.size() == 1 ? "y" : "ies") + " on " + player.getGameProfile().getName() + "'s page")
                .withStyle(ChatFormatting.AQUA), false);
        // Each entry goes through NewsFeed.render, the same formatting the feed uses elsewhere.
        for (NewsEntry entry : page) {
            source.sendSuccess(() -> NewsFeed.render(entry), false);
        }
        // The entry count is the command result.
        return page.size();
    }

    /**
     * {@code /slrdungeons journal} - open the journal for whoever asked.
     * A player gets the screen; anyone without one (the console) gets
     * the chat page instead.
     */
    private static int journalOpen(CommandContext<CommandSourceStack> context) {
        // Players get the screen through ModNetwork; every other source falls through to the chat
        // listing.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            ModNetwork.openJournalFor(player);
            return 1;
        }
        // journalReport needs no player, so the console gets the feed as chat lines.
        return journalReport(context);
    }

    /** Empty the court - a test harness needs a clean slate. */
    private static int courtClear(CommandContext<CommandSourceStack> context) {
        // Clears the caller's own holdings only.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // Afterwards the court holds no power for this player.
            MonarchCourt.forget(player);
            source.sendSuccess(() -> Component.literal(
                    "the court is empty again"), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    /**
     * Hand the player free skill points, for testing the court.
     */
    private static int courtFund(CommandContext<CommandSourceStack> context, int amount) {
        // Points go through SkillHandler.award, the same pool courtReport reads as unspent.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // No message is sent on success; the result 1 is the only feedback.
            SkillHandler.award(player, amount);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    // ─── Attrition ────

    /** Read the player's wound - in the same points their max health is
     *  counted in, so the two numbers are directly comparable. */
    private static int woundReport(CommandContext<CommandSourceStack> context) {
        // The full bar is max health plus wound depth. For example, max 14 with depth 6 prints
        // "wound 6.00 of a 20.00 bar, now standing at 14.00".
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // Depth is in health points, so it adds directly to getMaxHealth.
            double deep = Attrition.depth(player);
            source.sendSuccess(() -> Component.literal(String.format(
                            "wound %.2f of a %.2f bar, now standing at %.2f",
                            deep, player.getMaxHealth() + deep, player.getMaxHealth()))
                    .withStyle(ChatFormatting.DARK_RED), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player; wounds are carried."));
        return 0;
    }

    /** Put the wound right, for a tester who does not want to grind it off. */
    private static int woundMend(CommandContext<CommandSourceStack> context) {
        // Mending is left wholly to Attrition.mend.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            Attrition.mend(player);
            source.sendSuccess(() -> Component.literal("The wounds close."), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    // ─── Consumables ────────────────────────────────────

    /**
     * Drink a draught from the bag without a hotbar slot bound to it -
     * what pressing the use key does. The stack is swapped into the
     * selected slot before the call, because {@code Item.use} takes the
     * hand and works on the carried stack, not a supplied one; with no
     * draught anywhere the command says so.
     */
    private static int drinkDraught(CommandContext<CommandSourceStack> context) {
        // The pattern binds `player` for the rest of the method once the non-player case has
        // returned.
        CommandSourceStack source = context.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Run this as a player; draughts are carried."));
            return 0;
        }
        // The item is resolved from its registry holder on each run.
        Item draught = ModItems.HEALING_DRAUGHT.get();
        // The hands first: a draught already held is drunk from that hand.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(draught)) {
                // The draught is used from the hand that holds it; the return value of use is not
                // inspected.
                draught.use(player.level(), player, hand);
                return 1;
            }
        }
        // inventory.items is the main inventory, with the hotbar in its first slots. The selected
        // hotbar slot therefore shares its index with `inventory.selected`.
        Inventory inventory = player.getInventory();
        // The first matching slot in index order is drunk.
        for (int i = 0; i < inventory.items.size(); i++) {
            if (inventory.items.get(i).is(draught)) {
                int held = inventory.selected;
                // A draught in the selected slot was already drunk by the hand loop, so this guard
                // skips a swap with itself.
                if (i != held) {
                    // Example: a draught at slot 20 with slot 3 selected puts the draught in slot
                    // 3 and the old slot-3 stack in slot 20. The swap stays in place afterwards.
                    ItemStack wasHeld = inventory.items.get(held);
                    inventory.items.set(held, inventory.items.get(i));
                    inventory.items.set(i, wasHeld);
                }
                // After the swap the draught is the main-hand stack, which is what use reads.
                draught.use(player.level(), player, InteractionHand.MAIN_HAND);
                return 1;
            }
        }
        // Reached only when neither hand nor any main-inventory slot holds a draught.
        source.sendFailure(Component.literal("No draught in the bag."));
        return 0;
    }

    /** Hand a tester System points without earning them. */
    private static int storyPoints(CommandContext<CommandSourceStack> context) {
        // The parser allows 0 through 100 000, so crediting 0 is a valid no-op.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            int amount = IntegerArgumentType.getInteger(context, "amount");
            StoryHandler.grantPoints(player, amount);
            source.sendSuccess(() -> Component.literal("Credited " + amount
                    + " System points.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    /** Move the player to a given story step and say where they landed. */
    private static int storyStep(CommandContext<CommandSourceStack> context) {
        // The step is applied first, then looked up again to describe where the player landed.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            int step = IntegerArgumentType.getInteger(context, "step");
            int total = StoryQuest.count();
            StoryHandler.stepTo(player, step);
            // An empty result means the step lies past the last quest. With 10 quests, step 10
            // prints "Step 10 of 10 - " followed by the finished text.
            Optional<StoryQuest> landed = StoryQuest.at(step);
            if (landed.isEmpty()) {
                source.sendSuccess(() -> Component.literal("Step " + step + " of " + total
                        + " - ").append(Component.translatable(
                                "message.slrdungeons.story.finished"))
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                return 1;
            }
            // A real quest is named with its chapter in brackets.
            StoryQuest quest = landed.get();
            source.sendSuccess(() -> Component.literal("Step " + step + " of " + total + " - ")
                    .append(Component.translatable(quest.nameKey())).append(Component.literal(" ("))
                    .append(Component.translatable(quest.chapter().nameKey())).append(Component.literal(")"))
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player; the story is yours."));
        return 0;
    }

    /** Put the player back on the first page. */
    private static int storyRestart(CommandContext<CommandSourceStack> context) {
        // Resetting is left wholly to StoryHandler.restart.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            StoryHandler.restart(player);
            source.sendSuccess(() -> Component.literal("Back to the first page.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    /** Grant or take away the System's authority for a player. */
    private static int authority(CommandContext<CommandSourceStack> context, boolean granted) {
        // The boolean is fixed per literal at registration: grant is true, revoke is false.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            if (granted) {
                SystemAuthority.grant(player);
            } else {
                // Taking the authority away takes the Black Heart with it.
                SystemAuthority.revoke(player);
                // Revoking the authority alone would leave the heart in place, so both are revoked
                // together.
                BlackHeart.revoke(player);
            }
            source.sendSuccess(() -> Component.literal(granted
                    ? "The System is yours."
                    : "Given back, and the Black Heart with it.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            return 1;
        }
        source.sendFailure(Component.literal("Run this as a player."));
        return 0;
    }

    /**
     * Switch the profiler on or off - or, given nothing to act on, print the numbers
     * it has gathered.
     */
    private static int profile(CommandContext<CommandSourceStack> context, Boolean turnTo) {
        // A null Boolean is the "just read" case; TRUE and FALSE switch the profiler.
        CommandSourceStack source = context.getSource();
        if (turnTo != null) {
            // enabled(false) is where the counters are stopped and, per the reply, cleared.
            SlrProfiler.enabled(turnTo);
            source.sendSuccess(() -> Component.literal(turnTo
                    ? "Measuring. Play for a while, then run this with no argument."
                    : "Stopped, and the numbers are cleared.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // Each report line is sent as its own chat line.
        for (String line : SlrProfiler.report()) {
            source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.AQUA), false);
        }
        return 1;
    }

    /**
     * Read where the landmarks stand, line by line.
     */
    private static int landmarkWhere(CommandContext<CommandSourceStack> context) {
        // Always reads the overworld, wherever the caller is.
        CommandSourceStack source = context.getSource();
        for (String line : LandmarkHandler.describe(
                source.getServer().overworld())) {
            source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.AQUA), false);
        }
        return 1;
    }

    /**
     * What is stopping the landmarks from appearing, in plain words.
     */
    private static int landmarkWhy(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // whyNot returns one sentence, shown in gold.
        String why = LandmarkHandler.whyNot(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal(why).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Raise the next landmark now, without waiting for a player to come within reach.
     */
    private static int landmarkBuild(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // buildNow returns the name of what it raised, or null when nothing was built.
        String built = LandmarkHandler.buildNow(source.getServer().overworld());
        if (built == null) {
            source.sendFailure(Component.literal("Nowhere clear to build, or all four already stand."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(built + " has been raised.")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Clear the record of which landmarks exist, without touching the blocks.
     */
    private static int landmarkReset(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Only the record is cleared; placed blocks stay in the world.
        LandmarkHandler.reset(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal(
                "The landmarks are forgotten. What is built stays built.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Why Jeju's hatcheries have gone quiet, in plain words.
     */
    private static int jejuBrood(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // A single diagnostic string, read from the overworld.
        String why = JejuHandler.broodDiagnosis(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal(why).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** Read where Jeju stands in this world. */
    private static int jejuReport(CommandContext<CommandSourceStack> context) {
        // Lines are prebuilt Components, so they keep whatever styling JejuHandler gave them.
        CommandSourceStack source = context.getSource();
        for (Component line : JejuHandler.describe(source.getServer().overworld())) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Make Jeju fall now, unless it already stands. */
    private static int jejuFall(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel overworld = source.getServer().overworld();
        // fall returns false when an island already exists, so this never raises a second one.
        boolean fell = JejuHandler.fall(overworld);
        if (!fell) {
            source.sendFailure(Component.literal("Jeju already stands; the next invasion lands on it rather than raising another."));
            return 0;
        }
        // The centre is read right after the fall starts and can still be null while the site is
        // found. The message covers that case.
        BlockPos centre = JejuIslandData.get(overworld).centre();
        // Broadcast is true, so other operators hear that an invasion was forced.
        source.sendSuccess(() -> Component.literal(centre == null
                        ? "Jeju is falling - its site is being surveyed; `dev jeju where` in a few seconds."
                        : "Jeju is falling at " + centre.getX() + ", " + centre.getZ())
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /** Read where Jeju stands in this world. */
    private static int jejuWhere(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        JejuIslandData island = JejuIslandData.get(source.getServer().overworld());
        // A null centre means no island exists in this world; the result is then 0.
        BlockPos centre = island.centre();
        if (centre == null) {
            source.sendSuccess(() -> Component.literal("Jeju has not fallen in this world.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        // Ticks until the scheduled wake, negative once that time has passed.
        long left = island.wakeAt() - source.getServer().overworld().getGameTime();
        // A null king id reads "dead". Otherwise the king is "awake" or "asleep" with whole
        // seconds left: 250 ticks gives 250 / 20 = 12 by integer division, and a negative value is
        // clamped to 0.
        String king = island.kingId() == null ? "dead" : island.awake() ? "awake" : "asleep (" + Math.max(0, left / 20) + "s)";
        // The spawner count is the size of the island's spawner list at this moment.
        source.sendSuccess(() -> Component.literal(String.format("Jeju: %d, %d - terrain %s, nest %d spawners, king %s",
                        centre.getX(), centre.getZ(), island.terrainBuilt() ? "raised" : "still rising", island.spawners().size(), king))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /** Forget the island entirely, so the next invasion raises it somewhere new. */
    private static int jejuReset(CommandContext<CommandSourceStack> context) {
        // forget wipes the island record; blocks are not mentioned.
        CommandSourceStack source = context.getSource();
        JejuHandler.forget(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal("Jeju is forgotten. The next invasion raises it somewhere new.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /** Wake the king early, reporting any refusal. */
    private static int jejuWake(CommandContext<CommandSourceStack> context) {
        // The outcome carries both the verdict and the text, so success and refusal share one
        // reply string.
        CommandSourceStack source = context.getSource();
        JejuHandler.WakeOutcome outcome =
                JejuHandler.requestWake(source.getServer().overworld());
        // Only an underway wake is broadcast; a refusal goes to the caller alone.
        if (outcome.underway()) {
            source.sendSuccess(() -> Component.literal(outcome.reply()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return 1;
        }
        source.sendFailure(Component.literal(outcome.reply()));
        return 0;
    }

    /** Report whether the Red Gate storm is over the player. */
    private static int stormReport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // Read separately from the diagnosis, so both the yes/no and the reason appear.
            boolean storming = StormWeatherHandler.storming(player);
            // Say why, not just yes or no.
            String why = StormWeatherHandler.stormDiagnosis(player);
            source.sendSuccess(() -> Component.literal(String.format(
                            "Storm over %s: %s", player.getGameProfile().getName(), storming ? "yes" : "no")
                            + " [" + why + "]")
                    .withStyle(ChatFormatting.AQUA), false);
            // 1 when the storm is over the player, so the result doubles as the answer.
            return storming ? 1 : 0;
        }
        source.sendFailure(Component.literal("Run this as a player; the storm is personal."));
        return 0;
    }

    /** Read the statue-hall trial instance. */
    private static int trialWhere(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The first three entries of describe's list fill the three slots of the message, in
        // order.
        List<String> state = StatueTrialHandler.describe(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal(String.format("Statue hall: %s - %s, wave %s",
                state.get(0), state.get(1), state.get(2))).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /** Forget the trial on the calling player. */
    private static int trialRelock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Acts on the caller only; broadcast true tells other operators.
        ServerPlayer player = context.getSource().getPlayerOrException();
        StatueTrialHandler.relock(player);
        context.getSource().sendSuccess(() -> Component.literal("The stone forgets you.").withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    /** The nearest deployable gate of any kind within twelve blocks of the player. */
    @Nullable
    private static Entity anyGateAt(ServerPlayer player) {
        // The search box is the player's bounding box grown 12 blocks each way, so it is a box,
        // not a sphere. It is filtered by GuildGateHelper::isDeployableGate, and the entity with
        // the smallest squared distance wins. The return type is Entity because more than one gate
        // type can qualify.
        return player.level().getEntitiesOfClass(Entity.class,
                        player.getBoundingBox().inflate(12.0),
                        GuildGateHelper::isDeployableGate).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /** Remove the gate the player is looking at (or, failing that, the nearest within eight blocks). */
    private static int gateRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The gate in the crosshair is preferred; proximity is only the fallback.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        DatapackGateEntity gate = lookedAtGate(player);
        if (gate == null) {
            gate = gateAt(player);
        }
        if (gate == null) {
            source.sendFailure(Component.literal("No gate in front of you, and none within eight blocks."));
            return 0;
        }
        // The name is read before discard, so the message can still quote it.
        String name = gate.getName().getString();
        // discard removes the entity without a death, so no drops or death handling are involved.
        gate.discard();
        source.sendSuccess(() -> Component.literal("Removed " + name + ".").withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /** Remove every datapack gate within sixteen blocks - for resetting a content test. */
    private static int gateClear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Only DatapackGateEntity instances are matched, within the player's box grown 16 blocks.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        List<DatapackGateEntity> gates = player.level()
                .getEntitiesOfClass(DatapackGateEntity.class,
                        player.getBoundingBox().inflate(16.0));
        // The list is fetched first and then discarded in a loop, so removal never disturbs the
        // query.
        for (DatapackGateEntity gate : gates) {
            gate.discard();
        }
        final int gone = gates.size();
        source.sendSuccess(() -> Component.literal(gone == 0
                ? "No gate within sixteen blocks."
                : "Removed " + gone + " gate(s) within sixteen blocks.")
                .withStyle(gone == 0 ? ChatFormatting.GRAY : ChatFormatting.AQUA), false);
        // The count removed is the result, so an empty area returns 0.
        return gone;
    }

    /**
     * Seed an open gate near the player now, and report where it went -
     * or, when none could be placed, why not.
     */
    private static int gateSeed(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The gate is seeded in the caller's current level; GateSeeding itself decides whether
        // that level qualifies.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();

        GateSeeding.Outcome placed = GateSeeding.seedNear(level, player);
        // Dungeon and spot are read up front, but only the branches that use them dereference
        // them: SEEDED, NO_GROUND and NOT_OPENED.
        DungeonEntry dungeon = placed.dungeon();
        BlockPos at = placed.spot();
        // A switch expression over the verdict enum with no default, so adding a verdict constant
        // stops this from compiling until it is handled here.
        final Component refused = switch (placed.verdict()) {
            case SEEDED -> null;
            case NOT_OVERWORLD -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.not_overworld",
                    level.dimension().location().toString());
            case DUNGEONS_OFF -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.dungeons_off");
            case SEEDING_OFF -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.seeding_off");
            case CROWDED -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.crowded",
                    placed.nearby(), placed.radius(), placed.cap());
            case NOTHING_TO_OFFER -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.nothing_to_offer");
            case NO_GROUND -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.no_ground",
                    placed.reach(), Component.translatable(
                            "dungeon.slrdungeons." + dungeon.id()),
                    dungeon.rank().id());
            case NOT_OPENED -> Component.translatable(
                    "message.slrdungeons.dev.gate_seed.not_opened",
                    Component.translatable(
                            "dungeon.slrdungeons." + dungeon.id()),
                    dungeon.rank().id(), at.getX(), at.getY(), at.getZ());
        };
        // Only SEEDED maps to null, so every other verdict ends as a failure.
        if (refused != null) {
            source.sendFailure(refused);
            return 0;
        }
        // Straight-line distance truncated to whole blocks. A gate 3 east and 4 north gives √25 =
        // 5.
        int away = (int) Math.sqrt(at.distSqr(player.blockPosition()));
        // The message is tinted with the dungeon rank's colour.
        source.sendSuccess(() -> Component.translatable(
                        "message.slrdungeons.dev.gate_seed.seeded",
                        dungeon.rank().id(), Component.translatable(
                                "dungeon.slrdungeons." + dungeon.id()),
                        dungeon.id(), at.getX(), at.getY(), at.getZ(), away)
                .withStyle(dungeon.rank().colour()), false);
        return 1;
    }

    /** The datapack gate the player is actually looking at, within twenty blocks, if any. */
    @Nullable
    private static DatapackGateEntity lookedAtGate(ServerPlayer player) {
        // Candidates are fetched once within a box grown 20 blocks. The look ray is then sampled
        // every half block from the eye out to 20 blocks, 41 points in all.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        List<DatapackGateEntity> around = player.level()
                .getEntitiesOfClass(DatapackGateEntity.class,
                        player.getBoundingBox().inflate(20.0));
        // The outer loop is distance, so the first hit is the nearest gate along the ray even if
        // another is closer to the player.
        for (double d = 0.0; d <= 20.0; d += 0.5) {
            Vec3 point = eye.add(look.scale(d));
            for (DatapackGateEntity gate : around) {
                // Each gate's box is grown by 0.4 so a half-block step cannot skip over a thin
                // gate.
                if (gate.getBoundingBox().inflate(0.4).contains(point)) {
                    return gate;
                }
            }
        }
        return null;
    }

    /** Read the gate in front of the player (or the nearest within eight blocks): its name and time left. */
    private static int gateInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Same preference as gateRemove: the crosshair first, then the nearest gate within eight
        // blocks.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        DatapackGateEntity gate = lookedAtGate(player);
        if (gate == null) {
            gate = gateAt(player);
        }
        if (gate == null) {
            source.sendFailure(Component.translatable("message.slrdungeons.gate.none"));
            return 0;
        }
        // `gate` may be reassigned above, so a final copy is taken for the lambdas.
        DatapackGateEntity found = gate;
        source.sendSuccess(() -> Component.literal(found.getName().getString()).withStyle(ChatFormatting.AQUA), false);
        // minutesLeft's sign selects the message: negative means unentered, 0 or more means
        // closing.
        int minutes = GateSeeding.minutesLeft(found);
        // A negative count means nobody has entered it yet.
        source.sendSuccess(() -> Component.translatable(minutes < 0
                        ? "message.slrdungeons.gate.info_unentered"
                        : "message.slrdungeons.gate.info_closing", minutes)
                .withStyle(minutes >= 0 && minutes <= 5 ? ChatFormatting.RED : ChatFormatting.GRAY), false);
        return 1;
    }

    /** Read the floor you are standing in - so the testing instance can be cleared deliberately. */
    private static int floorCount(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Refuses outside dungeon dimensions, so an overworld count can never be mistaken for a
        // floor count.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        if (!SlrWorlds.inADungeon(player)) {
            source.sendFailure(Component.translatable("message.slrdungeons.floor.outside"));
            return 0;
        }
        int normals = 0;
        int elites = 0;
        int bosses = 0;
        // The box is the player's box grown 192 blocks. Dead creatures and shadows are filtered
        // out, though shadows would otherwise match the class query.
        for (DungeonMobEntity creature : player.serverLevel()
                .getEntitiesOfClass(DungeonMobEntity.class,
                        player.getBoundingBox().inflate(192.0),
                        alive -> alive.isAlive()
                                && !(alive instanceof DungeonShadowEntity))) {
            // BOSS counts as a boss, ELITE and MINI_BOSS as elites, and any other tier as normal.
            switch (creature.tier()) {
                case BOSS -> bosses++;
                case ELITE, MINI_BOSS -> elites++;
                default -> normals++;
            }
        }
        // Final copies, because the counters are still being changed inside the loop.
        final int n = normals;
        final int e = elites;
        final int b = bosses;
        source.sendSuccess(() -> Component.translatable(
                "message.slrdungeons.floor.standing", n, e, b)
                .withStyle(n + e + b == 0 ? ChatFormatting.GREEN : ChatFormatting.AQUA), false);
        // The total standing is the result, so 0 means a cleared floor.
        return normals + elites + bosses;
    }

    /** Read the caller's System plate in chat, without opening the screen. */
    private static int heartReport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Shared by the top-level `heart` and `dev heart`, so both print the same plate.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        for (Component line : BlackHeartHandler.describe(player)) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }


    /**
     * One constant per `dev heart` literal, bound at registration so heart() needs no argument
     * parsing.
     */
    private enum HeartVerb { GRANT, REVOKE, WAKE, RESET, REISSUE }

    /**
     * Drive one Black Heart transition and report the plate as it now stands.
     */
    private static int heart(CommandContext<CommandSourceStack> context, HeartVerb verb)
            throws CommandSyntaxException {
        // Whatever the verb, the method ends by printing the plate, so the reply always shows the
        // state after the transition.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        switch (verb) {
            case GRANT -> {
                BlackHeart.grant(player);
                source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_granted")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                // Checked after the grant, so it describes the heart that was just given.
                if (!BlackHeart.allowed(player)) {
                    // A heart that is not allowed stays inert; say so.
                    source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_inert")
                            .withStyle(ChatFormatting.GRAY), false);
                }
            }
            case REVOKE -> {
                BlackHeart.revoke(player);
                source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_revoked")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            case WAKE -> {
                // Unlike grant, waking goes through BlackHeartHandler rather than BlackHeart.
                BlackHeartHandler.wakeNow(player);
                source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_woken")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                if (!BlackHeart.allowed(player)) {
                    source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_inert")
                            .withStyle(ChatFormatting.GRAY), false);
                }
            }
            case RESET -> {
                BlackHeart.reset(player);
                source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_reset")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            case REISSUE -> {
                BlackHeartHandler.reissuePlate(player);
                source.sendSuccess(() -> Component.translatable("commands.slrdungeons.heart_reissued")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
        }
        // Read after the switch, so the plate reflects the transition just made.
        for (Component line : BlackHeartHandler.describe(player)) {
            source.sendSuccess(() -> line, false);
        }
        // Logged at debug level with the lowercased verb and the player's name.
        SlrLog.debug(
                "dev heart {} for {}", verb.name().toLowerCase(Locale.ROOT),
                player.getGameProfile().getName());
        return 1;
    }

    /**
     * Where on the ladder a player stands, as slrdungeons reads it: the
     * named player, or the caller when none is named.
     */
    private static int monarchTier(CommandContext<CommandSourceStack> context, ServerPlayer named)
            throws CommandSyntaxException {
        // A named player may be anyone online; with none named the caller is used.
        CommandSourceStack source = context.getSource();
        // From the console with no name given, getPlayerOrException throws and Brigadier reports
        // the error.
        ServerPlayer subject = named != null ? named : source.getPlayerOrException();
        for (Component line : MonarchIdentity.explain(subject)) {
            source.sendSuccess(() -> line, false);
        }
        // The job memory the guards hold, and whether the rule keeps it.
        boolean remembered = MonarchJobGuard.remembers(subject);
        // Shows the game rule's current value next to the memory, so both sides of the job-keeping
        // decision appear together.
        boolean keeping = SlrGameRules.enabled(
                subject.level(), SlrGameRules.KEEP_MONARCH_JOB, true);
        source.sendSuccess(() -> Component.literal("Job memory: "
                + (remembered ? "remembered as the Shadow Monarch" : "nothing remembered")
                + ", slrKeepMonarchJob: " + (keeping ? "on" : "off"))
                .withStyle(ChatFormatting.DARK_GRAY), false);
        // The tier's enum position is the result, so the first tier on the ladder returns 0.
        return MonarchIdentity.tier(subject).ordinal();
    }

    /**
     * Wipe the job memory slrdungeons keeps for a player, for testing.
     */
    private static int monarchForget(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        // The player comes from the argument, so this works from the console.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // forget reports whether any memory existed, which selects both the message and the
        // result.
        boolean had = MonarchJobGuard.forget(player);
        String name = player.getGameProfile().getName();
        source.sendSuccess(() -> Component.translatable(had
                        ? "commands.slrdungeons.monarch_forgot"
                        : "commands.slrdungeons.monarch_nothing_to_forget",
                name).withStyle(had ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY), true);
        return had ? 1 : 0;
    }

    /**
     * The nearest divine God boss standing, or a chat reason when there is
     * none - the god verbs all act on one.
     */
    @Nullable
    private static DungeonMobEntity nearestDivineBoss(CommandSourceStack source) {
        // The cube AABB(at, at).inflate(64) is only a coarse query. The squared-distance test
        // keeps candidates within a 64-block sphere; a cube corner at about 110.9 blocks is
        // dropped.
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        DungeonMobEntity best = null;
        double bestDistance = GOD_RANGE * GOD_RANGE;
        for (DungeonMobEntity boss : level.getEntitiesOfClass(
                DungeonMobEntity.class,
                new AABB(at, at).inflate(GOD_RANGE),
                creature -> creature.isAlive()
                        && GodDominion.isDivine(creature))) {
            double distance = boss.distanceToSqr(at);
            // `<=` means that of two bosses at exactly the same distance, the later one found
            // wins.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = boss;
            }
        }
        // The failure is sent here, so callers can just return 0 on null. The message names the
        // two conditions it checks: a dungeon dimension and the slrGodInvincible rule.
        if (best == null) {
            source.sendFailure(Component.literal("No divine God boss within 64 blocks. That is a God-rank boss in a dungeon dimension with slrGodInvincible on; here: "
                    + (SlrWorlds.inADungeon(level) ? "a dungeon dimension" : "not a dungeon dimension")
                    + ", slrGodInvincible " + (GodDominion.invincibleRule(level) ? "on" : "off") + "."));
        }
        return best;
    }

    /**
     * Where the nearest divine God boss stands on its invincibility window:
     * standing altars, hits each, time left, whether it is invincible, and
     * the key the player's blow would carry.
     */
    private static int godStatus(CommandContext<CommandSourceStack> context) {
        // Reads the state only; nothing on the boss is changed.
        CommandSourceStack source = context.getSource();
        DungeonMobEntity boss = nearestDivineBoss(source);
        if (boss == null) {
            return 0;
        }
        ServerLevel level = source.getLevel();
        int altars = DivineAltars.altarCount(boss);
        long left = DivineAltars.windowTicksLeft(boss);
        // Any tick left counts as open.
        boolean open = left > 0L;
        // Floored at 1, so a rule value of 0 or less is reported as 1 hit per altar.
        int hits = Math.max(1, SlrGameRules.count(
                level, SlrGameRules.GOD_ALTAR_HITS, 5));
        // Distance is the square root of the squared distance, at one decimal with a dot.
        String head = boss.displayName().getString() + " (" + boss.definition().id() + "), "
                + String.format(Locale.ROOT, "%.1f", Math.sqrt(boss.distanceToSqr(source.getPosition())))
                + " blocks away";
        source.sendSuccess(() -> Component.literal(head).withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("altars: " + altars + " standing, "
                + hits + " hits each (slrGodAltarHits)").withStyle(ChatFormatting.GRAY), false);
        // Above Integer.MAX_VALUE ticks the window is treated as permanently open. Otherwise ticks
        // are rounded up to seconds: 21 ticks gives (21 + 19) / 20 = 2 and 20 ticks gives 1.
        final String window = !open
                ? "window: closed"
                : left > Integer.MAX_VALUE ? "window: open for good - no altar could be raised"
                : "window: open, " + ((left + 19) / 20) + " s left";
        source.sendSuccess(() -> Component.literal(window).withStyle(ChatFormatting.GRAY), false);
        // An open window means the boss can be hurt, so the invincible line reads the inverse of
        // `open`.
        source.sendSuccess(() -> Component.literal("invincible: " + (open ? "no, the window is open" : "yes"))
                .withStyle(open ? ChatFormatting.GREEN : ChatFormatting.RED), false);

        // getPlayer returns null for a non-player source, and then the key line is replaced with a
        // note.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendSuccess(() -> Component.literal("your key: unknown - run it as a player")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            // The altar count is the result in both branches.
            return altars;
        }
        // Asks GodDominion how a player melee hit would be judged right now, given whether the
        // player is a complete Monarch and whether the window is open.
        GodDominion.DivineKey key =
                GodDominion.refusalKey(
                        boss, level.damageSources().playerAttack(player), true,
                        MonarchIdentity.complete(player), open);
        // A switch expression over DivineKey with every constant listed, so a new key constant
        // must be glossed here before this compiles.
        String gloss = switch (key) {
            case MONARCH -> "a complete Shadow Monarch: 8-12% of its bar per blow";
            case BLADE -> "the Divine Blade in hand: 2-5% of its bar per blow";
            case WINDOW -> "the altars are down: 1-4% of its bar per blow";
            case REFUSED -> "your blow would be refused";
            case BYPASS, NOT_DIVINE -> "no gate";
        };
        // Green when the key passes, red when it does not.
        source.sendSuccess(() -> Component.literal("your key: " + key.name() + " (" + gloss + ")")
                .withStyle(key.passes() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        return altars;
    }

    /**
     * Dev-only altar levers: {@code break} opens the invincibility window at
     * once, {@code restore} puts the altars back and closes it.
     */
    private static int godAltars(CommandContext<CommandSourceStack> context, boolean breakThem) {
        // Both levers need a boss; nearestDivineBoss has already explained any absence.
        CommandSourceStack source = context.getSource();
        DungeonMobEntity boss = nearestDivineBoss(source);
        if (boss == null) {
            return 0;
        }
        String name = boss.displayName().getString();
        if (breakThem) {
            DivineAltars.openWindow(boss);
            // Seconds are rounded up as in godStatus: 41 ticks gives (41 + 19) / 20 = 3.
            long seconds = (DivineAltars.windowTicksLeft(boss) + 19) / 20;
            source.sendSuccess(() -> Component.literal("Altars broken: " + name
                    + " can be wounded for " + seconds + " s.").withStyle(ChatFormatting.GOLD), true);
            // seconds is a long; clamping keeps a permanent window from overflowing the int
            // result.
            return (int) Math.min(Integer.MAX_VALUE, seconds);
        }
        // The number of altars restored is both reported and returned.
        int made = DivineAltars.restore(boss);
        source.sendSuccess(() -> Component.literal("Altars restored: " + made
                + " around " + name + ", window closed.").withStyle(ChatFormatting.DARK_PURPLE), true);
        return made;
    }

    /** Open SoloCraft's own ability catalogue ({@code /slrdungeons abilities}). */
    private static int abilities(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // SoloCraft's procedure takes a level, coordinates and entity, so the player's own
        // position is passed.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        OpenAbilitiesListProcedure.execute(player.level(),
                player.getX(), player.getY(), player.getZ(), player);
        return 1;
    }

    /** The nearest datapack gate within eight blocks of the player. */
    @Nullable
    private static DatapackGateEntity gateAt(ServerPlayer player) {
        // The player's box grown 8 blocks, with the nearest by squared distance; null when empty.
        return player.level().getEntitiesOfClass(DatapackGateEntity.class,
                        player.getBoundingBox().inflate(8.0)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * {@code /slrdungeons gate who} - read the rank the nearest gate asks, and
     * whether the player may enter it.
     */
    private static int gateWho(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Uses anyGateAt, so any deployable gate within 12 blocks qualifies, not just datapack
        // gates.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        Entity gate = anyGateAt(player);
        if (gate == null) {
            source.sendFailure(Component.translatable("message.slrdungeons.gate.none"));
            return 0;
        }
        // An empty rank means the gate's rank could not be read; the verdict is then "unknown" and
        // the rank shows "?".
        Optional<DungeonRank> rank = GateAccessHandler.gateRank(gate);
        // RankAccess returns null when the player may enter.
        String verdict = rank.isEmpty() ? "unknown"
                : RankAccess.check(player, rank.get(), gate) == null
                        ? "open to you" : "above your rank";
        // The entity type's short id tells apart the kinds of gate anyGateAt can return.
        String kind = gate.getType().toShortString();
        source.sendSuccess(() -> Component.literal(String.format(
                        "Gate %s: rank %s - %s", kind,
                        rank.map(DungeonRank::id).orElse("?"), verdict))
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /** Read the market board. */
    private static int marketBoard(CommandContext<CommandSourceStack> context) {
        // The board needs no player, so it also works from the console.
        CommandSourceStack source = context.getSource();
        for (Component line : HunterMarket.board()) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Sell what the player holds; a negative payment means the market refused it. */
    private static int marketSell(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // A negative payment means the sale was refused. Otherwise the amount paid is the result,
        // so a sale worth 0 still succeeds with result 0.
        int paid = HunterMarket.sellHeld(player);
        if (paid < 0) {
            source.sendFailure(Component.translatable("message.slrdungeons.market.refused"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("message.slrdungeons.market.sold", paid)
                .withStyle(ChatFormatting.GOLD), false);
        return paid;
    }

    private static int rankReport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // Relays AscensionHandler's lines unchanged.
        for (Component line : AscensionHandler.describe(player)) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int titleList(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // Relays TitleHandler's list of the caller's honours.
        for (Component line : TitleHandler.describe(player)) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int titleWear(CommandContext<CommandSourceStack> context, @Nullable String requested)
            throws CommandSyntaxException {
        // A null request comes from `title clear`; a non-null one is a typed id.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // Only a typed id is looked up, so clear passes a null title through to wear.
        Title title = requested == null
                ? null : Title.byId(requested);
        // An id was typed but matched nothing; this is refused before wear is asked.
        if (requested != null && title == null) {
            source.sendFailure(Component.translatable("message.slrdungeons.title.unknown", requested));
            return 0;
        }
        // wear returning false is reported as "not earned".
        if (!TitleHandler.wear(player, title)) {
            source.sendFailure(Component.translatable("message.slrdungeons.title.not_earned"));
            return 0;
        }
        // A null title means it was taken off, shown in gray; otherwise the worn title's name is
        // shown in its own colour.
        source.sendSuccess(() -> title == null
                ? Component.translatable("message.slrdungeons.title.removed").withStyle(ChatFormatting.GRAY)
                : Component.translatable("message.slrdungeons.title.worn",
                Component.translatable(title.nameKey())).withStyle(title.colour()), false);
        return 1;
    }

    private static int trialUnlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Acts on the caller; broadcast true informs other operators.
        ServerPlayer player = context.getSource().getPlayerOrException();
        StatueTrialHandler.unlockNow(player);
        context.getSource().sendSuccess(() -> Component.literal("The stone remembers you.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    private static int trialEnter(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // A null refusal means the player was let in; no success message is sent.
        Component refusal = StatueTrialHandler.enter(player);
        if (refusal != null) {
            context.getSource().sendFailure(refusal);
            return 0;
        }
        return 1;
    }

    private static int trialLeave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The false flag is passed straight to StatueTrialHandler.leave, and the result is always
        // 1.
        StatueTrialHandler.leave(context.getSource().getPlayerOrException(), false);
        return 1;
    }

    // ─── Spawning ──────────────────────────────────────────────────

    private static int spawn(CommandContext<CommandSourceStack> context, int count, int level) throws CommandSyntaxException {
        // `count` and `level` come from the registration lambdas; level 0 means the player gave
        // none.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String id = StringArgumentType.getString(context, "creature");
        // The id must name a registered creature definition; otherwise spawn fails before anything
        // is created.
        Optional<CreatureDefinition> entry = CreatureRegistry.find(id);
        if (entry.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.unknown_creature", id));
            return 0;
        }
        ServerLevel serverLevel = source.getLevel();
        // Four blocks ahead along the full look vector, pitch included, floored to a block by
        // BlockPos.containing. Looking down lands the spot lower.
        BlockPos where = BlockPos.containing(player.position().add(player.getLookAngle().scale(4.0)));
        int spawned = 0;
        // An omitted level spawns at a level taken from the mob's own rank
        // rather than 1.
        int effectiveLevel = level > 0
                ? level
                : entry.get().rank().levelAt(entry.get().tier().isBossLike() ? 0.85 : 0.5);
        // Each pass makes one mob; a failed pass is skipped rather than aborting the rest.
        for (int i = 0; i < count; i++) {
            // Looked up per pass; a null type leaves spawned at 0 and ends in the spawn_failed
            // message.
            EntityType<?> type = CreatureRegistry.type(id);
            if (type == null) {
                continue;
            }
            Entity created = type.create(serverLevel);
            if (created instanceof Mob mob) {
                // Each mob is offset one block further along X: count 3 places them at x + 0.5, +
                // 1.5 and + 2.5. The yaw is turned 180° so they face the player.
                mob.moveTo(where.getX() + 0.5 + i, where.getY(), where.getZ() + 0.5, player.getYRot() + 180.0f, 0.0f);
                // Vanilla spawn initialisation runs first, with COMMAND as the spawn type, so the
                // level scaling that follows is applied on top of it.
                mob.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(where), MobSpawnType.COMMAND, null);
                // The tier's SoloCraft role id selects which scaling profile the adapter uses.
                DungeonMobLevelAdapter.applyGenericScaling(mob,
                        effectiveLevel,
                        DungeonMobLevelAdapter.MobRole
                                .fromString(entry.get().tier().soloCraftRoleId()));
                // Placed by a player for testing: exempt from the vanilla
                // despawn-when-far-from-anyone rule.
                mob.setPersistenceRequired();
                // Only mobs the level actually accepted are counted.
                if (serverLevel.addFreshEntity(mob)) {
                    spawned++;
                }
            } else if (created != null) {
                // Something that is not a Mob cannot be placed this way, so it is thrown away.
                created.discard();
            }
        }
        // Zero spawned means either no type was registered or every add was rejected.
        if (spawned == 0) {
            source.sendFailure(Component.translatable("commands.slrdungeons.spawn_failed", id));
            return 0;
        }
        final int finalSpawned = spawned;
        // Broadcast true; the text reads like "3x id (Lv. 40)" with the block position.
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.spawned",
                finalSpawned + "x " + id + " (Lv. " + effectiveLevel + ")", where.toShortString()), true);
        return spawned;
    }

    // ─── Animation ─────────────────────────────────────────────────

    private static int playAnimation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // The ability id is a free word; the creature decides whether it knows it.
        String abilityId = StringArgumentType.getString(context, "ability");
        Optional<DungeonMobEntity> target = lookedAtCreature(player);
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.no_target"));
            return 0;
        }
        DungeonMobEntity creature = target.get();
        // Playtest convenience: clear every cooldown first, so you can fire
        // any animation repeatedly without waiting between casts.
        creature.abilityController().resetCooldowns();
        // forceStart returns false for an ability the creature lacks. The failure then lists every
        // id it does have, comma-separated.
        if (!creature.abilityController().forceStart(creature, abilityId, player)) {
            String known = creature.abilityController().abilities().stream()
                    .map(MobAbility::id)
                    .collect(Collectors.joining(", "));
            source.sendFailure(Component.translatable("commands.slrdungeons.unknown_ability",
                    creature.getName().getString(), abilityId, known));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.animation_played",
                abilityId, creature.getName().getString()), false);
        return 1;
    }

    /**
     * Play a base clip on the targeted mob for the given number of ticks.
     * Interrupts any ability in flight so the pose owns the mob.
     */
    private static int pose(CommandContext<CommandSourceStack> context, int ticks) throws CommandSyntaxException {
        // The clip name is passed through unchecked; the suggestions are only a convenience.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String clip = StringArgumentType.getString(context, "clip");
        Optional<DungeonMobEntity> target = lookedAtCreature(player);
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.no_target"));
            return 0;
        }
        DungeonMobEntity creature = target.get();
        // Interrupted first so a running ability cannot take the mob back mid-pose.
        creature.abilityController().interrupt(creature);
        creature.playAction(clip, ticks);
        // Keep the AI from overwriting the pose on its next state tick.
        creature.setState(MobState.BASIC_ATTACK);
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.animation_played",
                clip, creature.getName().getString()), false);
        return 1;
    }

    // ─── Stars ─────────────────────────────────────────────────────

    private static int giveStars(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // tryParse yields empty for anything that is not a rank id.
        Optional<DungeonRank> rank = DungeonRank.tryParse(StringArgumentType.getString(context, "rank"));
        if (rank.isEmpty()) {
            source.sendFailure(Component.literal("Unknown rank. Use E, D, C, B, A or S."));
            return 0;
        }
        // Hands out the rank's star item; what does not fit is dropped at the player's feet.
        ItemStack stack = StarDropHandler.starStack(rank.get(), count);
        // Read before the add, because Inventory.add shrinks the stack it is given and can leave
        // it empty.
        Component itemName = stack.getHoverName();
        // add returns false when not everything fit; the remainder is dropped at the player's
        // feet.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.stars_given", count, itemName), false);
        // The requested count is the result, whether carried or dropped.
        return count;
    }

    // ─── Shadow extraction status ──────────────────────────────────

    private static int shadowReport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        Optional<DungeonMobEntity> target = lookedAtCreature(player);
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.no_target"));
            return 0;
        }
        DungeonMobEntity creature = target.get();
        // Final bosses are refused before anything else, even if they have an archetype.
        if (ShadowExtractionBridge.isFinalBoss(creature)) {
            source.sendFailure(Component.translatable("commands.slrdungeons.shadow_final_boss",
                    creature.getName().getString()));
            return 0;
        }
        // A creature with no shadow archetype cannot be extracted, so no chance is computed.
        if (creature.shadowArchetype().isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.shadow_none",
                    creature.getName().getString()));
            return 0;
        }
        // The chance is a fraction shown as a percent at one decimal: 0.4567 gives "45.7".
        double chance = ShadowExtractionBridge.successChanceFor(player, creature);
        boolean overwhelming = ShadowExtractionBridge.isOverwhelming(player, creature);
        // The level is shown rounded to a whole number.
        double targetLevel = DungeonLevelHelper.levelOf(creature);
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.shadow_report",
                creature.getName().getString(),
                String.format(Locale.ROOT, "%.1f", chance * 100.0),
                String.format(Locale.ROOT, "%.0f", targetLevel),
                overwhelming ? Component.translatable("commands.slrdungeons.shadow_overwhelming").getString() : "")
                .withStyle(ChatFormatting.LIGHT_PURPLE),
                false);
        return 1;
    }

    // ─── Validation & info ────────────────────────────────────────

    private static int validate(CommandContext<CommandSourceStack> context) {
        // Runs the checks and reports them once; the chat output below only reflects the returned
        // result.
        ContentValidator.Result result = ContentValidator.runAndReport();
        CommandSourceStack source = context.getSource();
        // A clean run prints the creature and dungeon totals in green.
        if (result.clean()) {
            source.sendSuccess(() -> Component.translatable("commands.slrdungeons.validate_clean",
                    CreatureRegistry.all().size(), ContentIndex.dungeonList().size())
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        // A failed run prints the count, then each problem on its own red line, and returns 0.
        source.sendFailure(Component.translatable("commands.slrdungeons.validate_failed", result.count()));
        for (String problem : result.problems()) {
            source.sendFailure(Component.literal("  " + problem).withStyle(ChatFormatting.RED));
        }
        return 0;
    }

    /**
     * {@code /slrdungeons exchange <rank> [count]} - convert crystals of one
     * rank into the next rank up.
     */
    private static int exchange(CommandContext<CommandSourceStack> context, int times) throws CommandSyntaxException {
        // `times` is 1 unless a count was typed (1–64).
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        Optional<DungeonRank> rank = DungeonRank.tryParse(StringArgumentType.getString(context, "rank"));
        if (rank.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.exchange_bad_rank"));
            return 0;
        }
        // The top rank has nothing to convert into, so it is refused before touching the
        // inventory.
        Optional<DungeonRank> next = StarExchange.nextRank(rank.get());
        if (next.isEmpty()) {
            source.sendFailure(Component.translatable("commands.slrdungeons.exchange_top_rank"));
            return 0;
        }
        // convert returns how many higher-rank items it made; 0 or less means the player lacked
        // enough.
        int made = StarExchange.convert(player, rank.get(), times);
        if (made <= 0) {
            // The per-item cost is quoted in the refusal; 0 stands in when the rank has no cost.
            int unit = StarExchange.conversionCost(rank.get()).orElse(0);
            source.sendFailure(Component.translatable("commands.slrdungeons.exchange_short",
                    unit, rank.get().id(), next.get().id()));
            return 0;
        }
        // The number made is also the result.
        source.sendSuccess(() -> Component.translatable("commands.slrdungeons.exchange_done",
                made, next.get().id()).withStyle(ChatFormatting.GREEN), false);
        return made;
    }

    /** Summon/dismiss a rostered shadow via {@link ShadowLegion}. */
    private static int legion(CommandContext<CommandSourceStack> context, boolean summon) throws CommandSyntaxException {
        // Both verbs share this method; `summon` picks which ShadowLegion call runs.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String rosterId = StringArgumentType.getString(context, "shadow");
        ShadowLegion.Result result = summon
                ? ShadowLegion.summon(player, rosterId)
                : ShadowLegion.dismiss(player, rosterId);
        // Sent whatever the outcome, so the client's view matches the server's after any attempt.
        ModNetwork.sendTo(player);
        String key = legionKey(result);
        // Only the two successful outcomes count; every other result is a refusal shown in red.
        boolean ok = result == ShadowLegion.Result.SUMMONED || result == ShadowLegion.Result.DISMISSED;
        if (ok) {
            source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.AQUA), false);
            return 1;
        }
        source.sendFailure(Component.translatable(key));
        return 0;
    }

    /** Summon/dismiss the WHOLE saved legion. The same refusal as the
     *  per-shadow command is checked first. */
    private static int legionAll(CommandContext<CommandSourceStack> context, boolean summon)
            throws CommandSyntaxException {
        // The bulk call is only made when the same gate as the single-shadow verbs lets it
        // through.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // A non-null refusal reuses legionKey, so the bulk command words refusals exactly like the
        // single ones.
        ShadowLegion.Result refused = ShadowLegion.refusal(player, summon);
        if (refused != null) {
            source.sendFailure(Component.translatable(legionKey(refused)));
            return 0;
        }
        ShadowLegion.BulkResult bulk = summon
                ? ShadowLegion.summonAll(player)
                : ShadowLegion.dismissAll(player);
        ModNetwork.sendTo(player);
        // The summon summary also reports mana spent and shadows skipped for lack of mana or other
        // reasons; the dismiss summary only counts.
        Component summary = summon
                ? Component.translatable("commands.slrdungeons.legion_bulk_summary",
                bulk.done(), bulk.manaSpent(), bulk.skippedNoMana(), bulk.skippedOther())
                : Component.translatable("commands.slrdungeons.legion_bulk_dismissed", bulk.done());
        // Any shadow moved counts as success; none moved is reported as failure.
        if (bulk.done() > 0) {
            source.sendSuccess(() -> summary.copy().withStyle(ChatFormatting.AQUA), false);
        } else {
            source.sendFailure(summary);
        }
        // Logged at debug level with the whole bulk result.
        SlrLog.debug("legion all {} for {}: {}",
                summon ? "summon" : "dismiss", player.getGameProfile().getName(), bulk);
        return bulk.done();
    }

    /**
     * An exhaustive switch with no default, so a new ShadowLegion.Result constant will not compile
     * until it has a language key here.
     */
    private static String legionKey(ShadowLegion.Result result) {
        return switch (result) {
            case SUMMONED -> "commands.slrdungeons.legion_summoned";
            case DISMISSED -> "commands.slrdungeons.legion_dismissed";
            case ALREADY_OUT -> "commands.slrdungeons.legion_already_out";
            case NOT_OUT -> "commands.slrdungeons.legion_not_out";
            case NO_MANA -> "commands.slrdungeons.legion_no_mana";
            case UNKNOWN_ENTRY -> "commands.slrdungeons.legion_unknown";
            case NOT_MONARCH -> "commands.slrdungeons.legion_not_monarch";
            case SUPPRESSED -> "commands.slrdungeons.legion_suppressed";
            case UNABLE -> "commands.slrdungeons.legion_unable";
        };
    }

    /** Read SoloCraft's arise condition, and cast it when nothing refuses. */
    private static int arise(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The arise is left to SoloCraft's cast; this method only refuses or starts it.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // A kneeling Grand Marshal is raised first, before the ordinary read.
        if (GrandMarshal.kneeling(player) && GrandMarshal.arise(player)) {
            return 1;
        }
        ShadowArise.Reading reading = ShadowArise.read(player);
        // Every listed refusal ends the command with its own message. Any refusal value not listed
        // falls through to the cast.
        switch (reading.refusal()) {
            case NOT_A_MONARCH -> {
                source.sendFailure(Component.translatable("commands.slrdungeons.arise_not_monarch"));
                return 0;
            }
            case UNLEARNED -> {
                source.sendFailure(Component.translatable("commands.slrdungeons.arise_unlearned"));
                return 0;
            }
            case COOLDOWN -> {
                source.sendFailure(Component.translatable("commands.slrdungeons.arise_cooldown",
                        reading.cooldownSeconds()));
                return 0;
            }
            case STORAGE_FULL -> {
                // Capacity comes back as a number that is cast to int for display.
                source.sendFailure(Component.translatable("message.slrdungeons.shadow.storage_full",
                        (int) SoloCraftCompat.shadowStorageCapacity(player)));
                return 0;
            }
            case NOTHING_IN_REACH -> {
                source.sendFailure(Component.translatable("commands.slrdungeons.arise_nothing"));
                return 0;
            }
            case NO_MANA -> {
                // The mana shortfall message quotes the cost and the player's current mana, cast
                // to int.
                source.sendFailure(Component.translatable("commands.slrdungeons.arise_no_mana",
                        reading.manaCost(), (int) SoloCraftCompat.getCurrentMana(player)));
                return 0;
            }
        }

        // The outcome arrives through the callback: how many shadows rose.
        ShadowArise.cast(player, risen -> player.sendSystemMessage(risen > 0
                ? Component.translatable("commands.slrdungeons.arise_risen", risen)
                        .withStyle(ChatFormatting.DARK_PURPLE)
                : Component.translatable("commands.slrdungeons.arise_resisted")
                        .withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    /**
     * One row per DungeonRank in declaration order, each in that rank's colour.
     */
    private static int currencyReport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("Rank currency -> SoloCraft mana crystals")
                .withStyle(ChatFormatting.AQUA), false);
        for (DungeonRank rank : DungeonRank.values()) {
            Item item = SoloCraftItems.manaCrystal(rank);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // bossCrystalRange is read as a [min, max] pair.
            int[] boss = StarDropHandler.bossCrystalRange(rank);
            // A range [2, 2] prints "2" and [1, 3] prints "1-3".
            String bossText = boss[0] == boss[1] ? String.valueOf(boss[0]) : boss[0] + "-" + boss[1];
            // A rank with a conversion cost prints e.g. "9 -> 1 D" (with numbers of the ranks in
            // play). A rank without one prints "top rank". orElseThrow relies on every rank with a
            // cost also having a next rank.
            String conversion = StarExchange.conversionCost(rank)
                    .map(cost -> cost + " -> 1 "
                            + StarExchange.nextRank(rank).orElseThrow().id())
                    .orElse("top rank");
            // Fixed-width columns: the item id padded to 32, gold right-aligned in 4, and the
            // normal star chance shown as a whole percent.
            source.sendSuccess(() -> Component.literal(String.format(
                    "  %s  %-32s %4d gold   normal %.0f%%   boss %s   convert %s",
                    rank.id(), id, SoloCraftItems.goldValue(rank),
                    SlrConfig.normalStarChance(rank) * 100.0, bossText, conversion))
                    .withStyle(rank.colour()), false);
        }
        // The gate spawn egg's registry id is printed so it can be used directly in a give
        // command.
        String eggId = BuiltInRegistries.ITEM.getKey(SoloCraftItems.datapackGateSpawnEgg()).toString();
        source.sendSuccess(() -> Component.literal("Gate item: " + eggId
                        + " (right-click a block, then pick a dungeon and rank)")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * The version comes from the loaded mod container; "unknown" is used when none is found under
     * this id.
     */
    private static int info(CommandContext<CommandSourceStack> context) {
        String version = ModList.get().getModContainerById("slrdungeons")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
        context.getSource().sendSuccess(() -> Component.translatable("commands.slrdungeons.info",
                version,
                CreatureRegistry.all().size(),
                ContentIndex.dungeonList().size(),
                SlrConfig.debugMode() ? "on" : "off").withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    // ─── Shared helpers ────────────────────────────────────────────

    private static CompletableFuture<Suggestions> suggestAbilities(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Only a player has a line of sight. Any other source, or a player looking at nothing,
        // gets an empty suggestion list.
        Entity entity = context.getSource().getEntity();
        if (entity instanceof ServerPlayer player) {
            Optional<DungeonMobEntity> target = lookedAtCreature(player);
            if (target.isPresent()) {
                // Suggests exactly the ability ids the targeted creature's controller holds, the
                // same set playAnimation accepts.
                List<String> ids = target.get().abilityController().abilities().stream()
                        .map(MobAbility::id)
                        .toList();
                return SharedSuggestionProvider.suggest(ids, builder);
            }
        }
        return builder.buildFuture();
    }

    private static int worldQuestList(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Lists entries for the caller only.
        ServerPlayer player = context.getSource().getPlayerOrException();
        List<WorldQuestEntry> entries = WorldQuests.entries(player);
        final int size = entries.size();
        context.getSource().sendSuccess(() -> Component.literal(
                "World quests for " + player.getGameProfile().getName() + ": " + size), false);
        for (WorldQuestEntry entry : entries) {
            // Each line shows quest, status and progress/required. " choice=" appears only for a
            // non-empty choice and " here" only when the entry says so.
            context.getSource().sendSuccess(() -> Component.literal(
                    "  " + entry.quest() + " status=" + entry.status()
                            + " progress=" + entry.progress() + "/" + entry.required()
                            + (entry.choice() == null || entry.choice().isEmpty() ? "" : " choice=" + entry.choice())
                            + (entry.here() ? " here" : "")), false);
        }
        // The entry count is the result.
        return size;
    }

    private static int worldQuestRefresh(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String rankText = StringArgumentType.getString(context, "rank");
        int level = IntegerArgumentType.getInteger(context, "level");
        // The rank accepts a letter through DungeonRank.tryParse, then falls back to a plain
        // integer. "C" uses the rank's numeric() value; "3" is taken as given.
        Optional<DungeonRank> parsed = DungeonRank.tryParse(rankText);
        int rank;
        if (parsed.isPresent()) {
            rank = parsed.get().numeric();
        } else {
            try {
                rank = Integer.parseInt(rankText);
            } catch (NumberFormatException notARank) {
                context.getSource().sendFailure(Component.literal(
                        "Not a rank: " + rankText + " (a letter such as C, or a number)"));
                return 0;
            }
        }
        // The result is the list of quests now offered; its size is both reported and returned.
        List<WorldQuest> offered = WorldQuests.refresh(player, rank, level, true);
        final int finalRank = rank;
        context.getSource().sendSuccess(() -> Component.literal(
                "Refreshed world quests at rank " + finalRank + ", level " + level + ": " + offered.size() + " offered"), false);
        return offered.size();
    }

    private static int worldQuestReset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The stored state is cleared first, then synced, so the client receives the emptied
        // state.
        WorldQuestState.of(player).clear();
        WorldQuests.sync(player);
        context.getSource().sendSuccess(() -> Component.literal(
                "World quests reset for " + player.getGameProfile().getName()), false);
        return 1;
    }

    /**
     * A null subject means the optional argument was omitted; it is passed through as null and
     * left out of the message.
     */
    private static int worldQuestEmit(CommandContext<CommandSourceStack> context, String subject) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String signal = StringArgumentType.getString(context, "signal");
        QuestSignals.emit(player, signal, subject);
        context.getSource().sendSuccess(() -> Component.literal(
                "Emitted " + signal + (subject == null ? "" : " " + subject) + " for " + player.getGameProfile().getName()), false);
        return 1;
    }

    /** The datapack creature the player is looking at, within a short reach, if any. */
    public static Optional<DungeonMobEntity> lookedAtCreature(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(LOOK_DISTANCE));
        // The player's box is stretched along the look vector and grown 2 blocks, so every
        // creature the ray could touch is inside the query.
        AABB search = player.getBoundingBox().expandTowards(player.getLookAngle().scale(LOOK_DISTANCE)).inflate(2.0);
        DungeonMobEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (DungeonMobEntity candidate : player.level().getEntitiesOfClass(DungeonMobEntity.class, search)) {
            // The 0.35 padding makes thin creatures easier to pick. clip returns the entry point
            // of the segment into the box, or empty if it misses.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.35).clip(eye, reach);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = eye.distanceToSqr(hit.get());
            // Strict `<`: of two equal hits, the first one found is kept.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }
}
