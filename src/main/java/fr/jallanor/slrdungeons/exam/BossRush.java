/*
 * Runs boss-rush sessions in which a party fights the bosses of one rank's dungeons in turn inside
 * a raised arena. `start` checks the request, builds a `Rush`, stores it in `RUSHES` and maps
 * every member to it in `RUSH_OF`. From then on, `onLevelTick` steps each rush through PREPARING,
 * OPENING, alternating FIGHT and BREATHER, then DONE. The event handlers feed that loop: damage
 * dealt to the boss is credited per member, a boss death is cancelled and turned into `bossDown`,
 * healing is refused during fights, and deaths or logouts drop members. `end` removes the rush
 * from `RUSHES` first, so any later call for the same rush does nothing.
 */
package fr.jallanor.slrdungeons.exam;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrCommandAccess;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.Spoils;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Boss Rush: a party fights, one after another, the boss of every dungeon of one rank inside an
 * arena. Each boss beaten pays those who took a share of it, a full clear pays more, grants the
 * rank's title and enters the leaderboard. Healing items are refused during a fight, and every
 * paid run starts a cooldown.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class BossRush {

    /** Persistent-data key holding the run id on rush creatures. */
    static final String TAG_RUN = "slrdungeons_bossrush_run";
    /**
     * Upper bound on rushes running at once. It is also the slot count passed to `freeSlot`, and
     * since each slot yields its own arena centre, two live rushes never share an arena.
     */
    public static final int MAX_RUSHES = 8;
    /** Ticks before the first boss. */
    public static final long OPENING = 100L;
    /** Ticks between two bosses. */
    public static final long BREATHER = 200L;
    /** Ticks a boss fight may last before the run times out. */
    public static final long BOSS_LIMIT = 6000L;
    /** Levels a boss gets above its base level. */
    public static final int BOSS_LEVELS = 5;
    /** Default points per boss, before rank scaling. */
    public static final int DEFAULT_POINTS = 60;
    /** How long the result stays readable before the hunters are sent home. */
    private static final long RESULT_HOLD = 100L;

    /**
     * Phases run PREPARING, then OPENING, then FIGHT and BREATHER alternating until the lineup is
     * exhausted, then DONE. A failure, timeout or empty party ends the rush from any phase.
     */
    enum Phase {
        PREPARING, OPENING, FIGHT, BREATHER, DONE
    }

    /** One running rush. Kept in memory only. */
    static final class Rush {
        /**
         * Key in `RUSHES`. It is also written on every spawned creature under `TAG_RUN`, and the
         * join, damage and death handlers use it to find the owning rush.
         */
        final long id;
        /**
         * Index among `MAX_RUSHES`; the arena centre is derived from it.
         */
        final int slot;
        final BlockPos centre;
        final DungeonRank rank;
        /**
         * Dungeon ids in fight order; `index` points into this list.
         */
        final List<String> lineup;
        /** Dev-started: no checks, no cooldown and no leaderboard entry. */
        final boolean dev;
        /**
         * Insertion-ordered. Every id here should also be in `RUSH_OF`; each removal path drops
         * the id from both.
         */
        final Set<UUID> members = new LinkedHashSet<>();
        /**
         * After `spawnBoss` this holds only the current boss. An empty set during FIGHT with
         * `bossDown` still false is treated as a failed run.
         */
        final Set<UUID> creatures = new HashSet<>();
        /** Members whose done signal has already fired. */
        final Set<UUID> signalled = new HashSet<>();
        /** Members who passed the cooldown check this run. */
        final Set<UUID> paid = new HashSet<>();
        /** Members still resting from an earlier rush: they get no reward this run. */
        final Set<UUID> refused = new HashSet<>();
        /** Damage each member dealt to the current boss. Cleared with every new boss. */
        final Map<UUID, Float> dealt = new HashMap<>();
        /** Members who earned a share of at least one boss: only they are paid for the clear. */
        final Set<UUID> fought = new HashSet<>();
        /**
         * Set when the boss spawns and refreshed when it dies; `shareOf` turns it into the damage
         * a member needs for a share.
         */
        float bossMaxHealth;
        /** The current boss was skipped: every member gets a share. */
        boolean skipped;
        /**
         * Read by `healingLocked` and by every event handler to decide whether a fight is live.
         */
        Phase phase = Phase.PREPARING;
        /**
         * Lineup position of the current or next boss. `bossBeaten` advances it together with
         * `beaten`, so the two stay equal as the run goes on.
         */
        int index;
        /**
         * Counts skipped bosses too; it decides the full clear and the numbers in every end
         * message.
         */
        int beaten;
        /**
         * Highest hunter level in the party at start; `bossLevel` raises each boss to at least
         * this.
         */
        int baseLevel;
        /**
         * Game time the current phase began. Every wait, timeout and the DONE hold measures from
         * it, and `skip` sets it to 0 to make a wait expire at once.
         */
        long since;
        /** Summed fight stints only; the waits between bosses are not counted. */
        long fightTicks;
        /**
         * Only a built arena is lowered in `end`; a rush that fails while preparing leaves nothing
         * to remove.
         */
        boolean built;
        /**
         * Set by `onBossDeath` or `skip` and consumed on the next tick by `bossBeaten`.
         */
        boolean bossDown;

        /**
         * The centre follows from the slot alone. The lineup is copied immutably, so later changes
         * to the caller's list do not affect the run.
         */
        Rush(long id, int slot, DungeonRank rank, List<String> lineup, boolean dev) {
            this.id = id;
            this.slot = slot;
            this.centre = ArenaSupport.centre(ArenaSupport.RUSH_ROW, slot);
            this.rank = rank;
            this.lineup = List.copyOf(lineup);
            this.dev = dev;
        }
    }

    /**
     * Result of a command-style call: whether it went through, and the message to show the caller.
     */
    public record Outcome(boolean ok, Component message) {
    }

    /**
     * Insertion-ordered by start. Iterators always work on a copy because `end` removes entries
     * while the tick loop is running.
     */
    private static final Map<Long, Rush> RUSHES = new LinkedHashMap<>();
    /**
     * Player to rush id. This is the lookup used by commands and events, and `inRush` reads only
     * this map.
     */
    private static final Map<UUID, Long> RUSH_OF = new HashMap<>();
    /** Time-based so a new session does not start from the same ids. */
    private static long nextId = System.currentTimeMillis();

    /**
     * Static-only holder; never instantiated.
     */
    private BossRush() {
    }

    /**
     * Builds a refusal whose key is the fixed prefix plus `key`. For example `no("full", 8)` gives
     * the key `...cannot.full` with 8 as its argument.
     */
    private static Outcome no(String key, Object... args) {
        return new Outcome(false, Component.translatable("message.slrdungeons.bossrush.cannot." + key, args));
    }

    /**
     * Same rank label as the licence exam, so the two features name ranks alike.
     */
    static MutableComponent rankName(DungeonRank rank) {
        return LicenceExam.rankName(rank);
    }

    /** Whether the player belongs to a running rush. */
    public static boolean inRush(@javax.annotation.Nullable Player player) {
        // True only while the player's id is still mapped; any removal path that clears `RUSH_OF`
        // makes this false at once.
        return player != null && RUSH_OF.containsKey(player.getUUID());
    }

    // ----------------------------------------------------- the cooldown

    /** Game time from which the hunter may start another rush. */
    public static final String TAG_RUSH_RETRY = "slrdungeons_bossrush_retry_at";

    /** Remaining rush rest in game ticks. */
    private static long restLeft(ServerPlayer hunter) {
        // Rest is the stored retry time minus the current game time, floored at 0. For example,
        // retry at 12000 and now 10000 leaves 2000 ticks; once now passes 12000 the result is 0.
        long retryAt = ArenaSupport.persisted(hunter).getLong(TAG_RUSH_RETRY);
        long left = retryAt - hunter.level().getGameTime();
        return left > 0 ? left : 0;
    }

    /** Starts the rush rest for the number of minutes set by the game rule. */
    private static void startRest(ServerPlayer hunter, ServerLevel level) {
        // The game rule gives minutes, with 60 as the default. Zero or a negative value stores
        // nothing, so the hunter is never made to rest.
        int minutes = SlrGameRules.count(level, SlrGameRules.BOSS_RUSH_MINUTES, 60);
        if (minutes > 0) {
            long ticks = LicenceExam.cooldownTicks(minutes);
            ArenaSupport.persisted(hunter).putLong(TAG_RUSH_RETRY, level.getGameTime() + ticks);
        }
    }

    // ----------------------------------------------------- queries

    public static int running() {
        // Count of live rushes, including ones still preparing.
        return RUSHES.size();
    }

    @javax.annotation.Nullable
    private static Rush rushOf(Player player) {
        // Returns null when the player is unmapped, or when the mapped id no longer has a rush.
        Long id = RUSH_OF.get(player.getUUID());
        return id == null ? null : RUSHES.get(id);
    }

    /** Healing is locked while the player's rush is in a boss fight. */
    public static boolean healingLocked(@javax.annotation.Nullable Player player) {
        // Only the FIGHT phase locks healing; during OPENING and BREATHER hunters may heal freely.
        Rush rush = player == null ? null : rushOf(player);
        return rush != null && rush.phase == Phase.FIGHT;
    }

    // ----------------------------------------------------- start (whole party at once)

    public static Outcome start(ServerPlayer leader, DungeonRank rank, boolean dev) {
        // Checks run cheapest first and return on the first refusal; nothing is registered until
        // every check has passed.
        MinecraftServer server = leader.getServer();
        if (server == null) {
            return no("off");
        }
        ServerLevel overworld = server.overworld();
        // Dev runs skip the game rule, the access check, the rest check and the level check; the
        // location check and content check still apply.
        if (!dev && !SlrGameRules.enabled(overworld, SlrGameRules.BOSS_RUSH, true)) {
            return no("off");
        }
        if (!dev) {
            if (!SlrCommandAccess.playersMay(leader.createCommandSourceStack())) {
                return no("closed");
            }
            // Rest is in ticks; dividing by 20 gives the seconds that `clock` formats.
            long rest = restLeft(leader);
            if (rest > 0) {
                return no("resting", ArenaSupport.clock(rest / 20));
            }
        }
        // A non-null result is a refusal key suffix from `ArenaSupport`.
        String where = ArenaSupport.whereRefusal(leader);
        if (where != null) {
            return no(where);
        }
        // An empty lineup means the rank has no usable boss dungeon, so no rush can be built.
        List<DungeonEntry> lineup = lineup(ContentIndex.dungeonList(), rank);
        if (lineup.isEmpty()) {
            return no("no_content", rankName(rank));
        }
        List<ServerPlayer> party = ArenaSupport.partyOf(leader);
        // The party's strongest hunter sets the base level, starting from 0.
        int base = 0;
        for (ServerPlayer member : party) {
            base = Math.max(base, GateSeeding.hunterLevel(member));
        }
        // The party is checked against the first boss only. Because `lineup` sorts by minimum
        // level, that is the lowest requirement in the run.
        if (!dev && GateOffer.asksTheLevel(rank)) {
            DungeonEntry first = lineup.get(0);
            int margin = GateSeeding.levelMargin(overworld);
            if (!GateOffer.hasTheLevel(base, first.minLevel(), margin)) {
                return no("level", rankName(rank), ArenaSupport.requiredLevel(first.minLevel(), margin),
                        EventSupport.dungeonName(first), first.minLevel(), GateOffer.margin(margin), base);
            }
        }
        // Slots held by every live rush, so the new rush gets an arena nobody else is using.
        Set<Integer> used = new HashSet<>();
        for (Rush rush : RUSHES.values()) {
            used.add(rush.slot);
        }
        // A negative slot means all `MAX_RUSHES` slots are taken.
        int slot = ArenaSupport.freeSlot(used, MAX_RUSHES);
        if (slot < 0) {
            return no("full", MAX_RUSHES);
        }

        // Pre-increment, so the first id of a session is the starting clock value plus one.
        Rush rush = new Rush(++nextId, slot, rank,
                lineup.stream().map(DungeonEntry::id).toList(), dev);
        rush.baseLevel = base;
        // PREPARING measures its 600-tick chunk timeout from this moment.
        rush.since = overworld.getGameTime();
        // Each member is mapped and has a way home remembered before any teleport, so `sendHome`
        // has somewhere to return them.
        for (ServerPlayer member : party) {
            rush.members.add(member.getUUID());
            RUSH_OF.put(member.getUUID(), rush.id);
            ArenaSupport.rememberWayHome(member);
            member.sendSystemMessage(SystemAuthority.say(member,
                    Component.translatable("message.slrdungeons.bossrush.preparing", rankName(rank), lineup.size()),
                    net.minecraft.ChatFormatting.AQUA));
        }
        // Registered only after the members are mapped, so the tick never sees a rush without its
        // party.
        RUSHES.put(rush.id, rush);
        // Paired with `release` in `end`, which is reached on every way a rush finishes.
        ArenaSupport.hold(overworld, rush.centre);
        SlrLog.debug("bossrush: run {} rank {} in slot {} for {} runner(s), {} boss(es), base level {}",
                rush.id, rank.id(), slot, party.size(), lineup.size(), base);
        return new Outcome(true, Component.translatable("message.slrdungeons.bossrush.started",
                rankName(rank), lineup.size(), party.size()));
    }

    // ----------------------------------------------------- leaving

    /** Leave the rush and go home; the rest of the party carries on. */
    public static Outcome leave(ServerPlayer runner) {
        // Only the caller leaves; `removeMember` ends the whole rush if they were the last member.
        Rush rush = rushOf(runner);
        if (rush == null) {
            return no("not_in_rush");
        }
        removeMember(runner.getServer().overworld(), rush, runner, "message.slrdungeons.bossrush.left");
        return new Outcome(true, Component.translatable("message.slrdungeons.bossrush.left_done"));
    }

    // ----------------------------------------------------- stop and skip

    /** End the runner's whole rush and send everyone home. */
    public static Outcome stop(ServerPlayer runner) {
        // Ends the caller's whole rush. `end` clears the members but not the counters, so `beaten`
        // and the lineup size can still be read for the reply afterwards.
        Rush rush = rushOf(runner);
        if (rush == null) {
            return no("not_in_rush");
        }
        end(runner.getServer().overworld(), rush, "message.slrdungeons.bossrush.stopped", true);
        return new Outcome(true, Component.translatable("message.slrdungeons.bossrush.stopped",
                rush.beaten, rush.lineup.size()));
    }

    /** Wait to the next boss at once, or count the current boss as beaten. */
    public static Outcome skip(ServerPlayer runner) {
        Rush rush = rushOf(runner);
        if (rush == null) {
            return no("not_in_rush");
        }
        // During a wait, `since = 0` makes the elapsed time exceed OPENING or BREATHER, so the
        // next tick spawns the boss. During a fight, the boss is marked beaten and skipped, which
        // pays every online member, and its creatures are discarded. PREPARING and DONE are
        // refused.
        switch (rush.phase) {
            case OPENING, BREATHER -> rush.since = 0;
            case FIGHT -> {
                rush.bossDown = true;
                rush.skipped = true;
                ArenaSupport.discardAll(runner.getServer().overworld(), rush.creatures);
            }
            default -> {
                return no("not_now");
            }
        }
        return new Outcome(true, Component.translatable("message.slrdungeons.dev.bossrush.skipped"));
    }

    // ----------------------------------------------------- overview and leaderboard

    /** Every rank with a lineup, its boss count and its fastest clear. */
    public static List<Component> overview(MinecraftServer server) {
        // The header comes first, then one clickable line per rank that has at least one boss;
        // ranks without content are left out.
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.bossrush.usage")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        BossRushRecords records = BossRushRecords.get(server);
        for (DungeonRank rank : DungeonRank.values()) {
            int lineup = lineup(ContentIndex.dungeonList(), rank).size();
            if (lineup == 0) {
                continue;
            }
            // `fastest` lists clears best first, so entry 0 is the rank's record.
            List<BossRushRecords.Clear> top = records.fastest(rank);
            Component best = top.isEmpty()
                    ? Component.translatable("message.slrdungeons.bossrush.overview.no_record")
                    : Component.translatable("message.slrdungeons.bossrush.overview.record",
                            ArenaSupport.clock(top.get(0).seconds()), top.get(0).name());
            lines.add(Component.literal("  ")
                    .append(ArenaSupport.button("message.slrdungeons.bossrush.overview.rank", rank.colour(),
                            "/slrdungeons bossrush " + ArenaSupport.word(rank),
                            Component.translatable("message.slrdungeons.bossrush.overview.hover",
                                    rankName(rank), lineup))
                            .copy().append(" ").append(rankName(rank)))
                    .append(Component.translatable("message.slrdungeons.bossrush.overview.line", lineup, best)
                            .withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
        return lines;
    }

    /** One rank's speed board, or the fastest clear of each rank when no rank is given. */
    public static List<Component> board(MinecraftServer server, @javax.annotation.Nullable DungeonRank rank, @javax.annotation.Nullable UUID self) {
        // With no rank, each rank's best clear is shown on one line. With a rank, its whole list
        // is shown, numbered from #1.
        List<Component> lines = new java.util.ArrayList<>();
        BossRushRecords records = BossRushRecords.get(server);
        if (rank == null) {
            lines.add(Component.translatable("message.slrdungeons.bossrush.top.header_all")
                    .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
            boolean any = false;
            for (DungeonRank each : DungeonRank.values()) {
                List<BossRushRecords.Clear> top = records.fastest(each);
                if (top.isEmpty()) {
                    continue;
                }
                any = true;
                lines.add(Component.literal("  ").append(rankName(each))
                        .append(Component.literal(" - ").withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
                        .append(line(top.get(0), self)));
            }
            if (!any) {
                lines.add(Component.translatable("message.slrdungeons.bossrush.top.empty")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            return lines;
        }
        lines.add(Component.translatable("message.slrdungeons.bossrush.top.header", rankName(rank))
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        // An empty list adds the empty notice, and the loop below then adds nothing.
        List<BossRushRecords.Clear> top = records.fastest(rank);
        if (top.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.bossrush.top.empty")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        for (int i = 0; i < top.size(); i++) {
            // Colours by place: first is gold, second and third are yellow, the rest gray.
            var colour = switch (i) {
                case 0 -> net.minecraft.ChatFormatting.GOLD;
                case 1, 2 -> net.minecraft.ChatFormatting.YELLOW;
                default -> net.minecraft.ChatFormatting.GRAY;
            };
            lines.add(Component.literal("#" + (i + 1) + " ")
                    .withStyle(colour, net.minecraft.ChatFormatting.BOLD)
                    .append(line(top.get(i), self)));
        }
        return lines;
    }

    /**
     * The viewer's own entries are green. A null `self` never equals the stored hunter, so every
     * entry is white. A party of one or fewer uses the solo label.
     */
    private static Component line(BossRushRecords.Clear clear, @javax.annotation.Nullable UUID self) {
        return Component.literal(clear.name())
                .withStyle(clear.hunter().equals(self) ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.WHITE)
                .append(Component.literal(" " + ArenaSupport.clock(clear.seconds()))
                        .withStyle(net.minecraft.ChatFormatting.AQUA))
                .append(Component.translatable(clear.party() <= 1 ? "message.slrdungeons.bossrush.top.solo"
                                : "message.slrdungeons.bossrush.top.party", clear.party())
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    // ----------------------------------------------------- the tick

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Returns before any other check when nothing runs, which keeps the per-level tick cheap.
        if (RUSHES.isEmpty()) {
            return;
        }
        // Work happens only on the overworld and only every 10 ticks, so every time check rounds
        // up to a multiple of 10. For example, a 100-tick opening that began at time 1003 spawns
        // the boss at 1110.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || level.getGameTime() % 10 != 0) {
            return;
        }
        // Works on a copy because `tick` can end a rush and remove it from `RUSHES`.
        for (Rush rush : new ArrayList<>(RUSHES.values())) {
            tick(level, rush);
        }
    }

    /**
     * Order matters here: first offline players are pruned, then PREPARING and DONE are handled on
     * their own, then strays are removed, then the phase advances, then the bar is shown. Each
     * step that may call `end` is followed by a check that the rush still exists.
     */
    private static void tick(ServerLevel level, Rush rush) {
        long now = level.getGameTime();
        // Members who logged out drop from the rush; an empty rush ends.
        rush.members.removeIf(id -> {
            if (level.getServer().getPlayerList().getPlayer(id) == null) {
                RUSH_OF.remove(id);
                return true;
            }
            return false;
        });
        // With nobody left there is no one to message or send home, so the rush just ends.
        if (rush.members.isEmpty()) {
            end(level, rush, null, false);
            return;
        }

        if (rush.phase == Phase.PREPARING) {
            prepare(level, rush, now);
            return;
        }
        if (rush.phase == Phase.DONE) {
            // Holds the result for `RESULT_HOLD` ticks before everyone is sent home with the
            // closing message.
            if (now - rush.since >= RESULT_HOLD) {
                end(level, rush, "message.slrdungeons.bossrush.home", true);
            }
            return;
        }

        // `checkMembers` may remove the last member and end the rush, so the rush must be looked
        // up again.
        checkMembers(level, rush);
        if (!RUSHES.containsKey(rush.id)) {
            return;
        }

        switch (rush.phase) {
            case OPENING -> {
                if (now - rush.since >= OPENING) {
                    spawnBoss(level, rush, now);
                }
            }
            case FIGHT -> {
                // Keep the boss inside the arena.
                ArenaSupport.leash(level, rush.centre, rush.creatures);
                // `bossDown` is tested before the empty-creature check, so a boss killed or
                // skipped on this tick is never read as a failure.
                if (rush.bossDown) {
                    bossBeaten(level, rush, now);
                } else if (rush.creatures.isEmpty()) {
                    end(level, rush, "message.slrdungeons.bossrush.failed", true);
                } else if (now - rush.since > BOSS_LIMIT) {
                    end(level, rush, "message.slrdungeons.bossrush.timeout", true);
                }
            }
            case BREATHER -> {
                if (now - rush.since >= BREATHER) {
                    spawnBoss(level, rush, now);
                }
            }
            default -> {
            }
        }
        // Any branch of the switch may have ended the rush; a finished rush shows no bar.
        if (!RUSHES.containsKey(rush.id)) {
            return;
        }

        // Action bar once a second: the countdown while waiting, the boss's time left and the
        // run's fight time while fighting.
        if (now % 20 == 0) {
            Component bar = switch (rush.phase) {
                // Shows seconds left in the wait. For example, BREATHER started at 1000 and now is
                // 1100 gives (200 - 100) / 20 = 5. The shown number is index + 1 because `index`
                // already points at the coming boss.
                case OPENING, BREATHER -> Component.translatable("message.slrdungeons.bossrush.bar.wait",
                        Math.max(0, ((rush.phase == Phase.OPENING ? OPENING : BREATHER) - (now - rush.since)) / 20),
                        rush.index + 1, rush.lineup.size());
                // Shows the boss time left, then the run's fight time: the finished stints in
                // `fightTicks` plus the current stint.
                case FIGHT -> Component.translatable("message.slrdungeons.bossrush.bar.fight",
                        rush.index + 1, rush.lineup.size(),
                        ArenaSupport.clock(Math.max(0, BOSS_LIMIT - (now - rush.since)) / 20),
                        ArenaSupport.clock((rush.fightTicks + (now - rush.since)) / 20));
                // Only DONE or PREPARING could land here, and both return earlier, so no bar is
                // sent.
                default -> null;
            };
            if (bar != null) {
                for (ServerPlayer member : online(level, rush)) {
                    member.displayClientMessage(bar.copy().withStyle(net.minecraft.ChatFormatting.GOLD), true);
                }
            }
        }
    }

    // ----------------------------------------------------- phases

    private static void prepare(ServerLevel level, Rush rush, long now) {
        // Waits for the arena chunks. It gives up only after 600 ticks from `start`, and until
        // then it simply retries on a later tick.
        if (!ArenaSupport.chunksReady(level, rush.centre)) {
            if (now - rush.since > 600) {
                end(level, rush, "message.slrdungeons.bossrush.failed", true);
            }
            return;
        }
        // If the arena cannot be raised, the run fails before anyone is moved.
        if (!EndlessTower.raiseArena(level, rush.centre)) {
            end(level, rush, "message.slrdungeons.bossrush.failed", true);
            return;
        }
        // Set before the member checks, so any `end` from here on lowers the arena.
        rush.built = true;
        // Members who went elsewhere while the arena was being built are called off.
        for (ServerPlayer member : online(level, rush)) {
            if (ArenaSupport.goneElsewhere(member)) {
                rush.members.remove(member.getUUID());
                RUSH_OF.remove(member.getUUID());
                ArenaSupport.forgetWayHome(member);
                member.sendSystemMessage(Component.translatable("message.slrdungeons.arena.called_off")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
        }
        if (rush.members.isEmpty()) {
            end(level, rush, null, false);
            return;
        }
        List<ServerPlayer> members = online(level, rush);
        // The phase switches to OPENING only after the teleport, so the opening wait starts with
        // the party already in the arena.
        ArenaSupport.bringIn(level, rush.centre, members);
        rush.phase = Phase.OPENING;
        rush.since = now;
        for (ServerPlayer member : members) {
            EventSupport.title(member,
                    Component.translatable("event.slrdungeons.bossrush.title", rankName(rush.rank))
                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.bossrush.subtitle", rush.lineup.size()));
            member.sendSystemMessage(Component.translatable("message.slrdungeons.bossrush.rules",
                    ArenaSupport.clock(300L), 10L)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            member.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 0.8f, 1f);
        }
    }

    /** Stepping out of the arena removes the member from the rush. */
    private static void checkMembers(ServerLevel level, Rush rush) {
        // The loop stops as soon as a removal has ended the rush, so it never touches a dropped
        // rush.
        for (ServerPlayer member : online(level, rush)) {
            if (ArenaSupport.strayed(member, level, rush.centre)) {
                removeMember(level, rush, member, "message.slrdungeons.bossrush.strayed");
                if (!RUSHES.containsKey(rush.id)) {
                    return;
                }
            }
        }
    }

    /**
     * Iterates a copy of the members, because callers may remove members while walking the
     * returned list. Players who are offline are left out.
     */
    private static List<ServerPlayer> online(ServerLevel level, Rush rush) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : new ArrayList<>(rush.members)) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member != null) {
                out.add(member);
            }
        }
        return out;
    }

    /**
     * A lineup id with no dungeon, or a boss that cannot be placed, fails the whole run rather
     * than skipping ahead.
     */
    private static void spawnBoss(ServerLevel level, Rush rush, long now) {
        DungeonEntry dungeon = ContentIndex.dungeon(rush.lineup.get(rush.index)).orElse(null);
        Mob boss = dungeon == null ? null
                : ArenaSupport.place(level, rush.centre, dungeon.bossId(),
                        bossLevel(dungeon, rush.baseLevel), DungeonMobLevelAdapter.MobRole.BOSS,
                        "slrdungeons_bossrush", TAG_RUN, rush.id,
                        rush.members, null);
        if (boss == null) {
            end(level, rush, "message.slrdungeons.bossrush.failed", true);
            return;
        }
        // Resets the per-boss state: the creature set, the down and skip flags, the damage ledger,
        // the max health, and the phase clock.
        rush.creatures.clear();
        rush.creatures.add(boss.getUUID());
        rush.bossDown = false;
        rush.skipped = false;
        rush.dealt.clear();
        rush.bossMaxHealth = boss.getMaxHealth();
        rush.phase = Phase.FIGHT;
        rush.since = now;

        // Uses the boss's custom name when it has one, otherwise its entity type's name.
        Component subtitle = Component.translatable("event.slrdungeons.bossrush.boss.subtitle",
                boss.getCustomName() != null ? boss.getCustomName() : boss.getType().getDescription(),
                EventSupport.dungeonName(dungeon));
        for (ServerPlayer member : online(level, rush)) {
            EventSupport.title(member,
                    Component.translatable("event.slrdungeons.bossrush.boss", rush.index + 1, rush.lineup.size())
                            .withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD),
                    subtitle);
            member.playNotifySound(ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 0.7f, 1f);
        }
    }

    private static void bossBeaten(ServerLevel level, Rush rush, long now) {
        // The stint length is added to the fight time; the waits between bosses never are. `index`
        // and `beaten` advance together here.
        long took = (now - rush.since);
        rush.fightTicks += took;
        rush.beaten++;
        rush.index++;
        rush.creatures.clear();
        rush.bossDown = false;

        // The points rule is read again for every boss, so changing it mid-run affects the bosses
        // still to come.
        int pointsPerBoss = SlrGameRules.count(level, SlrGameRules.BOSS_RUSH_POINTS, DEFAULT_POINTS);
        Reward reward = bossReward(rush.rank, pointsPerBoss);
        // Only members who dealt their share of the boss are paid, unless the boss was skipped.
        float threshold = shareOf(rush.bossMaxHealth);
        List<ServerPlayer> members = online(level, rush);
        for (ServerPlayer member : members) {
            // A skipped boss pays every online member regardless of `dealt`.
            if (!rush.skipped && rush.dealt.getOrDefault(member.getUUID(), 0f) < threshold) {
                member.sendSystemMessage(Component.translatable(
                                "message.slrdungeons.bossrush.beaten_no_share",
                                rush.beaten, rush.lineup.size(), ArenaSupport.clock(took / 20))
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            } else {
                // The member counts as having fought even if `pay` then refuses them for resting.
                // This membership decides the clear payout and the quest signal.
                rush.fought.add(member.getUUID());
                pay(rush, member, rush.rank, reward, level);
                member.sendSystemMessage(SystemAuthority.say(member,
                        Component.translatable("message.slrdungeons.bossrush.beaten",
                                rush.beaten, rush.lineup.size(), ArenaSupport.clock(took / 20),
                                reward.points()), net.minecraft.ChatFormatting.GOLD));
            }
            member.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
        }

        // Once every lineup boss is beaten, the run goes straight to the clear payout and skips
        // the breather.
        if (rush.beaten >= rush.lineup.size()) {
            fullClear(level, rush, members, pointsPerBoss, now);
            return;
        }
        rush.phase = Phase.BREATHER;
        rush.since = now;
        // Names the next boss: the registry entry translated and coloured by its dungeon's rank,
        // the raw boss id if no registry entry is found, or "?" if the dungeon is missing.
        DungeonEntry next = ContentIndex.dungeon(rush.lineup.get(rush.index)).orElse(null);
        Component nextName = next == null ? Component.literal("?")
                : CreatureRegistry.find(next.bossId())
                .map(definition -> Component.translatable("entity.slrdungeons." + definition.id()).withStyle(next.rank().colour()))
                .orElse(Component.literal(next.bossId()));
        // A clickable leave command, so each member can drop out during the breather.
        Component leave = ArenaSupport.button("message.slrdungeons.bossrush.choice.leave",
                net.minecraft.ChatFormatting.RED, "/slrdungeons bossrush leave",
                Component.translatable("message.slrdungeons.bossrush.choice.leave.hover"));
        for (ServerPlayer member : members) {
            member.sendSystemMessage(Component.translatable("message.slrdungeons.bossrush.breather",
                            BREATHER / 20, nextName, leave)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    private static void fullClear(ServerLevel level, Rush rush, List<ServerPlayer> members,
                                  int pointsPerBoss, long now) {
        // Seconds come from fight time only, capped to int. For example, 7230 ticks gives 361
        // seconds.
        int seconds = (int) Math.min(Integer.MAX_VALUE, rush.fightTicks / 20);
        // The clear reward scales with the full lineup size, not just the bosses this member
        // fought.
        Reward all = clearReward(rush.rank, pointsPerBoss, rush.lineup.size());
        // Dev runs never reach the board, and neither does any run while the leaderboard rule is
        // off; `records` stays null then.
        boolean rushRankings = !rush.dev && SlrGameRules.enabled(level, SlrGameRules.LEADERBOARDS, true);
        BossRushRecords records = rushRankings ? BossRushRecords.get(level.getServer()) : null;
        // The board records the party size as the number of members who fought.
        List<ServerPlayer> fighters = members.stream()
                .filter(member -> rush.fought.contains(member.getUUID()))
                .toList();

        List<String> names = new ArrayList<>();
        // Every online member sees the clear title. Those who never earned a share are told so and
        // skipped: no pay, no title, no record, no signal.
        for (ServerPlayer member : members) {
            EventSupport.title(member,
                    Component.translatable("event.slrdungeons.bossrush.cleared")
                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.bossrush.cleared.subtitle",
                            ArenaSupport.clock(seconds)));
            member.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 1f, 1f);
            if (!rush.fought.contains(member.getUUID())) {
                member.sendSystemMessage(Component.translatable(
                                "message.slrdungeons.bossrush.cleared_no_share",
                                rankName(rush.rank), ArenaSupport.clock(seconds))
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                continue;
            }
            names.add(member.getGameProfile().getName());
            // The hunter title is granted to every fighter, even if `pay` returned early because
            // the member was resting.
            pay(rush, member, rush.rank, all, level);
            HunterTitles.grant(member, titleFor(rush.rank));
            member.sendSystemMessage(SystemAuthority.say(member,
                    Component.translatable("message.slrdungeons.bossrush.cleared",
                            rankName(rush.rank), ArenaSupport.clock(seconds), all.points()),
                    net.minecraft.ChatFormatting.GOLD));
            if (records != null) {
                // A positive place means the clear made the board for that rank.
                int place = records.record(rush.rank, member.getUUID(),
                        member.getGameProfile().getName(), seconds, fighters.size());
                if (place > 0) {
                    member.sendSystemMessage(Component.translatable(
                                    "message.slrdungeons.bossrush.record", place, rankName(rush.rank))
                            .withStyle(net.minecraft.ChatFormatting.YELLOW));
                }
            }
            signalDone(member, rush);
        }
        // The server-wide announcement names only the fighters, and it is skipped when there are
        // none.
        if (!names.isEmpty()) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.slrdungeons.bossrush.announce",
                                    Component.literal(String.join(", ", names)).withStyle(
                                            net.minecraft.ChatFormatting.WHITE,
                                            net.minecraft.ChatFormatting.BOLD),
                                    rankName(rush.rank), ArenaSupport.clock(seconds))
                            .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        }
        // Switching to DONE with a fresh `since` starts the result hold, which is checked in
        // `tick`.
        rush.phase = Phase.DONE;
        rush.since = now;
        SlrLog.debug("bossrush: run {} cleared rank {} in {}s", rush.id, rush.rank.id(), seconds);
    }

    /**
     * Pays one reward to one member. The first payment of a run checks the rush rest: a member
     * still resting gets nothing for the whole run, otherwise the rest starts (not for dev runs).
     */
    private static void pay(Rush rush, ServerPlayer member, DungeonRank rank,
                            Reward reward, ServerLevel level) {
        // A member refused earlier in this run gets nothing more until the run ends.
        java.util.UUID id = member.getUUID();
        if (rush.refused.contains(id)) {
            return;
        }
        // `add` is true only on the member's first payment in this run, so rest is checked once.
        // If they are still resting, they move to `refused` for the rest of the run. Otherwise a
        // new rest begins (not in dev runs), and later payments in the same run pass without a
        // check, because the member stays in `paid`.
        if (rush.paid.add(id)) {
            long rest = restLeft(member);
            if (rest > 0) {
                rush.paid.remove(id);
                rush.refused.add(id);
                member.sendSystemMessage(Component.translatable("message.slrdungeons.bossrush.no_reward",
                        ArenaSupport.clock(rest / 20)).withStyle(net.minecraft.ChatFormatting.GRAY));
                return;
            }
            if (!rush.dev) {
                startRest(member, level);
            }
        }
        // Points are granted first. Then crystals of the run's rank and gate essence are always
        // added, golden keys and awakening stones only when their counts are positive, and the
        // client is sent a sync.
        StoryHandler.grantPoints(member, reward.points());
        List<ItemStack> spoils = new ArrayList<>();
        Spoils.add(spoils, EventSupport.crystals(rank, reward.crystals()));
        Spoils.add(spoils, EventSupport.stack("gate_essence", reward.essence()));
        if (reward.goldenKeys() > 0) {
            Spoils.add(spoils, EventSupport.stack("golden_key", reward.goldenKeys()));
        }
        if (reward.awakeningStones() > 0) {
            Spoils.add(spoils, EventSupport.stack("awakening_stone", reward.awakeningStones()));
        }
        Spoils.give(member, spoils);
        ModNetwork.sendSystemTo(member);
    }

    /** Emits the rush-done quest signal once per member, only if at least one boss was beaten and the member fought. */
    private static void signalDone(ServerPlayer member, Rush rush) {
        // `signalled.add` fails on a repeat, so the many exit paths that call this emit the signal
        // once per member at most.
        if (rush.beaten <= 0 || !rush.fought.contains(member.getUUID()) || !rush.signalled.add(member.getUUID())) {
            return;
        }
        QuestSignals.emit(member, "boss_rush_done", rush.rank.id(), rush.beaten);
    }

    // ----------------------------------------------------- removal & teardown

    /** Points and items paid for one boss or for a full clear. */
    public record Reward(int points, int crystals, int essence, int goldenKeys, int awakeningStones) {
    }

    /** Damage a member must deal to a boss to share its reward: 0.5% of its max health, at least 1. */
    public static float shareOf(float bossMaxHealth) {
        // For example, 1000 max health needs 5 damage, and anything under 200 max health falls to
        // the floor of 1.
        return (float) Math.max(1.0, bossMaxHealth * 0.005);
    }

    /** Reward for one boss beaten, scaled by the rank. */
    public static Reward bossReward(DungeonRank rank, int pointsPerBoss) {
        // Points scale linearly with the rank number. For example, 60 points per boss at a rank
        // numbered 3 gives 180 points, 4 crystals and 1 essence. A negative points rule gives 0
        // points.
        int rank_ = rank.numeric();
        return new Reward(Math.max(0, pointsPerBoss) * rank_, 1 + rank_, 1, 0, 0);
    }

    /** Reward for clearing the whole lineup, scaled by the rank and the number of bosses. */
    public static Reward clearReward(DungeonRank rank, int pointsPerBoss, int bosses) {
        int rank_ = rank.numeric();
        // At least one boss is counted, so an empty lineup still produces a positive clear reward.
        int beaten = Math.max(1, bosses);
        // Multiplication happens before the integer halving. For example, 60 points, rank numbered
        // 3 and 5 bosses gives 900 / 2 = 450 points, 12 crystals, 2 + 2 = 4 essence and 1 golden
        // key. An awakening stone is added only at rank A's number or higher.
        return new Reward(
                Math.max(0, pointsPerBoss) * rank_ * beaten / 2,
                3 * (1 + rank_),
                2 + beaten / 2,
                1,
                rank_ >= DungeonRank.A.numeric() ? 1 : 0);
    }

    /** The title a clear of the rank grants. */
    public static String titleFor(DungeonRank rank) {
        // The title id is "bossrush_" plus the rank's command word.
        return "bossrush_" + ArenaSupport.word(rank);
    }

    /**
     * The boss's level: the dungeon's minimum level or the party's best level, whichever is
     * higher, plus {@code BOSS_LEVELS}, capped at 1000.
     */
    public static int bossLevel(DungeonEntry dungeon, int baseLevel) {
        // A base level below 1 counts as 1. For example, minLevel 40 with base 0 gives 45, while a
        // base of 998 gives 1003, which is capped to 1000.
        int level = Math.max(dungeon.minLevel(), Math.max(1, baseLevel));
        return Math.min(1000, level + BOSS_LEVELS);
    }

    /** The rank's boss lineup: one usable dungeon per distinct boss, lowest level first. */
    public static List<DungeonEntry> lineup(List<DungeonEntry> entries,
                                            DungeonRank rank) {
        // Filters the entries to this rank and usable dungeons, then sorts them by minimum level
        // with id as a tiebreak, so the order is stable from run to run.
        List<DungeonEntry> sorted = entries.stream()
                .filter(e -> e.rank() == rank && ArenaSupport.usable(e))
                .sorted(Comparator.comparingInt(DungeonEntry::minLevel).thenComparing(DungeonEntry::id))
                .toList();
        // Keeps the first dungeon for each boss id. If two dungeons share a boss, only the
        // lower-level one stays, so no boss is fought twice.
        List<DungeonEntry> out = new ArrayList<>();
        Set<String> bosses = new HashSet<>();
        for (DungeonEntry entry : sorted) {
            if (bosses.add(entry.bossId())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * The member is unmapped and signalled before being sent home. If that empties the rush, `end`
     * only cleans up, because no members are left to move.
     */
    private static void removeMember(ServerLevel level, Rush rush, ServerPlayer member,
                                     @javax.annotation.Nullable String messageKey) {
        rush.members.remove(member.getUUID());
        RUSH_OF.remove(member.getUUID());
        signalDone(member, rush);
        if (messageKey != null) {
            member.sendSystemMessage(Component.translatable(messageKey,
                            rush.beaten, rush.lineup.size())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        ArenaSupport.sendHome(member);
        if (rush.members.isEmpty()) {
            end(level, rush, null, true);
        }
    }

    /** Ends the rush: members are released, its creatures discarded and the arena lowered. */
    private static void end(ServerLevel level, Rush rush, @javax.annotation.Nullable String messageKey,
                            boolean sendHome) {
        // Removing from `RUSHES` first makes `end` idempotent. A second call, such as from
        // `removeMember` followed by a tick, returns here.
        if (RUSHES.remove(rush.id) == null) {
            return;
        }
        // Iterates a copy. Offline members are unmapped but get no signal, message or teleport.
        for (UUID id : new ArrayList<>(rush.members)) {
            RUSH_OF.remove(id);
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member != null) {
                signalDone(member, rush);
                if (messageKey != null) {
                    member.sendSystemMessage(Component.translatable(messageKey,
                                    rush.beaten, rush.lineup.size())
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
                if (sendHome) {
                    ArenaSupport.sendHome(member);
                }
            }
        }
        // The members are cleared before the creatures go, so nothing still refers to this rush
        // when its arena is lowered and released.
        rush.members.clear();
        ArenaSupport.discardAll(level, rush.creatures);
        if (rush.built) {
            EndlessTower.lowerArena(level, rush.centre, "slrdungeons_bossrush");
        }
        ArenaSupport.release(level, rush.centre);
        SlrLog.debug("bossrush: run {} ended with {} of {} beaten", rush.id, rush.beaten, rush.lineup.size());
    }

    // ----------------------------------------------------- enforcement

    /** Rush creatures whose run no longer exists are kept out of the world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side joins of tagged creatures are checked. A creature whose run id is not
        // live is blocked from joining; since runs exist only in memory, this includes creatures
        // reloaded after a restart.
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || !entity.getTags().contains("slrdungeons_bossrush")) {
            return;
        }
        if (!RUSHES.containsKey(entity.getPersistentData().getLong(TAG_RUN))) {
            event.setCanceled(true);
        }
    }

    /** Records the damage each member deals to the current boss. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossHurt(LivingDamageEvent.Post event) {
        // LOWEST priority, so the amount read is the damage left after other handlers have
        // adjusted it.
        LivingEntity boss = event.getEntity();
        if (RUSHES.isEmpty() || !boss.getTags().contains("slrdungeons_bossrush")
                || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        Rush rush = RUSHES.get(boss.getPersistentData().getLong(TAG_RUN));
        float amount = event.getNewDamage();
        // Only damage to the current boss during FIGHT, with a positive amount, is counted.
        if (rush == null || rush.phase != Phase.FIGHT || !rush.creatures.contains(boss.getUUID()) || amount <= 0) {
            return;
        }
        // Damage credited to a non-member, or to no player at all, adds nothing to the ledger.
        ServerPlayer hunter = GodDominion.creditedPlayer(event.getSource(), level.getServer());
        if (hunter != null && rush.members.contains(hunter.getUUID())) {
            rush.dealt.merge(hunter.getUUID(), amount, Float::sum);
        }
    }

    /**
     * A rush creature's death is cancelled: the boss is marked beaten, a burst of souls shows
     * and the body is discarded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBossDeath(LivingDeathEvent event) {
        // HIGHEST priority, so the death is cancelled before other death handlers see it.
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !dead.getTags().contains("slrdungeons_bossrush")) {
            return;
        }
        // Every tagged creature's death is cancelled, even if its rush has ended; the body is
        // discarded either way.
        event.setCanceled(true);
        Rush rush = RUSHES.get(dead.getPersistentData().getLong(TAG_RUN));
        // Only the current boss of a fighting rush marks it down; the tick does the payout.
        if (rush != null && rush.phase == Phase.FIGHT && rush.creatures.contains(dead.getUUID())) {
            rush.bossDown = true;
            rush.bossMaxHealth = dead.getMaxHealth();
        }
        if (dead.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL,
                    dead.getX(), dead.getY() + dead.getBbHeight() / 2.0, dead.getZ(),
                    40, dead.getBbWidth() / 2.0, dead.getBbHeight() / 2.0, dead.getBbWidth() / 2.0, 0.02);
        }
        dead.discard();
    }

    /** Healing items cannot be used during a boss fight. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Blocks a right-click use of a healing item and reports FAIL as the interaction result.
        if (event.getEntity() instanceof ServerPlayer hunter
                && healingLocked(hunter) && ArenaSupport.isHealing(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
            refuseHealing(hunter);
        }
    }

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Covers items whose use starts over time, such as eating or drinking, which may be begun
        // without passing the right-click check.
        if (event.getEntity() instanceof ServerPlayer hunter
                && healingLocked(hunter) && ArenaSupport.isHealing(event.getItem())) {
            event.setCanceled(true);
            refuseHealing(hunter);
        }
    }

    /** Tells the hunter and resyncs the inventory the client may have changed. */
    private static void refuseHealing(ServerPlayer hunter) {
        // The refusal is shown on the action bar, not in chat.
        hunter.displayClientMessage(
                Component.translatable("message.slrdungeons.bossrush.no_healing")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
        hunter.inventoryMenu.sendAllDataToRemote();
    }

    /**
     * A runner's death ends the run for them alone: while preparing they simply drop out,
     * afterwards the allies are told and the rush ends once nobody is left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority, so this runs after other handlers, including `onBossDeath`. The mapping
        // is removed first, so `inRush` is false from here on.
        if (!(event.getEntity() instanceof ServerPlayer runner) || !inRush(runner)) {
            return;
        }
        Rush rush = rushOf(runner);
        RUSH_OF.remove(runner.getUUID());
        // A death while preparing drops the runner quietly, with their way home forgotten. If
        // nobody is left, the rush ends without sending anyone home.
        if (rush != null && rush.phase == Phase.PREPARING) {
            ArenaSupport.forgetWayHome(runner);
            rush.members.remove(runner.getUUID());
            if (rush.members.isEmpty()) {
                end(runner.getServer().overworld(), rush, null, false);
            }
            return;
        }
        // Called whenever the runner died after preparation, even when the mapped rush no longer
        // exists.
        ArenaSupport.fallen(runner);
        if (rush == null) {
            return;
        }
        rush.members.remove(runner.getUUID());
        signalDone(runner, rush);
        ServerLevel level = runner.getServer().overworld();
        for (ServerPlayer ally : online(level, rush)) {
            ally.sendSystemMessage(Component.translatable(
                            "message.slrdungeons.bossrush.ally_fallen",
                            runner.getGameProfile().getName())
                    .withStyle(net.minecraft.ChatFormatting.RED));
        }
        runner.sendSystemMessage(Component.translatable("message.slrdungeons.bossrush.fallen",
                rush.beaten, rush.lineup.size()).withStyle(net.minecraft.ChatFormatting.DARK_RED));
        // The runner was already removed, so `end` here only cleans up the arena and creatures.
        if (rush.members.isEmpty()) {
            end(level, rush, null, true);
        }
    }

    /** Logging out drops the runner from the rush. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout drops the runner and signals them. If they were the last member, the rush ends
        // without any teleport.
        if (!(event.getEntity() instanceof ServerPlayer runner) || !inRush(runner)) {
            return;
        }
        Rush rush = rushOf(runner);
        RUSH_OF.remove(runner.getUUID());
        if (rush != null) {
            rush.members.remove(runner.getUUID());
            signalDone(runner, rush);
            if (rush.members.isEmpty()) {
                end(runner.getServer().overworld(), rush, null, false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Ends every rush without messages and without sending anyone home.
        ServerLevel level = event.getServer().overworld();
        // Members are cleared first, so `end` sends no messages, signals nothing and teleports
        // nobody, but still discards creatures and lowers arenas. Both maps are then emptied.
        for (Rush rush : new ArrayList<>(RUSHES.values())) {
            rush.members.clear();
            end(level, rush, null, false);
        }
        RUSHES.clear();
        RUSH_OF.clear();
    }
}
