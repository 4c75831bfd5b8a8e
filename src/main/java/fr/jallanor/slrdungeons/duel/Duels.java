package fr.jallanor.slrdungeons.duel;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrCommandAccess;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.endgame.monarch.BlockUndo;
import fr.jallanor.slrdungeons.endgame.monarch.Spoils;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.social.title.TitleDisplay;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.util.ShadowMonarchManager;

/**
 * <p>Player duels: challenges and their replies, the arena each duel is fought
 * in, the countdown, the capped fight with its clock, the draw by health share
 * when time runs out, the return of both hunters afterwards, and the rating
 * that results.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Duels {

    /** The longest an unanswered challenge waits (30 seconds). */
    public static final int CHALLENGE_TICKS = 600;
    /** Minimum ticks between two challenges sent by the same hunter. */
    public static final int CHALLENGE_COOLDOWN_TICKS = 200;
    /** The countdown before the fight begins. */
    public static final int COUNTDOWN_TICKS = 100;
    /** The clock, once the fight begins (3 minutes). */
    public static final int FIGHT_TICKS = 3600;
    /** Default share of max health one blow from the opponent may take. */
    public static final int DEFAULT_HIT_CAP_PERCENT = 34;

    /** Least share of max health a blow from the opponent deals. */
    public static final int HIT_FLOOR_PERCENT = 2;

    /** Title granted for winning a rated duel. */
    public static final String TITLE_DUELIST = "duelist";
    /** Title held by the rating leader. */
    public static final String TITLE_CHAMPION = "duel_champion";

    /** Where a hunter was standing before they were taken into the arena (CompoundTag). */
    static final String TAG_RETURN = "slrdungeons_duel_return";

    /** Stacks kept for a player to be handed back later. */
    static final String TAG_STASH = "slrdungeons_duel_stash";

    /** How long the arena chunks may take to load before the duel is cancelled (30 seconds). */
    private static final int PREPARE_LIMIT = 600;
    /** Ticks between duel updates. */
    private static final int POLL = 10;
    /** Chunk ticket radius held around an arena. */
    private static final int TICKET_RADIUS = 2;
    /** How far from her mark a hunter may drift during the countdown before being teleported back. */
    private static final double HOLD_DISTANCE = 1.5;
    /** Health shares closer than this are judged a draw. */
    private static final double DRAW_MARGIN = 0.005D;

    /** Keeps the arena chunks loaded while a duel runs. */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("slrdungeons_duel", Comparator.comparingLong(ChunkPos::toLong));

    // Duel lifecycle -------------------------------------------------------------------

    enum Phase {
        /** Waiting for the arena chunks to load, then building the arena. */
        PREPARING,
        /** Both hunters held at their marks before the fight. */
        COUNTDOWN,
        /** The fight, with the 3 minute clock. */
        FIGHTING,
        /** The outcome is known; the duel is finished on the next poll. */
        DECIDED,
    }

    /** One duel in play. */
    static final class Duel {
        final long id;
        /**
         * A slot of -1 marks a test duel, which has no arena and is never ticked.
         */
        final int slot;
        final BlockPos centre;
        final UUID first;
        final UUID second;
        final String firstName;
        final String secondName;
        /** Whether the result moves ratings. */
        boolean rated;

        /**
         * Only the poll moves PREPARING to COUNTDOWN to FIGHTING; decide, cancel, the timeout draw
         * and onDeath set DECIDED.
         */
        Phase phase = Phase.PREPARING;
        /** Game time the current phase began. */
        long since;
        /** Undo record of the built arena; null until it is built. */
        @Nullable
        BlockUndo undo;
        /** Whether both hunters have been moved into the arena. */
        boolean entered;
        /** Who lost, once decided. */
        @Nullable
        UUID loser;
        /** True when the fight closed on the health draw. */
        boolean draw;
        /** Why it ended, as a key for the log and the messages. */
        String reason = "";
        /** The last whole second put on screen, so it is only sent when it changes. */
        int shownSecond = -1;

        Duel(final long id, final int slot, final BlockPos centre,
             final ServerPlayer first, final ServerPlayer second, final boolean rated) {
            this.id = id;
            this.slot = slot;
            this.centre = centre;
            this.first = first.getUUID();
            this.second = second.getUUID();
            this.firstName = first.getGameProfile().getName();
            this.secondName = second.getGameProfile().getName();
            this.rated = rated;
        }

        /** @return the other duelist. */
        UUID opponent(final UUID of) {
            // Any id that is not the first is taken to be the second.
            return of.equals(first) ? second : first;
        }

        /** @return the stored name of a duelist. */
        String nameOf(final UUID of) {
            return of.equals(first) ? firstName : secondName;
        }
    }

    /** A challenge awaiting its accept or its expiry. */
    record Challenge(UUID from, String fromName, UUID to, String toName, long expires) {
    }

    /** What a challenge, accept, decline or forfeit did, in the words to repeat. */
    public record Outcome(boolean ok, Component message) {
    }

    /** What one blow does to a pool, and whether it takes the fight with it. */
    public record Blow(float damage, boolean decisive) {
    }

    /**
     * Insertion order, so duels are polled and described oldest first.
     */
    private static final Map<Long, Duel> DUELS = new LinkedHashMap<>();
    /** The duel id of each hunter in one. */
    private static final Map<UUID, Long> DUEL_OF = new HashMap<>();
    /** Outstanding challenges, one per challenger. */
    private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
    /** When each challenger last raised one, for the cooldown. */
    private static final Map<UUID, Long> LAST_SENT = new HashMap<>();
    /** Hunters whose death drops are stashed instead of dropped. */
    private static final Set<UUID> STASHING = new java.util.HashSet<>();
    private static long nextId;

    private Duels() {
    }

    // Pure rules -----------------------------------------------------------------------

    /**
     * <p>The damage a hit actually does. A hit from the opponent is clamped
     * between the floor and the cap, both taken as shares of max health. A hit
     * that would empty health and absorption is cut down to leave one point and
     * marked as deciding the fight.</p>
     *
     * @param amount the damage that would have been dealt.
     * @param health the struck pool when the hit lands.
     * @param absorption the struck pool's absorption buffer.
     * @param maxHealth the struck pool's ceiling, for the cap and the floor.
     * @param capPercent the share of the pool one blow may take (5..100).
     * @param fromOpponent whether the hit came from the opponent, and so is capped and floored.
     * @return what to deal in its place, and whether it settles it.
     */
    public static Blow shape(final float amount, final float health, final float absorption,
                             final float maxHealth, final int capPercent, final boolean fromOpponent) {
        float dealt = Math.max(0.0F, amount);
        if (fromOpponent && dealt > 0.0F && maxHealth > 0.0F) {
            // The cap is clamped to 5..100 again here, so any percent gives a usable share. With
            // maxHealth 20 and the default 34, cap = 6.8 and floor = 0.4: a blow of 10 lands as
            // 6.8, a blow of 0.1 as 0.4.
            float cap = maxHealth * Math.max(5, Math.min(100, capPercent)) / 100.0F;
            float floor = maxHealth * HIT_FLOOR_PERCENT / 100.0F;
            dealt = Math.max(floor, Math.min(cap, dealt));
        }
        // A blow that would empty health plus absorption is cut to leave exactly one point and is
        // reported as decisive. Example: health 5, absorption 1, blow 6.8 becomes 5 and decides
        // the fight. When the pool is already at one point or less the damage becomes zero.
        if (dealt > 0.0F && dealt >= health + absorption) {
            return new Blow(Math.max(0.0F, health + absorption - 1.0F), true);
        }
        return new Blow(dealt, false);
    }

    /**
     * <p>The draw by health. Each pool is taken as its share of its own
     * ceiling.</p>
     *
     * @param firstHealth the first hunter's health.
     * @param firstMax her ceiling.
     * @param secondHealth the second's health.
     * @param secondMax his ceiling.
     * @return 1 when the first hunter stands fuller, -1 when the second does, 0 for a draw within the margin.
     */
    public static int judge(final float firstHealth, final float firstMax, final float secondHealth,
                            final float secondMax) {
        // A ceiling of zero or less counts as an empty pool instead of being divided by.
        double first = firstMax <= 0.0F ? 0.0D : (double) firstHealth / firstMax;
        double second = secondMax <= 0.0F ? 0.0D : (double) secondHealth / secondMax;
        // Health is compared as a share of each ceiling, so 10 of 20 and 15 of 30 are both 0.5 and
        // draw. Shares within half a percent also draw, e.g. 0.500 against 0.504.
        if (Math.abs(first - second) < DRAW_MARGIN) {
            return 0;
        }
        return first > second ? 1 : -1;
    }

    /** @return the hit cap from the game rule, clamped to 5..100. */
    public static int hitCap(@Nullable final Level level) {
        return Math.max(5, Math.min(100,
                SlrGameRules.count(level, SlrGameRules.DUEL_HIT_CAP_PERCENT, DEFAULT_HIT_CAP_PERCENT)));
    }

    // Queries --------------------------------------------------------------------------

    /** @return whether the hunter is in a duel. */
    public static boolean engaged(@Nullable final Player player) {
        return player != null && DUEL_OF.containsKey(player.getUUID());
    }

    /** @return the number of duels in play. */
    public static int running() {
        return DUELS.size();
    }

    @Nullable
    private static Duel duelOf(final Player player) {
        Long id = DUEL_OF.get(player.getUUID());
        return id == null ? null : DUELS.get(id);
    }

    private static Outcome no(final String key, final Object... args) {
        return new Outcome(false, Component.translatable("message.slrdungeons.duel.cannot." + key, args));
    }

    private static String name(final Player player) {
        return player.getGameProfile().getName();
    }

    // Challenge. ------------------------------------------------------------------------

    /**
     * <p>Records a challenge and tells the challenged, who may accept by
     * command or click.</p>
     */
    public static Outcome challenge(final ServerPlayer from, final ServerPlayer to) {
        MinecraftServer server = from.getServer();
        if (server == null || !SlrGameRules.enabled(server.overworld(), SlrGameRules.DUELS, true)) {
            return no("off");
        }
        if (!SlrCommandAccess.playersMay(from.createCommandSourceStack())) {
            return no("closed");
        }
        if (from.getUUID().equals(to.getUUID())) {
            return no("self");
        }
        long now = server.getTickCount();
        Long last = LAST_SENT.get(from.getUUID());
        // A stored time ahead of now is not taken as a cooldown. The seconds left round up: 150
        // ticks left gives (150 + 19) / 20 = 8.
        if (last != null && now >= last && now - last < CHALLENGE_COOLDOWN_TICKS) {
            return no("cooldown", (CHALLENGE_COOLDOWN_TICKS - (now - last) + 19) / 20);
        }
        String busy = DuelGuards.busy(from);
        if (busy != null) {
            return no(busy, name(from));
        }
        busy = DuelGuards.busy(to);
        if (busy != null) {
            return no(busy, name(to));
        }
        // Keyed by the challenger, so a new challenge from the same hunter replaces her earlier
        // one.
        CHALLENGES.put(from.getUUID(),
                new Challenge(from.getUUID(), name(from), to.getUUID(), name(to), now + CHALLENGE_TICKS));
        // The cooldown starts only once a challenge is recorded; attempts refused above do not
        // start it.
        LAST_SENT.put(from.getUUID(), now);
        to.sendSystemMessage(invitation(name(from), DuelRatings.get(server).rating(from.getUUID())));
        to.playNotifySound(ModSounds.FX_CHIME.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
        SlrLog.debug("duel: {} challenged {}", name(from), name(to));
        return new Outcome(true,
                Component.translatable("message.slrdungeons.duel.sent", name(to), CHALLENGE_TICKS / 20));
    }

    /**
     * <p>The invitation line, with clickable accept and decline buttons that
     * run the reply command against the named challenger.</p>
     */
    static Component invitation(final String fromName, final int rating) {
        Component accept = Component.translatable("message.slrdungeons.duel.invite.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/slrdungeons duel accept " + fromName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.slrdungeons.duel.invite.accept.hover", fromName))));
        Component decline = Component.translatable("message.slrdungeons.duel.invite.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/slrdungeons duel decline " + fromName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.slrdungeons.duel.invite.decline.hover"))));
        return Component.translatable("message.slrdungeons.duel.invite", fromName, rating,
                CHALLENGE_TICKS / 20, accept, decline).withStyle(ChatFormatting.GOLD);
    }

    /** @return the outstanding challenge she has been sent, newest first, matching the named challenger when one is given. */
    @Nullable
    private static Challenge incoming(final ServerPlayer to, @Nullable final String fromName, final long now) {
        Challenge best = null;
        for (Challenge challenge : CHALLENGES.values()) {
            // Expired challenges are skipped here even before expireChallenges removes them on the
            // next poll.
            if (!challenge.to().equals(to.getUUID()) || challenge.expires() <= now) {
                continue;
            }
            // Names are matched ignoring case, as typed in the reply command.
            if (fromName != null && !challenge.fromName().equalsIgnoreCase(fromName)) {
                continue;
            }
            // Every challenge lives CHALLENGE_TICKS, so the latest expiry is the newest challenge.
            if (best == null || challenge.expires() > best.expires()) {
                best = challenge;
            }
        }
        return best;
    }

    /** Accepts a named challenge, or the newest one. */
    public static Outcome accept(final ServerPlayer to, @Nullable final String fromName) {
        MinecraftServer server = to.getServer();
        if (server == null) {
            return no("off");
        }
        Challenge found = incoming(to, fromName, server.getTickCount());
        if (found == null) {
            return no("no_challenge");
        }
        // The challenge is removed before the checks below, so an accept that fails still uses it
        // up and a new challenge is needed.
        CHALLENGES.remove(found.from());
        if (!SlrGameRules.enabled(server.overworld(), SlrGameRules.DUELS, true)) {
            return no("off");
        }
        ServerPlayer from = server.getPlayerList().getPlayer(found.from());
        if (from == null) {
            return no("gone", found.fromName());
        }
        String busy = DuelGuards.busy(to);
        if (busy != null) {
            return no(busy, name(to));
        }
        busy = DuelGuards.busy(from);
        if (busy != null) {
            return no(busy, name(from));
        }
        Outcome started = start(from, to, true);
        if (started.ok()) {
            from.sendSystemMessage(Component.translatable("message.slrdungeons.duel.accepted", name(to))
                    .withStyle(ChatFormatting.GOLD));
        }
        return started;
    }

    /** Declines a named challenge, or the newest one, and tells the challenger. */
    public static Outcome decline(final ServerPlayer to, @Nullable final String fromName) {
        MinecraftServer server = to.getServer();
        // found is non-null only when server is, so the lookup below always has a server.
        Challenge found = server == null ? null : incoming(to, fromName, server.getTickCount());
        if (found == null) {
            return no("no_challenge");
        }
        CHALLENGES.remove(found.from());
        ServerPlayer from = server.getPlayerList().getPlayer(found.from());
        if (from != null) {
            from.sendSystemMessage(Component.translatable("message.slrdungeons.duel.declined", name(to))
                    .withStyle(ChatFormatting.GRAY));
        }
        return new Outcome(true,
                Component.translatable("message.slrdungeons.duel.declined_done", found.fromName()));
    }

    /** Quits her own duel: a forfeit once in the arena, a withdrawal before. */
    public static Outcome forfeit(final ServerPlayer player) {
        Duel duel = duelOf(player);
        // Test duels (slot -1) cannot be quit here.
        if (duel == null || duel.slot < 0) {
            return no("not_in_duel");
        }
        // Before the arena is entered nobody has been moved, so the duel is cancelled unrated.
        // Once inside, quitting is a loss, closed on the next poll.
        if (!duel.entered) {
            cancel(player.getServer().overworld(), duel, "withdrawn");
            return new Outcome(true, Component.translatable("message.slrdungeons.duel.cancelled.withdrawn"));
        }
        decide(duel, player.getUUID(), "forfeit");
        return new Outcome(true, Component.translatable("message.slrdungeons.duel.forfeited"));
    }

    // Starting. -------------------------------------------------------------------------

    /**
     * <p>Claims a free arena slot and begins the duel in
     * {@link Phase#PREPARING}. The arena itself is built later, once its chunks
     * are loaded.</p>
     *
     * @param rated whether the result moves ratings.
     */
    public static Outcome start(final ServerPlayer first, final ServerPlayer second, final boolean rated) {
        if (first.getUUID().equals(second.getUUID())) {
            return no("self");
        }
        if (engaged(first)) {
            return no("already", name(first));
        }
        if (engaged(second)) {
            return no("already", name(second));
        }
        int slot = freeSlot();
        if (slot < 0) {
            // 8 is the number of arena slots, as in freeSlot.
            return no("full", 8);
        }
        MinecraftServer server = first.getServer();
        ServerLevel overworld = server.overworld();
        // Ids start at 1 and only grow, so an id never names two duels while the server runs.
        Duel duel = new Duel(++nextId, slot, DuelArena.centre(slot), first, second, rated);
        duel.since = server.getTickCount();
        DUELS.put(duel.id, duel);
        DUEL_OF.put(duel.first, duel.id);
        DUEL_OF.put(duel.second, duel.id);
        // Every other challenge to or from either duelist is dropped, so neither can be drawn into
        // a second duel from it.
        CHALLENGES.values().removeIf(c -> involves(c, duel.first) || involves(c, duel.second));

        ChunkPos chunk = new ChunkPos(duel.centre);
        // Keeps the chunks around the arena centre loaded; finish and onServerStopping remove the
        // ticket with the same arguments.
        overworld.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
        for (ServerPlayer duelist : List.of(first, second)) {
            duelist.sendSystemMessage(Component.translatable("message.slrdungeons.duel.preparing",
                    name(duelist == first ? second : first)).withStyle(ChatFormatting.AQUA));
        }
        SlrLog.debug("duel: {} ({} vs {}) in slot {}, rated {}", duel.id, duel.firstName, duel.secondName, slot, rated);
        return new Outcome(true,
                Component.translatable("message.slrdungeons.duel.starting", duel.firstName, duel.secondName));
    }

    private static boolean involves(final Challenge challenge, final UUID hunter) {
        return challenge.from().equals(hunter) || challenge.to().equals(hunter);
    }

    private static int freeSlot() {
        Set<Integer> used = new HashSet<>();
        for (Duel duel : DUELS.values()) {
            used.add(duel.slot);
        }
        // Eight arena slots; the lowest free one is used. Test duels hold slot -1 and never take
        // one.
        for (int slot = 0; slot < 8; slot++) {
            if (!used.contains(slot)) {
                return slot;
            }
        }
        return -1;
    }

    // Running. --------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Nothing pending means no work, checked before the poll interval.
        if (DUELS.isEmpty() && CHALLENGES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // With POLL 10, duels and challenges are updated twice a second.
        if (now % POLL != 0) {
            return;
        }
        expireChallenges(server, now);

        ServerLevel overworld = server.overworld();
        // Iterates a copy because finish and cancel remove the duel from DUELS during the loop.
        for (Duel duel : new ArrayList<>(DUELS.values())) {
            if (duel.slot < 0) {
                continue; // test duels have no arena and are not ticked
            }
            switch (duel.phase) {
                case PREPARING -> prepareTick(overworld, duel, now);
                case COUNTDOWN -> countdownTick(overworld, duel, now);
                case FIGHTING -> fightTick(overworld, duel, now);
                // A duel decided since the last poll, by an event, a forfeit or the clock, is
                // closed here.
                case DECIDED -> finish(overworld, duel, null);
                default -> {
                }
            }
        }
    }

    private static void expireChallenges(final MinecraftServer server, final long now) {
        CHALLENGES.values().removeIf(challenge -> {
            if (challenge.expires() > now) {
                return false;
            }
            ServerPlayer from = server.getPlayerList().getPlayer(challenge.from());
            if (from != null) {
                from.sendSystemMessage(Component.translatable("message.slrdungeons.duel.expired", challenge.toName())
                        .withStyle(ChatFormatting.GRAY));
            }
            return true;
        });
        // The cooldown map is pruned only past 64 entries; entries whose cooldown has passed, or
        // whose time lies ahead of now, are dropped.
        if (LAST_SENT.size() > 64) {
            LAST_SENT.values().removeIf(at -> now < at || now - at >= CHALLENGE_COOLDOWN_TICKS);
        }
    }

    /**
     * Waits for the chunks around the arena to load, then builds it and takes
     * both hunters in. Cancels when either hunter is gone or dead, when the
     * chunks take too long, or when the build fails.
     */
    private static void prepareTick(final ServerLevel level, final Duel duel, final long now) {
        ServerPlayer first = online(level, duel.first);
        ServerPlayer second = online(level, duel.second);
        // A missing or dead hunter before entry calls the duel off unrated.
        if (first == null || second == null || !first.isAlive() || !second.isAlive()) {
            cancel(level, duel, "called_off");
            return;
        }
        ChunkPos chunk = new ChunkPos(duel.centre);
        // All 3x3 chunks around the centre must be loaded before the arena is built.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.hasChunk(chunk.x + dx, chunk.z + dz)) {
                    // keep waiting for the chunks, up to the limit
                    if (now - duel.since <= PREPARE_LIMIT) {
                        return;
                    }
                    // Past PREPARE_LIMIT ticks since the duel started, it is cancelled as failed.
                    cancel(level, duel, "failed");
                    return;
                }
            }
        }
        // The arena is built before anyone is moved; a null undo record means the build failed and
        // both hunters are still where they stood.
        BlockUndo undo = DuelArena.build(level, duel.centre);
        if (undo == null) {
            cancel(level, duel, "failed");
            return;
        }
        duel.undo = undo;
        enter(level, duel, first, true);
        enter(level, duel, second, false);
        // Set only after both are moved, so damage and death events before this point treat the
        // duel as not yet in the arena.
        duel.entered = true;
        DuelState.bind(duel.first, duel.second);
        duel.phase = Phase.COUNTDOWN;
        // since now measures the countdown.
        duel.since = now;
    }

    private static void countdownTick(final ServerLevel level, final Duel duel, final long now) {
        ServerPlayer first = online(level, duel.first);
        ServerPlayer second = online(level, duel.second);
        if (first == null || second == null) {
            // When both are gone, the first hunter is named the loser.
            decide(duel, first == null ? duel.first : duel.second, "disconnect");
            return;
        }
        hold(level, duel, first, true);
        hold(level, duel, second, false);

        long elapsed = now - duel.since;
        if (elapsed >= COUNTDOWN_TICKS) {
            duel.phase = Phase.FIGHTING;
            duel.since = now;
            for (ServerPlayer duelist : List.of(first, second)) {
                EventSupport.title(duelist,
                        Component.translatable("event.slrdungeons.duel.fight")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), null);
                duelist.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.PLAYERS, 0.7F, 1.3F);
            }
            return;
        }
        // Seconds left round up: elapsed 0 shows 5, elapsed 90 shows 1.
        int left = (int) ((COUNTDOWN_TICKS - elapsed + 19) / 20);
        // Each second spans two polls, so the title and pulse go out only when the number changes.
        if (left != duel.shownSecond) {
            duel.shownSecond = left;
            for (ServerPlayer duelist : List.of(first, second)) {
                EventSupport.title(duelist, Component.literal(Integer.toString(left))
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.translatable("event.slrdungeons.duel.versus",
                                duel.nameOf(duel.opponent(duelist.getUUID()))));
                duelist.playNotifySound(ModSounds.FX_PULSE.value(), SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        }
    }

    /**
     * <p>The watch over a running fight: a hunter who leaves the arena loses,
     * shadows brought out are dismissed, mobs inside are removed, and the
     * clock is judged by health when it runs out.</p>
     */
    private static void fightTick(final ServerLevel level, final Duel duel, final long now) {
        ServerPlayer first = online(level, duel.first);
        ServerPlayer second = online(level, duel.second);
        if (first == null || second == null) {
            decide(duel, first == null ? duel.first : duel.second, "disconnect");
            return;
        }
        for (ServerPlayer duelist : List.of(first, second)) {
            // Being in another level counts as leaving the arena.
            if (duelist.level() != level || !DuelArena.inside(duel.centre,
                    duelist.getX(), duelist.getY(), duelist.getZ())) {
                decide(duel, duelist.getUUID(), "strayed");
                return;
            }
            // shadows summoned during the fight are sent away again
            if (!ShadowLegion.outShadows(duelist).isEmpty()) {
                // No return record is passed, so shadows brought out during the fight are not
                // summoned again on return.
                dismissShadows(duelist, null);
            }
        }
        // Mobs inside are removed every poll, besides being kept from joining in onJoin.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, DuelArena.box(duel.centre))) {
            mob.discard();
        }

        if (now - duel.since >= FIGHT_TICKS) {
            int verdict = judge(first.getHealth(), first.getMaxHealth(),
                    second.getHealth(), second.getMaxHealth());
            // A draw has no loser, so DECIDED is set here directly instead of through decide.
            if (verdict == 0) {
                duel.draw = true;
                duel.reason = "timeout";
                duel.phase = Phase.DECIDED;
            } else {
                // A positive verdict means the first hunter stands fuller, so the second loses.
                decide(duel, verdict > 0 ? duel.second : duel.first, "timeout");
            }
        }
    }

    /**
     * <p>Returns a hunter to her mark when she has moved too far from it or
     * left the arena's level.</p>
     */
    private static void hold(final ServerLevel level, final Duel duel,
                             final ServerPlayer duelist, final boolean first) {
        Vec3 mark = DuelArena.mark(duel.centre, first);
        // Squared distances are compared: 1.5 blocks becomes 2.25.
        if (duelist.level() != level || duelist.position().distanceToSqr(mark) > HOLD_DISTANCE * HOLD_DISTANCE) {
            duelist.teleportTo(level, mark.x, mark.y, mark.z, DuelArena.markYaw(first), 0.0F);
            // Clearing the fall distance keeps the pull back from landing as fall damage.
            duelist.fallDistance = 0.0F;
        }
    }

    @Nullable
    private static ServerPlayer online(final ServerLevel level, final UUID id) {
        return level.getServer().getPlayerList().getPlayer(id);
    }

    // Entering and leaving. -------------------------------------------------------------

    /**
     * Takes a hunter into the arena: saves where to return her, dismounts her,
     * dismisses her shadows, clears her effects, fills her health and food,
     * and puts her at her mark.
     */
    private static void enter(final ServerLevel level, final Duel duel,
                              final ServerPlayer duelist, final boolean first) {
        // The return record is written first, so it holds her state from before the duel; her
        // mount, shadows, effects, health and food are all changed below.
        CompoundTag back = writeReturn(duelist);
        duelist.stopRiding();
        // Passing the record lists the shadows dismissed now, so restore can summon them again.
        dismissShadows(duelist, back);
        duelist.removeAllEffects();
        duelist.setHealth(duelist.getMaxHealth());
        // 20 is a full food bar.
        duelist.getFoodData().setFoodLevel(20);
        duelist.getFoodData().setSaturation(5.0F);
        Vec3 mark = DuelArena.mark(duel.centre, first);
        duelist.teleportTo(level, mark.x, mark.y, mark.z, DuelArena.markYaw(first), 0.0F);
        duelist.fallDistance = 0.0F;
    }

    private static CompoundTag writeReturn(final ServerPlayer duelist) {
        CompoundTag back = new CompoundTag();
        back.putString("dim", duelist.level().dimension().location().toString());
        back.putDouble("x", duelist.getX());
        back.putDouble("y", duelist.getY());
        back.putDouble("z", duelist.getZ());
        back.putFloat("yaw", duelist.getYRot());
        back.putFloat("pitch", duelist.getXRot());
        back.putFloat("health", duelist.getHealth());
        back.putInt("food", duelist.getFoodData().getFoodLevel());
        back.putFloat("saturation", duelist.getFoodData().getSaturationLevel());
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : duelist.getActiveEffects()) {
            effects.add(effect.save());
        }
        back.put("effects", effects);
        // Stored in the persisted compound that onLogin and onRespawn read back, so a hunter who
        // leaves or dies is still returned later.
        persisted(duelist).put(TAG_RETURN, back);
        return back;
    }

    /**
     * <p>Dismisses every shadow the hunter has out.</p>
     *
     * @param back the return record to list the dismissed shadows in, so they can be
     *             summoned again on return, or null to not record them.
     */
    private static void dismissShadows(final ServerPlayer duelist, @Nullable final CompoundTag back) {
        if (ShadowLegion.outShadows(duelist).isEmpty()) {
            return;
        }
        if (back != null) {
            ListTag ids = new ListTag();
            // Only entries that are out are listed; raised shadows not out are left alone.
            for (CompoundTag entry : ShadowLegion.raisedEntries(duelist)) {
                if (ShadowLegion.isOut(duelist, entry)) {
                    ids.add(StringTag.valueOf(entry.getString("id")));
                }
            }
            back.put("shadows", ids);
        }
        ShadowLegion.dismissAll(duelist);
        // shadows still out after that are dismissed by their type
        for (Entity left : ShadowLegion.outShadows(duelist)) {
            String type = left.getPersistentData().getString("sl_shadow_type");
            if (!type.isEmpty()) {
                ShadowMonarchManager.dismissShadowType(duelist, type);
            }
        }
    }

    /**
     * <p>Puts a hunter back where she stood, with her effects, health, food
     * and shadows. Returns false when there is nothing saved.</p>
     */
    public static boolean restore(final ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        if (!persisted.contains(TAG_RETURN, Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag back = persisted.getCompound(TAG_RETURN);
        // The record is removed before anything else, so a record returns a hunter at most once,
        // even when the server check below stops it.
        persisted.remove(TAG_RETURN);
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        player.stopRiding();
        ResourceLocation dim = ResourceLocation.tryParse(back.getString("dim"));
        ServerLevel target = dim == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        // An unreadable or unloaded dimension sends her to the overworld spawn instead.
        if (target == null) {
            // the saved dimension is unknown: fall back to the world spawn
            target = server.overworld();
            BlockPos spawn = target.getSharedSpawnPos();
            player.teleportTo(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        } else {
            player.teleportTo(target, back.getDouble("x"), back.getDouble("y"), back.getDouble("z"),
                    back.getFloat("yaw"), back.getFloat("pitch"));
        }
        player.fallDistance = 0.0F;
        player.removeAllEffects();
        ListTag effects = back.getList("effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
            if (effect != null) {
                player.addEffect(effect);
            }
        }
        float health = back.getFloat("health");
        // A saved health of zero or less gives full health; a larger one is capped at her current
        // ceiling.
        player.setHealth(health > 0.0F ? Math.min(health, player.getMaxHealth()) : player.getMaxHealth());
        // Without a saved food level, food and saturation are left as they are.
        if (back.contains("food", Tag.TAG_ANY_NUMERIC)) {
            player.getFoodData().setFoodLevel(back.getInt("food"));
            player.getFoodData().setSaturation(back.getFloat("saturation"));
        }
        // summon the dismissed shadows again and refund the mana it cost
        ListTag shadows = back.getList("shadows", Tag.TAG_STRING);
        // The mana each summon costs is measured and given back, so getting her shadows back costs
        // nothing.
        for (int i = 0; i < shadows.size(); i++) {
            double before = SoloCraftCompat.getCurrentMana(player);
            ShadowLegion.summon(player, shadows.getString(i));
            double spent = before - SoloCraftCompat.getCurrentMana(player);
            if (spent > 0.0D) {
                SoloCraftCompat.restoreMana(player, spent);
            }
        }
        return true;
    }

    // Deciding and finishing. -----------------------------------------------------------

    /** Names the loser once; later calls are ignored. */
    static void decide(final Duel duel, final UUID loser, final String reason) {
        // The first verdict stands: a later blow, death or timeout cannot change the loser or the
        // reason. The duel is closed on the next poll.
        if (duel.phase == Phase.DECIDED) {
            return;
        }
        duel.loser = loser;
        duel.reason = reason;
        duel.phase = Phase.DECIDED;
    }

    /** Ends a duel without a loser and without rating it. */
    private static void cancel(final ServerLevel level, final Duel duel, final String reason) {
        // Unlike decide, this closes the duel at once and overrides any earlier verdict.
        duel.rated = false;
        duel.loser = null;
        duel.draw = false;
        duel.reason = reason;
        duel.phase = Phase.DECIDED;
        finish(level, duel, null);
    }

    /**
     * <p>Closes a duel whatever its ending: returns whoever is still online
     * and alive and hands them their drops, stashes the drops of the others,
     * rates it, and takes the arena down with its chunk ticket. A duel already
     * closed is not finished twice.</p>
     *
     * @param leaving a hunter who is leaving the server; she is not returned now, her drops are stashed.
     */
    static void finish(final ServerLevel level, final Duel duel, @Nullable final UUID leaving) {
        // Removing first makes any second call a no-op.
        if (DUELS.remove(duel.id) == null) {
            return;
        }
        DUEL_OF.remove(duel.first);
        DUEL_OF.remove(duel.second);
        DuelState.release(duel.first, duel.second);

        // gather the drops while the arena is still standing
        Map<UUID, List<ItemStack>> dropped = duel.entered && duel.slot >= 0
                ? collectDrops(level, duel) : Map.of();

        // Rated only when both were moved into the arena and there is a verdict; cancel clears
        // loser and draw, so a cancelled duel never rates.
        boolean rated = duel.rated && duel.entered && (duel.draw || duel.loser != null);
        for (UUID id : List.of(duel.first, duel.second)) {
            ServerPlayer duelist = online(level, id);
            List<ItemStack> theirs = dropped.getOrDefault(id, List.of());
            // A hunter leaving, offline or dead is not returned now; her return record stays for
            // onLogin or onRespawn.
            if (duelist == null || id.equals(leaving) || duelist.isDeadOrDying()) {
                // leaving or dead: her drops are stashed for later
                if (duelist != null && !theirs.isEmpty()) {
                    stash(duelist, theirs);
                }
                continue;
            }
            // A duel closed before entry moved nobody, so there is nothing to restore.
            if (duel.entered) {
                restore(duelist);
            }
            Spoils.give(duelist, new ArrayList<>(theirs));
            if (!rated) {
                duelist.sendSystemMessage(
                        Component.translatable("message.slrdungeons.duel.cancelled." + (duel.reason.isEmpty()
                                        ? "called_off" : duel.reason))
                                .withStyle(ChatFormatting.GRAY));
            }
        }
        if (rated) {
            rate(level.getServer(), duel);
        }
        // Taken down only after the drops are gathered; undo is null when the arena was never
        // built.
        if (duel.undo != null) {
            DuelArena.takeDown(level, duel.centre, duel.undo);
        }
        // Test duels never took a ticket.
        if (duel.slot >= 0) {
            ChunkPos chunk = new ChunkPos(duel.centre);
            level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
        }
        SlrLog.debug("duel: {} ended ({}, loser {}, draw {}, rated {})", duel.id, duel.reason,
                duel.loser == null ? "-" : duel.nameOf(duel.loser), duel.draw, rated);
    }

    /**
     * Takes every item entity in the arena, assigned to its owning duelist or
     * else the nearest one, and discards every experience orb.
     */
    private static Map<UUID, List<ItemStack>> collectDrops(final ServerLevel level, final Duel duel) {
        Map<UUID, List<ItemStack>> out = new HashMap<>();
        AABB box = DuelArena.box(duel.centre);
        // A stack owned by either duelist goes to her, any other to the nearest duelist. Stacks
        // are copied before their entity is discarded.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            Entity owner = item.getOwner();
            UUID to = owner != null && (owner.getUUID().equals(duel.first) || owner.getUUID().equals(duel.second))
                    ? owner.getUUID() : nearestDuelist(level, duel, item.position());
            if (!item.getItem().isEmpty()) {
                out.computeIfAbsent(to, k -> new ArrayList<>()).add(item.getItem().copy());
            }
            item.discard();
        }
        // Experience orbs are discarded, not handed back.
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box)) {
            orb.discard();
        }
        return out;
    }

    private static UUID nearestDuelist(final ServerLevel level, final Duel duel, final Vec3 at) {
        ServerPlayer first = online(level, duel.first);
        ServerPlayer second = online(level, duel.second);
        if (first == null) {
            return duel.second;
        }
        if (second == null) {
            return duel.first;
        }
        // Ties go to the first hunter; when one is offline the other takes every stack.
        return first.position().distanceToSqr(at) <= second.position().distanceToSqr(at)
                ? duel.first : duel.second;
    }

    // Rating. ---------------------------------------------------------------------------

    private static void rate(final MinecraftServer server, final Duel duel) {
        DuelRatings data = DuelRatings.get(server);
        // A draw still needs two sides: the first hunter takes the winner's place and the second
        // the loser's, with the draw flag passed along. The change's first values belong to the
        // winner argument, its second to the loser.
        UUID winner = duel.draw ? duel.first : duel.opponent(duel.loser);
        UUID loser = duel.draw ? duel.second : duel.loser;
        DuelRatings.Change change = data.record(winner, duel.nameOf(winner),
                loser, duel.nameOf(loser), duel.draw);
        // Marked dirty so the new ratings are saved.
        data.setDirty();

        Component reason = Component.translatable("message.slrdungeons.duel.reason." + duel.reason);
        ServerPlayer won = server.getPlayerList().getPlayer(winner);
        ServerPlayer lost = server.getPlayerList().getPlayer(loser);
        if (duel.draw) {
            if (won != null) {
                won.sendSystemMessage(Component.translatable("message.slrdungeons.duel.draw", duel.nameOf(loser),
                                reason, change.firstAfter(), signed(change.firstAfter() - change.firstBefore()))
                        .withStyle(ChatFormatting.YELLOW));
            }
            if (lost != null) {
                lost.sendSystemMessage(Component.translatable("message.slrdungeons.duel.draw", duel.nameOf(winner),
                                reason, change.secondAfter(), signed(change.secondAfter() - change.secondBefore()))
                        .withStyle(ChatFormatting.YELLOW));
            }
        } else {
            if (won != null) {
                won.sendSystemMessage(Component.translatable("message.slrdungeons.duel.won", duel.nameOf(loser),
                                reason, change.firstAfter(), signed(change.firstAfter() - change.firstBefore()))
                        .withStyle(ChatFormatting.GOLD));
                won.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
                HunterTitles.grant(won, TITLE_DUELIST);
                QuestSignals.emit(won, "duel_won", loser.toString(), 1);
            }
            if (lost != null) {
                lost.sendSystemMessage(Component.translatable("message.slrdungeons.duel.lost", duel.nameOf(winner),
                                reason, change.secondAfter(), signed(change.secondAfter() - change.secondBefore()))
                        .withStyle(ChatFormatting.RED));
            }
        }
        // The leader is checked after every rated duel.
        crown(server, data);
    }

    /**
     * <p>Grants the champion title to the rating leader and records a new
     * champion, telling them when they take it.</p>
     */
    static void crown(final MinecraftServer server, final DuelRatings data) {
        UUID leader = data.leader();
        if (leader == null) {
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayer(leader);
        if (online != null) {
            // The title is granted whenever the leader is online, even if she holds it already;
            // the message goes out only when the champion changes.
            HunterTitles.grant(online, TITLE_CHAMPION);
        }
        if (leader.equals(data.champion)) {
            return;
        }
        data.champion = leader;
        data.setDirty();
        if (online != null) {
            online.sendSystemMessage(Component.translatable("message.slrdungeons.duel.champion")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    private static String signed(final int delta) {
        // Always signed: 12 gives "+12", -7 gives "-7", 0 gives "+0".
        return String.format(Locale.ROOT, "%+d", delta);
    }

    // Events: the rules of a duel. ------------------------------------------------------

    /**
     * <p>A hunter in the arena takes no damage outside the fight, and during
     * it only from herself, her opponent or sources without an entity.</p>
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(final LivingIncomingDamageEvent event) {
        // Highest priority, so a blocked hit is cancelled before other handlers act on it.
        if (DUEL_OF.isEmpty() || !(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Duel duel = duelOf(victim);
        if (duel == null || !duel.entered) {
            return;
        }
        // Damage that bypasses invulnerability, such as falling out of the world, is never
        // blocked.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // During the countdown and after the verdict nothing hurts a hunter in the arena.
        if (duel.phase != Phase.FIGHTING) {
            event.setCanceled(true);
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // Her own damage and damage with no entity behind it pass; only a third entity's hit is
        // cancelled.
        if (attacker != null && !attacker.getUUID().equals(victim.getUUID())
                && !attacker.getUUID().equals(duel.opponent(victim.getUUID()))) {
            event.setCanceled(true);
        }
    }

    /**
     * <p>Caps each hit and settles a blow that would take the fight. It runs
     * at both the highest and the lowest priority, so changes made by other
     * handlers in between are shaped again.</p>
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamageFirst(final LivingDamageEvent.Pre event) {
        shapeEvent(event);
    }

    /** @see #onDamageFirst */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageLast(final LivingDamageEvent.Pre event) {
        shapeEvent(event);
    }

    public static void shapeEvent(final LivingDamageEvent.Pre event) {
        if (DUEL_OF.isEmpty() || !(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Duel duel = duelOf(victim);
        DamageSource source = event.getSource();
        if (duel == null || !duel.entered || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        if (duel.phase == Phase.DECIDED) {
            // after the verdict only the loser takes damage, and it cannot kill her
            boolean deciding = victim.getUUID().equals(duel.loser);
            // Shaped with a 100 percent cap and not as from the opponent, so only the one-point
            // cut applies and the loser cannot be killed.
            event.setNewDamage(deciding ? shape(event.getNewDamage(), victim.getHealth(),
                    victim.getAbsorptionAmount(), victim.getMaxHealth(), 100, false).damage() : 0.0F);
            return;
        }
        if (duel.phase != Phase.FIGHTING) {
            event.setNewDamage(0.0F);
            return;
        }
        Entity attacker = source.getEntity();
        // Only the opponent's hits are capped and floored; other damage keeps its amount but still
        // cannot kill.
        boolean fromOpponent = attacker != null && attacker.getUUID().equals(duel.opponent(victim.getUUID()));
        Blow blow = shape(event.getNewDamage(), victim.getHealth(), victim.getAbsorptionAmount(),
                victim.getMaxHealth(), hitCap(victim.level()), fromOpponent);
        event.setNewDamage(blow.damage());
        if (blow.decisive()) {
            // "defeated" when the opponent dealt the blow, "fell" otherwise.
            decide(duel, victim.getUUID(), fromOpponent ? "defeated" : "fell");
        }
    }

    /**
     * <p>Handles a hunter's death during a duel. Before the arena is entered
     * the duel is called off. Damage that bypasses invulnerability is a real
     * death: she loses and her drops are stashed. Any other death is cancelled
     * and counted as a defeat.</p>
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(final LivingDeathEvent event) {
        if (DUEL_OF.isEmpty() || !(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Duel duel = duelOf(victim);
        if (duel == null || duel.slot < 0) {
            return;
        }
        // Before the arena is entered the death goes ahead; the duel is marked decided, unrated
        // and without a loser, and closed on the next poll.
        if (!duel.entered) {
            duel.rated = false;
            duel.reason = "called_off";
            duel.phase = Phase.DECIDED;
            return;
        }
        // Such a death is let through; the STASHING flag makes onDrops keep her drops instead of
        // scattering them.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            STASHING.add(victim.getUUID());
            decide(duel, victim.getUUID(), "fell");
            return;
        }
        // Any other death is cancelled and she is left at one point as the loser.
        event.setCanceled(true);
        victim.setHealth(1.0F);
        decide(duel, victim.getUUID(), "defeated");
    }

    /** Whatever fell in this death is stashed to be given back rather than dropped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(final LivingDropsEvent event) {
        // Lowest priority, so drops added by other handlers are stashed too. remove both checks
        // and clears the flag, so only this one death's drops are kept.
        if (!(event.getEntity() instanceof ServerPlayer victim) || !STASHING.remove(victim.getUUID())) {
            return;
        }
        List<ItemStack> kept = new ArrayList<>();
        for (var drop : event.getDrops()) {
            if (!drop.getItem().isEmpty()) {
                kept.add(drop.getItem());
            }
        }
        stash(victim, kept);
        event.setCanceled(true);
    }

    /** Appends stacks to the duel stash on the player's data. */
    private static void stash(final ServerPlayer player, final List<ItemStack> stacks) {
        CompoundTag persisted = persisted(player);
        // An existing stash is appended to; the list is put back because a missing stash comes as
        // a fresh list.
        ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                stash.add(stack.save(player.registryAccess()));
            }
        }
        persisted.put(TAG_STASH, stash);
    }

    /** Hands the stash back through the shared return rule and clears it. */
    private static void giveStash(final ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        if (!persisted.contains(TAG_STASH, Tag.TAG_LIST)) {
            return;
        }
        ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
        // Cleared before the items are handed out, so a stash is given back once. Entries that
        // fail to parse are skipped.
        persisted.remove(TAG_STASH);
        List<ItemStack> back = new ArrayList<>();
        for (int i = 0; i < stash.size(); i++) {
            ItemStack.parse(player.registryAccess(), stash.getCompound(i)).ifPresent(back::add);
        }
        Spoils.restore(player, back);
    }

    /** Blocks of a built arena cannot be broken. */
    @SubscribeEvent
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (!DUELS.isEmpty() && inAnyRing(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Nor can anything be placed inside one. */
    @SubscribeEvent
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (!DUELS.isEmpty() && inAnyRing(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    private static boolean inAnyRing(final LevelAccessor level, final BlockPos pos) {
        // Arenas are built in the overworld only, so other levels are never protected.
        if (!(level instanceof ServerLevel serverLevel) || serverLevel.dimension() != Level.OVERWORLD) {
            return false;
        }
        for (Duel duel : DUELS.values()) {
            // only an arena that has been built is protected
            if (duel.undo != null && DuelArena.contains(duel.centre, pos)) {
                return true;
            }
        }
        return false;
    }

    /** Mobs may not join the level inside a built arena. */
    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        // Only server-side joins in the overworld are checked.
        if (DUELS.isEmpty() || event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (event.getLevel().dimension() != Level.OVERWORLD) {
            return;
        }
        for (Duel duel : DUELS.values()) {
            if (duel.undo != null && DuelArena.box(duel.centre).contains(mob.position())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // Player lifecycle. -----------------------------------------------------------------

    /** Challenges to or from the player are dropped; a duel in the arena is lost by the one leaving. */
    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();
        // Both her own challenge and challenges sent to her are dropped.
        CHALLENGES.remove(id);
        CHALLENGES.values().removeIf(challenge -> challenge.to().equals(id));

        Duel duel = duelOf(player);
        if (duel == null || duel.slot < 0) {
            return;
        }
        ServerLevel overworld = player.getServer().overworld();
        if (!duel.entered) {
            // not in the arena yet: call the duel off
            cancel(overworld, duel, "called_off");
            return;
        }
        // She loses and the duel closes at once; as the leaving hunter she is not returned and her
        // drops are stashed. Her return record stays for onLogin.
        decide(duel, id, "disconnect");
        finish(overworld, duel, id);
    }

    /**
     * <p>On login, returns a hunter whose duel ended while she was away,
     * hands back her stash, and re-grants the champion title to its
     * holder.</p>
     */
    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) {
            return;
        }
        // A hunter still in a duel is not returned; a dead one is returned on respawn instead.
        if (!engaged(player) && !player.isDeadOrDying() && restore(player)) {
            player.sendSystemMessage(Component.translatable("message.slrdungeons.duel.returned")
                    .withStyle(ChatFormatting.GRAY));
        }
        // When she logs in dead, the stash waits for respawn.
        if (!player.isDeadOrDying()) {
            giveStash(player);
        }
        DuelRatings data = DuelRatings.get(player.getServer());
        if (player.getUUID().equals(data.champion)) {
            HunterTitles.grant(player, TITLE_CHAMPION);
        }
    }

    /** On respawn, returns a hunter not in a duel and hands back her stash. */
    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A flag left by a death whose drops never reached onDrops is cleared here.
        STASHING.remove(player.getUUID());
        if (!engaged(player)) {
            restore(player);
        }
        giveStash(player);
    }

    /** Marks the champion title as rare. */
    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        TitleDisplay.markRare(TITLE_CHAMPION);
    }

    /**
     * <p>Takes every arena down at server stop so none is left standing into
     * the next boot, and clears all duel state.</p>
     */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        // Nobody is returned here; return records stay on the players and onLogin brings them back
        // later.
        for (Duel duel : DUELS.values()) {
            if (duel.undo != null) {
                DuelArena.takeDown(overworld, duel.centre, duel.undo);
            }
            if (duel.slot >= 0) {
                ChunkPos chunk = new ChunkPos(duel.centre);
                overworld.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
            }
        }
        // All duel state lives in memory and starts empty on the next boot.
        DUELS.clear();
        DUEL_OF.clear();
        CHALLENGES.clear();
        LAST_SENT.clear();
        STASHING.clear();
        DuelState.clear();
    }

    /** Cancels the player's duel without rating it. */
    public static Outcome stop(final ServerPlayer player) {
        Duel duel = duelOf(player);
        if (duel == null || duel.slot < 0) {
            return no("not_in_duel");
        }
        // Unrated, unlike a forfeit inside the arena.
        cancel(player.getServer().overworld(), duel, "stopped");
        return new Outcome(true, Component.translatable("message.slrdungeons.duel.cancelled.stopped"));
    }

    /** @return status lines for the duels in play. */
    public static List<Component> describe(final MinecraftServer server) {
        List<Component> lines = new ArrayList<>();
        long now = server.getTickCount();
        // 8 is the arena slot count.
        lines.add(Component.literal(DUELS.size() + " duel(s) of 8"
                        + ", " + CHALLENGES.size() + " challenge(s) pending, "
                        + DuelState.fighters() + " hunter(s) in a ring")
                .withStyle(ChatFormatting.GOLD));
        for (Duel duel : DUELS.values()) {
            lines.add(Component.literal("#" + duel.id + " slot " + duel.slot + ": " + duel.firstName
                            + " vs " + duel.secondName + " - " + duel.phase + " for "
                            + ((now - duel.since) / 20) + "s" + (duel.rated ? "" : " (unrated)"))
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    // Test support: duels bound directly, without an arena or ticking.

    /** Binds two players as a fighting, unrated duel without an arena. */
    public static void bindForTest(final ServerPlayer first, final ServerPlayer second) {
        // Slot -1 keeps this duel out of ticking, forfeit, stop, death and logout handling, and it
        // takes no chunk ticket.
        Duel duel = new Duel(++nextId, -1, first.blockPosition(), first, second, false);
        duel.entered = true;
        duel.phase = Phase.FIGHTING;
        DUELS.put(duel.id, duel);
        DUEL_OF.put(duel.first, duel.id);
        DUEL_OF.put(duel.second, duel.id);
        DuelState.bind(duel.first, duel.second);
    }

    /** @return whether the player's duel is decided with her as the loser. */
    public static boolean lostForTest(final Player player) {
        Duel duel = duelOf(player);
        return duel != null && duel.phase == Phase.DECIDED && player.getUUID().equals(duel.loser);
    }

    /** Drops a test player's duel binding without side effects. */
    public static void releaseForTest(final Player player) {
        Duel duel = duelOf(player);
        if (duel == null) {
            return;
        }
        // Skips finish: nobody is returned and nothing is rated or stashed.
        DUELS.remove(duel.id);
        DUEL_OF.remove(duel.first);
        DUEL_OF.remove(duel.second);
        DuelState.release(duel.first, duel.second);
    }

    // IO. -------------------------------------------------------------------------------

    /** @return the PlayerPersisted compound the duel data rides in. */
    static CompoundTag persisted(final Player player) {
        CompoundTag data = player.getPersistentData();
        // Created on demand, so writers always get a compound that is stored in the player's data.
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
