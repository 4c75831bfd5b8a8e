/*
 * Runs a server-wide bounty board where a player names a target and escrows either points or a
 * held stack. A hunter other than the poster is paid when a quest signal proves a boss kill, a
 * dungeon clear or a won escapee camp. post and cancel change the persistent Board, and hear
 * (registered by install) turns signals into claim calls. The tick handler sweeps past-due
 * bounties back to their posters through Deliveries. Every payout and refund delivers before it
 * removes the bounty, so a failed delivery leaves the escrow on the board. The post cooldown map
 * and the last-camp map live in memory only and are cleared when the server stops.
 */
package fr.jallanor.slrdungeons.social.bounty;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.social.Deliveries;
import fr.jallanor.slrdungeons.social.board.Leaderboards;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Public bounties - a player names a target (a boss, a dungeon or an escapee
 * camp) and escrows points or the held item; the first other hunter whose
 * quest signals prove the kill or clear takes the reward.
 *
 * <ul>
 *   <li><b>What qualifies</b> - only QuestSignals: a slain boss, a cleared
 *       dungeon, a won escapee camp event.</li>
 *   <li><b>Self bounties pay nothing</b> - same uuid or same IP as the
 *       poster never pays.</li>
 *   <li><b>Escrow in the saveddata</b> - points are spent at the post, items
 *       leave the hand; only a claim or a refund moves them again.</li>
 *   <li><b>Timed out means refunded</b> - 24h after posting, the escrow goes
 *       back to the poster through Deliveries.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Bounties {

    /** Open bounties per poster. */
    public static final int PER_HUNTER = 3;
    /** Open bounties server wide - a full board posts nothing. */
    public static final int GLOBAL = 50;
    /** Allowed range for escrowed points. */
    public static final int MIN_POINTS = 10, MAX_POINTS = 100_000;
    /** Lifetime from the post; refunded after that. */
    public static final long LIFETIME_MS = 24L * 60L * 60L * 1000L;
    /** Minimum gap between two posts by the same player (memory only). */
    private static final long POST_GAP_MS = 30_000L;
    /** Expiry sweep cadence, ticks. */
    private static final int SWEEP_TICKS = 400;

    /** uuid -> dungeon id of the camp that uuid last killed a member of. */
    private static final Map<UUID, String> LAST_CAMP = new LinkedHashMap<>();
    /**
     * uuid -> wall-clock millis of that player's last successful post. Only post writes it, after
     * the bounty is stored, so a failed attempt never starts the cooldown. The sweep prunes
     * entries older than POST_GAP_MS because they no longer block anything.
     */
    private static final Map<UUID, Long> LAST_POST = new HashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private Bounties() {}

    /** What a bounty may name: a boss, a dungeon, or an escapee camp. */
    public enum Kind { BOSS, DUNGEON, CAMP }

    /** A bounty target: its kind and the boss or dungeon id. */
    public record Target(Kind kind, String id) {

        /**
         * Dotted key, kind.id. A camp of a specific dungeon keeps kind.id
         * too; a camp of any dungeon is just 'camp'.
         */
        public String key() {
            // The key is the text shown in the list hover, and parse reads it back: "boss.<id>"
            // and "dungeon.<id>" hit the prefix branches, "camp" and "camp.<id>" the camp
            // branches.
            return switch (kind) {
                case BOSS -> "boss." + id;
                case DUNGEON -> "dungeon." + id;
                case CAMP -> id.isEmpty() ? "camp" : "camp." + id;
            };
        }

        /** Subject emitted with the bounty_claimed quest signal. */
        public String subject() {
            // Bosses and dungeons use the bare id. An any-camp target gives "escapee_camp", the
            // same subject that hear accepts from event_won. A camp of dungeon d gives
            // "escapee_camp:d".
            return kind == Kind.CAMP ? (id.isEmpty() ? "escapee_camp" : "escapee_camp:" + id) : id;
        }

        /** Parcel note argument: a '#'-prefixed translation key, or the raw id. */
        String nameArg() {
            return switch (kind) {
                case BOSS -> CreatureRegistry.type(id) == null ? id
                        : "#" + CreatureRegistry.type(id).getDescriptionId();
                // DUNGEON and a specific CAMP produce the same dungeon translation argument. Only
                // noteSuffix tells the parcel note that a camp was meant.
                case DUNGEON, CAMP -> id.isEmpty() ? "#message.slrdungeons.social.bounty.target.camp"
                        : "#dungeon.slrdungeons." + id;
            };
        }

        /** Display name of the target, in red. */
        public MutableComponent name() {
            MutableComponent base = switch (kind) {
                case BOSS -> CreatureRegistry.type(id) == null
                        ? Component.literal(id)
                        : CreatureRegistry.type(id).getDescription().copy();
                case DUNGEON -> Component.translatable("dungeon.slrdungeons." + id);
                case CAMP -> id.isEmpty()
                        ? Component.translatable("message.slrdungeons.social.bounty.target.camp")
                        : Component.translatable("message.slrdungeons.social.bounty.target.camp_of",
                                Component.translatable("dungeon.slrdungeons." + id));
            };
            return base.withStyle(ChatFormatting.RED);
        }

        /** Suffix for the received-parcel note keys: camp content stays camp content. */
        String noteSuffix() {
            // Only a camp tied to a dungeon gets "_camp", because its nameArg is just the dungeon
            // name. The any-camp target's nameArg already names the camp, so it keeps the plain
            // note key.
            return kind == Kind.CAMP && !id.isEmpty() ? "_camp" : "";
        }
    }

    /**
     * 'camp' = any camp, 'camp.&lt;dungeon&gt;' = that dungeon's camp (known
     * dungeons only), 'boss.' and 'dungeon.' prefixes pick the kind,
     * otherwise a boss id first, then a dungeon id.
     */
    @Nullable
    public static Target parse(String raw) {
        // Input is trimmed and lower-cased, so " Camp.X " is read as "camp.x".
        if (raw == null) return null;
        String word = raw.trim().toLowerCase(Locale.ROOT);
        if (word.equals("camp")) return new Target(Kind.CAMP, "");
        if (word.startsWith("camp.")) {
            String id = word.substring(5);
            // A specific camp is accepted only when ContentIndex knows the dungeon. Any other
            // "camp.<id>" yields null rather than falling back to a boss or dungeon lookup.
            return ContentIndex.dungeon(id).isPresent() ? new Target(Kind.CAMP, id) : null;
        }
        if (word.startsWith("boss.")) return boss(word.substring(5));
        if (word.startsWith("dungeon.")) return dungeon(word.substring(8));
        // A bare word that is both a boss id and a dungeon id resolves to the boss. The "dungeon."
        // prefix is the only way to name that dungeon.
        Target boss = boss(word);
        return boss != null ? boss : dungeon(word);
    }

    @Nullable
    private static Target boss(String id) {
        // Creatures below boss tier are rejected. The stored id comes from the definition that
        // find returned, not from the raw input.
        return CreatureRegistry.find(id).filter(def -> def.tier() == MobTier.BOSS)
                .<Target>map(def -> new Target(Kind.BOSS, def.id())).orElse(null);
    }

    @Nullable
    private static Target dungeon(String id) {
        return ContentIndex.dungeon(id).<Target>map(entry -> new Target(Kind.DUNGEON, entry.id())).orElse(null);
    }

    /** Tab completion words. */
    private static List<String> targetWords() {
        // Suggestions cover "camp", every boss id, every dungeon id and "camp.<id>" for each
        // dungeon. The "boss." and "dungeon." prefixed forms that parse also accepts are not
        // suggested.
        List<String> words = new ArrayList<>();
        words.add("camp");
        for (CreatureDefinition def : CreatureRegistry.all()) {
            if (def.tier() == MobTier.BOSS)
                words.add(def.id());
        }
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            words.add(entry.id());
            words.add("camp." + entry.id());
        }
        return words;
    }

    /** One open bounty with its escrow (see Board). */
    public static final class Bounty {
        final int id;
        final UUID poster;
        final String posterName;
        /**
         * Result of ipOf at post time; an empty string means the same-IP rule never fires against
         * this bounty.
         */
        final String posterIp;
        final Target target;
        /** Escrowed points - already spent by the poster. */
        final int points;
        /** Escrowed stacks - already taken from the hand. */
        final List<ItemStack> items;
        /**
         * Both are wall-clock milliseconds. At post time expiresAt is postedAt plus LIFETIME_MS,
         * and expire and the remaining-time displays compare only expiresAt.
         */
        final long postedAt;
        final long expiresAt;

        Bounty(int id, UUID poster, String posterName, String posterIp, Target target,
                int points, List<ItemStack> items, long postedAt, long expiresAt) {
            this.id = id;
            this.poster = poster;
            this.posterName = posterName;
            this.posterIp = posterIp;
            this.target = target;
            this.points = points;
            // List.copyOf makes the stored list unmodifiable, so later changes to the caller's
            // list do not reach the escrow.
            this.items = List.copyOf(items);
            this.postedAt = postedAt;
            this.expiresAt = expiresAt;
        }

        public int id() {
            return id;
        }

        public UUID poster() {
            return poster;
        }

        public Target target() {
            return target;
        }

        public int points() {
            return points;
        }
    }

    /** Outcome of a bounty action and the message to show. */
    public record Result(boolean ok, Component message) {}

    /** Listens to quest signals so proven kills and clears can claim bounties. */
    public static void install() {
        // hear is the only path shown from quest signals into claim. Without this registration,
        // kills and clears pay nothing and bounties just expire.
        QuestSignals.listen(Bounties::hear);
    }

    // ---- posting ----

    /**
     * Posts a bounty, escrowing either the main-hand stack or points
     * (one or the other, never both).
     */
    public static Result post(ServerPlayer poster, String rawTarget, int points, boolean fromHand) {
        MinecraftServer server = poster.getServer();
        // A missing server or a disabled BOUNTIES game rule rejects before any lookup. The rule
        // defaults to enabled when absent.
        if (server == null || !SlrGameRules.enabled(poster.level(), SlrGameRules.BOUNTIES, true))
            return fail("message.slrdungeons.social.bounty.off");
        Target target = parse(rawTarget);
        if (target == null)
            return fail("message.slrdungeons.social.bounty.unknown_target", rawTarget);

        Board board = Board.get(server);
        long now = System.currentTimeMillis();

        Long last = LAST_POST.get(poster.getUUID());
        // The remaining wait is rounded up to whole seconds. With a post 12,500 ms ago, 17,500 ms
        // remain and (17,500 + 999) / 1000 = 18.
        if (last != null && now - last < POST_GAP_MS)
            return fail("message.slrdungeons.social.bounty.too_soon",
                    (POST_GAP_MS - (now - last) + 999L) / 1000L);
        // Capacity checks run before any escrow, so a full board or a poster at PER_HUNTER open
        // bounties loses nothing.
        if (board.open.size() >= GLOBAL)
            return fail("message.slrdungeons.social.bounty.board_full", GLOBAL);
        long mine = board.open.stream().filter(b -> b.poster.equals(poster.getUUID())).count();
        if (mine >= PER_HUNTER)
            return fail("message.slrdungeons.social.bounty.too_many", PER_HUNTER);

        // Balance checks first, escrow second: early outs move nothing.
        List<ItemStack> items = new ArrayList<>();
        int escrowPoints = 0;
        // The hand path ignores the points argument, so a bounty escrows a stack or points, never
        // both.
        if (fromHand) {
            ItemStack held = poster.getMainHandItem();
            if (held.isEmpty())
                return fail("message.slrdungeons.social.bounty.empty_hand");
            items.add(held.copy());
            // The whole stack is copied into escrow and the hand is emptied. From here the board
            // is the only holder of that stack.
            poster.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        } else {
            // This range check repeats the limits of the command argument, so direct callers of
            // post are held to the same bounds.
            if (points < MIN_POINTS || points > MAX_POINTS)
                return fail("message.slrdungeons.social.bounty.points_range", MIN_POINTS, MAX_POINTS);
            int have = StoryHandler.points(poster);
            if (have < points)
                return fail("message.slrdungeons.social.bounty.too_poor", have);
            // Points are spent only after the balance check passed. escrowPoints stays 0 on the
            // hand path, which is what reward and the parcels read.
            StoryHandler.spendPoints(poster, points);
            escrowPoints = points;
        }

        // nextId is pre-incremented, so ids start at 1, matching the cancel and info arguments
        // that require at least 1. Because nextId is saved with the board, ids keep growing across
        // restarts.
        Bounty bounty = new Bounty(++board.nextId, poster.getUUID(), poster.getGameProfile().getName(),
                ipOf(poster), target, escrowPoints, items, now, now + LIFETIME_MS);
        board.open.add(bounty);
        board.setDirty();
        LAST_POST.put(poster.getUUID(), now);

        // The broadcast reaches every player and carries a button that runs the list command. The
        // poster also gets the returned Result with the new id.
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.slrdungeons.social.bounty.posted",
                                Component.literal(bounty.posterName).withStyle(ChatFormatting.WHITE),
                                target.name(), reward(bounty))
                        .withStyle(ChatFormatting.GOLD).append(Component.literal(" "))
                        .append(button("message.slrdungeons.social.bounty.button.list",
                                ClickEvent.Action.RUN_COMMAND, "/slrdungeons bounty list")),
                false);
        return new Result(true, Component.translatable(
                "message.slrdungeons.social.bounty.posted_self", bounty.id, target.name())
                .withStyle(ChatFormatting.GREEN));
    }

    /** The poster or an operator may cancel. Refund first: a failed refund keeps it open. */
    public static Result cancel(ServerPlayer who, int id, boolean operator) {
        MinecraftServer server = who.getServer();
        if (server == null)
            return fail("message.slrdungeons.social.bounty.no_such", id);
        Board board = Board.get(server);
        Bounty bounty = board.find(id);
        if (bounty == null)
            return fail("message.slrdungeons.social.bounty.no_such", id);
        if (!bounty.poster.equals(who.getUUID()) && !operator)
            return fail("message.slrdungeons.social.bounty.not_yours", id);
        // The refund runs before removal. If Deliveries throws, refund returns false, the bounty
        // and its escrow stay on the board, and the caller sees refund_failed.
        if (!refund(server, bounty, "message.slrdungeons.social.bounty.refund.cancelled"))
            return fail("message.slrdungeons.social.bounty.refund_failed", id);
        board.open.remove(bounty);
        board.setDirty();
        return new Result(true, Component.translatable(
                "message.slrdungeons.social.bounty.cancelled", id).withStyle(ChatFormatting.GRAY));
    }

    /** Sends the escrow back to the poster through Deliveries; false if the delivery failed. */
    private static boolean refund(MinecraftServer server, Bounty bounty, String noteKey) {
        try {
            // The parcel returns exactly the escrowed points and stacks. Its note arguments are
            // the bounty id and the target name argument, and the note key gains "_camp" for
            // dungeon camps.
            Deliveries.deliver(server, bounty.poster, new Deliveries.Parcel(
                    bounty.points, bounty.items, null,
                    noteKey + bounty.target.noteSuffix(), List.of(String.valueOf(bounty.id), bounty.target.nameArg())));
            return true;
        } catch (RuntimeException failed) {
            SlrLog.warn("social: refunding bounty #{} to {} failed: {}",
                    bounty.id, bounty.poster, failed.toString());
            return false;
        }
    }

    // ---- claiming: the proof-of-play gate ----

    /**
     * Turns a slain boss, a cleared dungeon (unless a raid suppresses the
     * clear) or a won escapee camp event into a claim.
     */
    private static void hear(ServerPlayer hunter, String signal, @Nullable String subject, int amount) {
        // Signals without a subject are dropped, as are all signals when the BOUNTIES game rule is
        // off, so no claim is attempted.
        if (subject == null || hunter.getServer() == null
                || !SlrGameRules.enabled(hunter.level(), SlrGameRules.BOUNTIES, true))
            return;
        switch (signal) {
            case "boss_slain" -> claim(hunter, Kind.BOSS, subject);
            case "dungeon_cleared" -> {
                // A dungeon clear that Raids reports as suppressed does not claim. Boss kills
                // inside the same run still claim through boss_slain.
                if (!Raids.suppressesClear(hunter, subject))
                    claim(hunter, Kind.DUNGEON, subject);
            }
            case "event_won" -> {
                if ("escapee_camp".equals(subject)) {
                    // The event subject carries no dungeon, so the dungeon comes from the hunter's
                    // last camp-member kill. With no record the id is "", which matches only
                    // any-camp bounties in claim.
                    String dungeon = LAST_CAMP.get(hunter.getUUID());
                    claim(hunter, Kind.CAMP, dungeon == null ? "" : dungeon);
                }
            }
            // Any other signal is ignored, including the bounty_claimed signal that claim emits
            // itself.
            default -> {
            }
        }
    }

    /**
     * Pay the hunter for every bounty that named this (kind, id) and was not
     * posted by them or from their IP. Returns how many bounties paid.
     */
    public static int claim(ServerPlayer hunter, Kind kind, String id) {
        MinecraftServer server = hunter.getServer();
        if (server == null) return 0;
        Board board = Board.get(server);
        if (board.open.isEmpty()) return 0;
        String ip = ipOf(hunter);
        List<Bounty> won = new ArrayList<>();
        boolean refusedOwn = false;
        // The first pass only collects. Removing paid bounties happens in the second loop over
        // won, so board.open is never changed while it is being iterated.
        for (Bounty bounty : board.open) {
            if (bounty.target.kind != kind)
                continue;
            // For camps, an any-camp bounty (empty id) matches every camp win, and a dungeon camp
            // bounty needs the same id. Example: bounties "camp" and "camp.d" with hunter id "d"
            // both match; with hunter id "" only "camp" does.
            boolean matches = kind == Kind.CAMP
                    ? bounty.target.id.isEmpty() || bounty.target.id.equals(id)
                    : bounty.target.id.equals(id);
            if (!matches)
                continue;
            // Self bounties pay nothing: same account or same IP counts as your own.
            if (bounty.poster.equals(hunter.getUUID()) || (!ip.isEmpty() && ip.equals(bounty.posterIp))) {
                refusedOwn = true;
            } else {
                won.add(bounty);
            }
        }
        // The "own bounty" notice appears only when every matching bounty was refused. If any
        // other bounty paid, it stays silent.
        if (refusedOwn && won.isEmpty())
            hunter.displayClientMessage(Component.translatable(
                    "message.slrdungeons.social.bounty.own").withStyle(ChatFormatting.GRAY), true);
        if (won.isEmpty())
            return 0;

        String name = hunter.getGameProfile().getName();
        int paid = 0;
        for (Bounty bounty : won) {
            try {
                // Each bounty pays separately, so one kill can collect several bounties on the
                // same target from different posters.
                Deliveries.deliver(server, hunter.getUUID(), new Deliveries.Parcel(
                        bounty.points, bounty.items, null,
                        "message.slrdungeons.social.bounty.paid" + bounty.target.noteSuffix(),
                        List.of(String.valueOf(bounty.id), bounty.target.nameArg(), bounty.posterName)));
            } catch (RuntimeException failed) {
                SlrLog.warn("social: paying bounty #{} to {} failed, left on the board: {}",
                        bounty.id, name, failed.toString());
                continue;
            }
            // Paid first, gone second: a failed delivery leaves the bounty open.
            board.open.remove(bounty);
            board.setDirty();
            paid++;
            // The poster is told only when online; offline posters learn nothing here beyond the
            // public broadcast.
            ServerPlayer poster = server.getPlayerList().getPlayer(bounty.poster);
            if (poster != null) {
                poster.sendSystemMessage(Component.translatable(
                        "message.slrdungeons.social.bounty.claimed_yours", bounty.target.name(),
                        Component.literal(name).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GOLD));
            }
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                    "message.slrdungeons.social.bounty.claimed",
                    Component.literal(name).withStyle(ChatFormatting.WHITE),
                    bounty.target.name(), reward(bounty)).withStyle(ChatFormatting.GOLD), false);
            // The quest signal and the leaderboard entry are sent once per paid bounty, after the
            // removal and the messages.
            QuestSignals.emit(hunter, "bounty_claimed", bounty.target.subject());
            Leaderboards.bountyClaimed(hunter);
        }
        return paid;
    }

    // ---- escapee camp tracking: memory only, a reboot forgets the camps ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCampMemberDeath(LivingDeathEvent event) {
        // Only server-side deaths of mobs carrying the camp-member tag count, and only when
        // SlrKills credits a player.
        if (!(event.getEntity() instanceof Mob mob) || !mob.getTags().contains("slrdungeons_camp_member")
                || mob.level().isClientSide())
            return;
        ServerPlayer hunter = SlrKills.credit(event);
        if (hunter == null)
            return;
        // The dungeon id comes from the mob's persistent data. A standard CompoundTag read gives
        // "" when the key is absent, which later acts as an any-camp claim.
        String dungeon = mob.getPersistentData().getString("slrdungeons_escaped");
        // Removing before putting moves the hunter to the end of the LinkedHashMap's insertion
        // order. A plain put on an existing key would keep its old place and could be evicted
        // first.
        LAST_CAMP.remove(hunter.getUUID());
        LAST_CAMP.put(hunter.getUUID(), dungeon);
        // The map holds at most 64 hunters; the entry at the head of the insertion order, the one
        // least recently updated, is dropped first.
        while (LAST_CAMP.size() > 64)
            LAST_CAMP.keySet().remove(LAST_CAMP.keySet().iterator().next());
    }

    // ---- the 24h clock ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The sweep runs every 400 server ticks, about every 20 seconds at the usual 20 ticks per
        // second, so expiry can lag by that much.
        if (server.getTickCount() % SWEEP_TICKS != 0)
            return;
        long now = System.currentTimeMillis();
        // Cooldowns are pruned on the same cadence as expiry. An entry whose gap has passed no
        // longer blocks post, so dropping it changes nothing.
        LAST_POST.values().removeIf(at -> now - at >= POST_GAP_MS);
        expire(server, now);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both maps are memory only; clearing them on stop lets the next server start with no
        // leftover cooldowns or camp records.
        LAST_POST.clear();
        LAST_CAMP.clear();
    }

    /**
     * Past-due bounties back to their posters; those whose refund fails
     * stay open and retry next sweep. Returns how many were refunded.
     */
    public static int expire(MinecraftServer server, long now) {
        Board board = Board.get(server);
        List<Bounty> gone = new ArrayList<>();
        for (Bounty bounty : board.open) {
            // Due bounties are collected first and removed afterwards, so the board list is not
            // changed during this loop.
            if (bounty.expiresAt <= now)
                gone.add(bounty);
        }
        if (gone.isEmpty())
            return 0;
        int refunded = 0;
        for (Bounty bounty : gone) {
            // A failed refund leaves the bounty open and due, so every later sweep retries it
            // until Deliveries accepts it.
            if (refund(server, bounty, "message.slrdungeons.social.bounty.refund.expired")) {
                board.open.remove(bounty);
                board.setDirty();
                refunded++;
            }
        }
        return refunded;
    }

    /** Everything open, oldest first. */
    public static List<Bounty> open(MinecraftServer server) {
        // Returns a snapshot copy; bounties are appended at post time, so the order is posting
        // order.
        return List.copyOf(Board.get(server).open);
    }

    /** What a bounty pays, in aqua: points, item stacks, or both. */
    static MutableComponent reward(Bounty bounty) {
        MutableComponent out = Component.empty();
        boolean any = false;
        // Zero points adds no points part. With 50 points and one stack of 3, the result is the
        // points text followed by ", 3x " and the stack's hover name.
        if (bounty.points > 0) {
            out.append(Component.translatable(
                    "message.slrdungeons.social.bounty.reward.points", bounty.points));
            any = true;
        }
        for (ItemStack stack : bounty.items) {
            if (any)
                out.append(Component.literal(", "));
            out.append(Component.literal(stack.getCount() + "x ")).append(stack.getHoverName());
            any = true;
        }
        return out.withStyle(ChatFormatting.AQUA);
    }

    /** A green clickable button; the tooltip shows the command. */
    private static MutableComponent button(String key, ClickEvent.Action action, String command) {
        return Component.translatable(key).withStyle(Style.EMPTY
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(action, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    private static Result fail(String key, Object... args) {
        return new Result(false, Component.translatable(key, args));
    }

    /** Numeric non-loopback IP or '' - '' skips the same-IP check. */
    static String ipOf(ServerPlayer player) {
        String ip;
        try {
            ip = player.getIpAddress();
        } catch (RuntimeException noConnection) {
            return "";
        }
        if (ip == null || ip.isBlank() || !(Character.isDigit(ip.charAt(0)) || ip.contains(":"))
                || ip.startsWith("127.") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1"))
            return "";
        return ip;
    }

    // ---- the /slrdungeons bounty command tree ----

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // A bare "bounty" runs list. post takes a target word and then either the literal "hand"
        // or a point count that brigadier already limits to MIN_POINTS..MAX_POINTS.
        return Commands.literal("bounty")
                .executes(Bounties::list)
                .then(Commands.literal("list").executes(Bounties::list))
                .then(Commands.literal("post")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(targetWords(), builder))
                                .then(Commands.literal("hand").executes(ctx -> post(ctx, true)))
                                .then(Commands.argument("points", IntegerArgumentType.integer(MIN_POINTS, MAX_POINTS))
                                        .executes(ctx -> post(ctx, false)))))
                .then(Commands.literal("cancel")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(ctx ->
                                say(ctx, cancel(ctx.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(ctx, "id"),
                                        ctx.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS))))))
                .then(Commands.literal("info")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(Bounties::info)));
    }

    /** Dev 'bounty expire': refunds every open bounty now. */
    public static LiteralArgumentBuilder<CommandSourceStack> devCommand() {
        return Commands.literal("bounty").then(Commands.literal("expire").executes(ctx -> {
            // Long.MAX_VALUE is at or past every expiresAt, so every open bounty is refunded at
            // once. Any whose refund fails stays open.
            int count = expire(ctx.getSource().getServer(), Long.MAX_VALUE);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "message.slrdungeons.dev.social.bounty.expired", count), true);
            return count;
        }));
    }

    private static int post(CommandContext<CommandSourceStack> ctx, boolean fromHand) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // On the hand path the points argument does not exist in the command tree, so 0 is passed
        // instead of reading it.
        return say(ctx, Bounties.post(player, StringArgumentType.getString(ctx, "target"),
                fromHand ? 0 : IntegerArgumentType.getInteger(ctx, "points"), fromHand));
    }

    /**
     * Converts a Result to brigadier's return value: 1 with a success message, or 0 with a failure
     * message.
     */
    private static int say(CommandContext<CommandSourceStack> ctx, Result result) {
        if (result.ok()) {
            ctx.getSource().sendSuccess(result::message, false);
            return 1;
        }
        ctx.getSource().sendFailure(result.message());
        return 0;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        List<Bounty> open = Bounties.open(source.getServer());
        // From the console self is null; bounty.poster.equals(null) is false, so no cancel buttons
        // are added.
        UUID self = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        long now = System.currentTimeMillis();
        source.sendSuccess(() -> Component.translatable(
                "message.slrdungeons.social.bounty.header", open.size(), GLOBAL)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        if (open.isEmpty())
            source.sendSuccess(() -> Component.translatable(
                    "message.slrdungeons.social.bounty.empty").withStyle(ChatFormatting.GRAY), false);
        for (Bounty bounty : open) {
            // Remaining time is floored to whole minutes and held at 0 once past due, since a due
            // bounty can stay listed until a sweep refunds it. Example: 90,500 ms left gives 1
            // minute, shown as 0 hours and 1 minute.
            long minutes = Math.max(0L, (bounty.expiresAt - now) / 60000L);
            // Clicking the target name runs 'bounty info <id>'.
            MutableComponent line = Component.literal("#" + bounty.id + " ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(bounty.target.name().withStyle(Style.EMPTY
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/slrdungeons bounty info " + bounty.id))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.translatable("message.slrdungeons.social.bounty.hover",
                                            bounty.target.key())))))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(reward(bounty))
                    .append(Component.translatable("message.slrdungeons.social.bounty.line_tail",
                            bounty.posterName, minutes / 60L, minutes % 60L)
                            .withStyle(ChatFormatting.GRAY));
            // The cancel button only suggests the command, so the poster still has to confirm it
            // by sending.
            if (bounty.poster.equals(self))
                line.append(Component.literal(" ")).append(button(
                        "message.slrdungeons.social.bounty.button.cancel",
                        ClickEvent.Action.SUGGEST_COMMAND, "/slrdungeons bounty cancel " + bounty.id));
            source.sendSuccess(() -> line, false);
        }
        source.sendSuccess(() -> button("message.slrdungeons.social.bounty.button.post",
                ClickEvent.Action.SUGGEST_COMMAND, "/slrdungeons bounty post "), false);
        // The command result is the number of listed bounties, so an empty board returns 0.
        return open.size();
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Bounty bounty = Board.get(source.getServer()).find(id);
        if (bounty == null) {
            source.sendFailure(Component.translatable(
                    "message.slrdungeons.social.bounty.no_such", id));
            return 0;
        }
        String how = switch (bounty.target.kind) {
            case BOSS -> "message.slrdungeons.social.bounty.how.boss";
            case DUNGEON -> "message.slrdungeons.social.bounty.how.dungeon";
            case CAMP -> "message.slrdungeons.social.bounty.how.camp";
        };
        // For a boss, the location is the dungeon from its creature definition, or "?" when the id
        // no longer resolves. Dungeon and camp targets reuse their own display name.
        Component where = switch (bounty.target.kind) {
            case BOSS -> CreatureRegistry.find(bounty.target.id)
                    .map(def -> (Component) Component.translatable("dungeon.slrdungeons." + def.dungeonId()))
                    .orElse(Component.literal("?"));
            default -> bounty.target.name();
        };
        // Same floored, non-negative minute count as the list lines.
        long minutes = Math.max(0L, (bounty.expiresAt - System.currentTimeMillis()) / 60000L);
        source.sendSuccess(() -> Component.translatable(
                "message.slrdungeons.social.bounty.info", bounty.id, bounty.target.name(),
                reward(bounty), bounty.posterName, minutes / 60L, minutes % 60L)
                .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.translatable(how, where).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** The board: open bounties, overworld-level saveddata. */
    static final class Board extends SavedData {
        private static final String NAME = "slrdungeons_bounties";

        /**
         * Last id handed out; saved so ids are not reused after a restart.
         */
        int nextId;
        final List<Bounty> open = new ArrayList<>();

        static Board get(MinecraftServer server) {
            // computeIfAbsent loads the saved board from overworld storage or creates an empty
            // one, so every caller on the server shares a single Board instance.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Board::new, Board::load), NAME);
        }

        @Nullable
        Bounty find(int id) {
            for (Bounty bounty : open) {
                if (bounty.id == id)
                    return bounty;
            }
            return null;
        }

        private static Board load(CompoundTag tag, HolderLookup.Provider registries) {
            Board board = new Board();
            // A missing tag reads as 0, so a fresh board starts its ids at 1.
            board.nextId = tag.getInt("next_id");
            ListTag list = tag.getList("open", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                Kind kind;
                // Kinds are stored by enum constant name, so renaming a constant makes load skip
                // every saved bounty of that kind.
                try {
                    kind = Kind.valueOf(e.getString("kind"));
                } catch (IllegalArgumentException unknown) {
                    continue; // unknown kind: skip the entry
                }
                // An entry without a poster UUID is skipped, since refunds and the self check both
                // need it.
                if (!e.hasUUID("poster"))
                    continue;
                board.open.add(new Bounty(e.getInt("id"), e.getUUID("poster"), e.getString("poster_name"),
                        e.getString("poster_ip"), new Target(kind, e.getString("target")),
                        e.getInt("points"), Deliveries.readStacks(e.getList("items", Tag.TAG_COMPOUND), registries),
                        e.getLong("posted"), e.getLong("expires")));
            }
            return board;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Each open bounty is written with its full escrow. An any-camp target writes an empty
            // "target" string, which load turns back into the any-camp target.
            tag.putInt("next_id", nextId);
            ListTag list = new ListTag();
            for (Bounty bounty : open) {
                CompoundTag e = new CompoundTag();
                e.putInt("id", bounty.id);
                e.putUUID("poster", bounty.poster);
                e.putString("poster_name", bounty.posterName);
                e.putString("poster_ip", bounty.posterIp);
                e.putString("kind", bounty.target.kind.name());
                e.putString("target", bounty.target.id);
                e.putInt("points", bounty.points);
                e.put("items", Deliveries.writeStacks(bounty.items, registries));
                e.putLong("posted", bounty.postedAt);
                e.putLong("expires", bounty.expiresAt);
                list.add(e);
            }
            tag.put("open", list);
            return tag;
        }
    }
}
