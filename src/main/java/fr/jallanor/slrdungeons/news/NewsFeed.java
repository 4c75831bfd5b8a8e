/*
 * Turns game events into journal entries kept in NewsData and turns those entries back into chat
 * lines. World hooks stamp an entry with the given level's game time and append it unfiltered
 * through recordWorld. Personal hooks stamp with the overworld's time, pass through
 * recordPersonal's repeat filter and report whether the entry landed. On the reading side, pageFor
 * merges the world list with one player's entries, describe lists world entries under a heading,
 * and render maps each entry category to a translatable, coloured line whose arguments come from
 * the entry's subject, rank, position and numbers.
 */
package fr.jallanor.slrdungeons.news;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.guild.HunterAssociation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/**
 * The adventurer journal — server-side hooks.
 *
 * <p>World events are recorded once and read by every player. Personal events write through
 * [#recordPersonal], straight into [NewsData].
 */
public final class NewsFeed {
    /** Window (60 s) within which two entries of the same kind count as repeats. */
    static final long REPEAT_TICKS = 20L * 60;

    /** No more than this many fresh entries of the same kind within [#REPEAT_TICKS]. */
    static final int BURST = 4;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private NewsFeed() {}

    // --------------------------------------------------------------------------------------------- world

    public static void gateAppeared(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos) {
        // Each world hook follows this shape: the time comes from the level passed in, and the
        // rank is stored as its id string, which render later turns back into a name and a colour.
        recordWorld(level, NewsEntry.gate(level.getGameTime(), dungeonId, rank.id(), pos));
    }

    public static void redGateOpened(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos) {
        recordWorld(level, NewsEntry.redGate(level.getGameTime(), dungeonId, rank.id(), pos));
    }

    public static void dungeonBroke(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos, int released) {
        recordWorld(level, NewsEntry.dungeonBreak(level.getGameTime(), dungeonId, rank.id(), pos, released));
    }

    public static void jejuRose(ServerLevel level, BlockPos centre) {
        recordWorld(level, NewsEntry.jejuRose(level.getGameTime(), centre));
    }

    public static void jejuKingWoke(ServerLevel level, BlockPos centre) {
        recordWorld(level, NewsEntry.jejuAwakened(level.getGameTime(), centre));
    }

    public static void famousHunterAnswered(ServerLevel level, String entityTypeId, DungeonRank breakRank,
            BlockPos pos) {
        // The entity type id is kept as a string; render resolves it through the entity registry
        // in hunterName and falls back to the raw text.
        recordWorld(level, NewsEntry.famousHunter(level.getGameTime(), entityTypeId, breakRank.id(), pos));
    }

    /** World-quest events — everyone reads them. */
    public static void goldenGateOpened(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos) {
        recordWorld(level, NewsEntry.goldenGate(level.getGameTime(), dungeonId, rank.id(), pos));
    }

    public static void escapeeCampFormed(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos,
            int members) {
        recordWorld(level, NewsEntry.escapeeCamp(level.getGameTime(), dungeonId, rank.id(), pos, members));
    }

    public static void escapeeCampCleared(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos) {
        recordWorld(level, NewsEntry.campCleared(level.getGameTime(), dungeonId, rank.id(), pos));
    }

    public static void invasionAnnounced(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos,
            int minutes) {
        recordWorld(level, NewsEntry.invasion(level.getGameTime(), dungeonId, rank.id(), pos, minutes));
    }

    public static void invasionRepelled(ServerLevel level, String dungeonId, DungeonRank rank, BlockPos pos) {
        recordWorld(level, NewsEntry.invasionRepelled(level.getGameTime(), dungeonId, rank.id(), pos));
    }

    /** A guild's place in the league changed; {@code player} for a players' guild. */
    public static void leaguePositionChanged(ServerLevel level, String guild, boolean player, int before, int after) {
        // Both places are stored; render's LEAGUE case compares them to choose the colour.
        recordWorld(level, NewsEntry.league(level.getGameTime(), guild, player, before, after));
    }

    public static void gateClaimed(ServerLevel level, HunterAssociation.Guild guild, DungeonRank rank, BlockPos pos) {
        // Only the guild's name is stored, and render shows it as literal text rather than a
        // translation key.
        recordWorld(level, NewsEntry.gateClaimed(level.getGameTime(), guild.name(), rank.id(), pos));
    }

    public static void claimTeamReturned(ServerLevel level, String guild, DungeonRank rank, BlockPos pos,
            boolean success, int returned, int total) {
        recordWorld(level, NewsEntry.claimTeam(level.getGameTime(), guild, rank.id(), pos, success, returned, total));
    }

    private static void recordWorld(ServerLevel level, NewsEntry entry) {
        // World entries skip the repeat filter that personal entries go through, so every call
        // here adds an entry.
        NewsData.get(level).addWorld(entry);
    }

    // -------------------------------------------------------------------------------------------- personal

    /** Returns whether the line was written. */
    public static boolean dungeonCleared(ServerPlayer player, String dungeonId, DungeonRank rank, long seconds) {
        // Clamping before the cast keeps a negative duration at 0 and stops a huge one wrapping to
        // a negative int; for example -5 becomes 0 and 3,000,000,000 becomes 2147483647. A stored
        // 0 later renders as the untimed form of the line.
        return recordPersonal(player, NewsEntry.cleared(now(player), dungeonId, rank.id(),
            (int) Math.min(Integer.MAX_VALUE, Math.max(0, seconds))));
    }

    public static boolean breakCleared(ServerPlayer player, String dungeonId, DungeonRank rank, BlockPos where) {
        return recordPersonal(player, NewsEntry.breakCleared(now(player), dungeonId, rank.id(), where));
    }

    public static boolean shadowPromoted(ServerPlayer owner, String gradeId, String creatureId) {
        return recordPersonal(owner, NewsEntry.shadowPromoted(now(owner), gradeId, creatureId));
    }

    public static boolean monarchTierReached(ServerPlayer player, String tierName) {
        return recordPersonal(player, NewsEntry.monarchTier(now(player), tierName));
    }

    public static boolean godSlain(ServerPlayer player, String bossId, String dungeonId, DungeonRank rank) {
        return recordPersonal(player, NewsEntry.godSlain(now(player), bossId, dungeonId, rank.id()));
    }

    public static boolean famousHunterHelped(ServerPlayer player, String entityTypeId, DungeonRank rank,
            BlockPos where) {
        return recordPersonal(player, NewsEntry.famousHelped(now(player), entityTypeId, rank.id(), where));
    }

    /** Hired hunters back from an expedition, with the crystals they brought. */
    public static boolean expeditionReturned(ServerPlayer player, String dungeonId, boolean success, int survived,
            int sent, DungeonRank crystalRank, int crystals) {
        // The crystal rank, not a dungeon rank, becomes the entry's rank; render's EXPEDITION case
        // shows it after the three counts and colours the line by the success flag.
        return recordPersonal(player,
            NewsEntry.expedition(now(player), dungeonId, crystalRank.id(), success, survived, sent, crystals));
    }

    /** The line carries the objective itself: its dungeon, or else its rank and required count. */
    public static boolean contractCompleted(ServerPlayer player, String objectiveId, String dungeonId, String rank,
            int required) {
        // Rank arrives as a plain string here; contractDone later picks the rank-and-count form
        // only when the stored dungeon part is empty.
        return recordPersonal(player,
            NewsEntry.contractDone(now(player), objectiveId, dungeonId, rank, required));
    }

    public static boolean worldQuest(ServerPlayer player, String kind, String questId) {
        // render's worldQuest reads the subject as kind/questId and splits it at the first slash,
        // so a slash inside kind would shift text into the quest id.
        return recordPersonal(player, NewsEntry.worldQuest(now(player), kind, questId));
    }

    private static long now(ServerPlayer player) {
        // The world day, not the dimension's: the log is one timeline whatever dimension wrote in it.
        return player.server.overworld().getGameTime();
    }

    /**
     * Writes a personal entry unless it repeats recent ones. Within [#REPEAT_TICKS], an exact
     * duplicate (same kind, subject and rank) is dropped outright; other entries of the same kind
     * stop landing once [#BURST] of them are already there.
     */
    static boolean recordPersonal(ServerPlayer player, NewsEntry entry) {
        // The same NewsData that pageFor reads, taken from the player's current level.
        NewsData data = NewsData.get(player.serverLevel());
        int recent = 0;
        // Every earlier personal entry of this player is scanned on each write, so the cost grows
        // with the stored log.
        for (NewsEntry earlier : data.personalOf(player.getUUID())) {
            // Only same-category entries less than REPEAT_TICKS older count. With a new entry at
            // tick 5000, one at 3900 (1100 apart) counts and one at 3800 (1200 apart) is skipped.
            // An earlier entry stamped later than the new one gives a negative gap and also
            // counts.
            if (earlier.category() != entry.category() || entry.time() - earlier.time() >= REPEAT_TICKS) {
                continue;
            }
            // An exact repeat is refused at once, even when fewer than BURST similar entries
            // exist.
            if (earlier.subject().equals(entry.subject()) && earlier.rank().equals(entry.rank())) {
                return false;
            }
            recent++;
        }
        // Four different same-kind entries in the last minute make the fifth fail; with three,
        // this one lands and makes four.
        if (recent >= BURST) {
            return false;
        }
        // Written only after the whole scan passed, so a refused entry leaves the log untouched.
        data.addPersonal(player.getUUID(), entry);
        return true;
    }

    // -------------------------------------------------------------------------------------------- reading

    /** The journal an adventurer is given as he opens it: the world's entries and his own, newest first.
     *
     * <p>Built on each call, not cached. */
    public static List<NewsEntry> pageFor(ServerPlayer player) {
        NewsData data = NewsData.get(player.serverLevel());
        // A fresh list, so adding the personal entries and sorting never alter the list world()
        // returned.
        List<NewsEntry> merged = new ArrayList<>(data.world());
        merged.addAll(data.personalOf(player.getUUID()));
        // List.sort is stable, so entries sharing a tick keep world entries ahead of personal
        // ones.
        merged.sort(Comparator.comparingLong(NewsEntry::time).reversed());
        return merged;
    }

    /** A heading followed by the world's news only, newest first. */
    public static List<Component> describe(ServerLevel overworld) {
        List<Component> lines = new ArrayList<>();
        // The heading always comes first, so the result is never empty.
        lines.add(Component.translatable("screen.slrdungeons.journal").withStyle(ChatFormatting.GOLD));
        List<NewsEntry> entries = new ArrayList<>(NewsData.get(overworld).world());
        entries.sort(Comparator.comparingLong(NewsEntry::time).reversed());
        // With no entries the placeholder follows the heading and the loop below adds nothing.
        if (entries.isEmpty()) {
            lines.add(Component.translatable("screen.slrdungeons.journal.empty").withStyle(ChatFormatting.GRAY));
        }
        for (NewsEntry entry : entries) {
            lines.add(render(entry));
        }
        return lines;
    }

    /**
     * A switch expression over the category enum with no default must cover every constant, so
     * adding a category fails to compile until it gets a case here. Each case picks a translation
     * key, passes the entry's fields as arguments in the order that key expects and sets a colour.
     */
    public static Component render(NewsEntry entry) {
        return switch (entry.category()) {
            // The colour follows the rank; a rank string DungeonRank cannot parse gives white.
            case GATE -> Component.translatable("news.slrdungeons.gate", rank(entry.rank()),
                dungeonName(entry.subject()), entry.pos().getX(), entry.pos().getY(), entry.pos().getZ())
                    .withStyle(rankColour(entry.rank()));
            case RED_GATE -> Component.translatable("news.slrdungeons.red_gate", rank(entry.rank()),
                dungeonName(entry.subject()), entry.pos().getX(), entry.pos().getY(), entry.pos().getZ())
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            // The number shown after the dungeon name is the entry's primary() value.
            case BREAK -> Component.translatable("news.slrdungeons.break", rank(entry.rank()),
                dungeonName(entry.subject()), entry.primary(), entry.pos().getX(), entry.pos().getY(),
                entry.pos().getZ()).withStyle(ChatFormatting.RED);
            // Both Jeju lines pass only x and z, so their translations take two coordinates, not
            // three.
            case JEJU_ROSE -> Component.translatable("news.slrdungeons.jeju_rose",
                entry.pos().getX(), entry.pos().getZ()).withStyle(ChatFormatting.LIGHT_PURPLE);
            case JEJU_AWAKENED -> Component.translatable("news.slrdungeons.jeju_awakened",
                entry.pos().getX(), entry.pos().getZ()).withStyle(ChatFormatting.LIGHT_PURPLE);
            case FAMOUS_HUNTER -> Component.translatable("news.slrdungeons.famous_hunter",
                hunterName(entry.subject()), rank(entry.rank())).withStyle(ChatFormatting.AQUA);
            case CLEARED -> cleared(entry);
            case BREAK_CLEARED -> Component.translatable("news.slrdungeons.break_cleared",
                rank(entry.rank()), dungeonName(entry.subject()), entry.pos().getX(), entry.pos().getY(),
                entry.pos().getZ()).withStyle(ChatFormatting.YELLOW);
            case SHADOW_PROMOTED -> shadowPromoted(entry);
            // The stored tier name becomes the suffix of a nested translation key.
            case MONARCH_TIER -> Component.translatable("news.slrdungeons.monarch_tier",
                    Component.translatable("news.slrdungeons.monarch_tier." + entry.subject()))
                .withStyle(ChatFormatting.DARK_PURPLE);
            // The subject holds boss id and dungeon id joined by a slash; first and second split
            // it at the first slash.
            case GOD_SLAIN -> Component.translatable("news.slrdungeons.god_slain",
                creatureName(first(entry.subject())), dungeonName(second(entry.subject())))
                    .withStyle(ChatFormatting.GOLD);
            case FAMOUS_HELPED -> Component.translatable("news.slrdungeons.famous_helped",
                hunterName(entry.subject()), rank(entry.rank()),
                entry.pos().getX(), entry.pos().getY(), entry.pos().getZ()).withStyle(ChatFormatting.AQUA);
            case CONTRACT_DONE -> contractDone(entry);
            case WORLD_QUEST -> worldQuest(entry);
            case GOLDEN_GATE -> Component.translatable("news.slrdungeons.golden_gate", rank(entry.rank()),
                dungeonName(entry.subject()), entry.pos().getX(), entry.pos().getY(), entry.pos().getZ())
                    .withStyle(ChatFormatting.GOLD);
            case ESCAPEE_CAMP -> Component.translatable("news.slrdungeons.escapee_camp",
                dungeonName(entry.subject()), rank(entry.rank()), entry.primary(),
                entry.pos().getX(), entry.pos().getY(), entry.pos().getZ()).withStyle(ChatFormatting.RED);
            case CAMP_CLEARED -> Component.translatable("news.slrdungeons.camp_cleared",
                dungeonName(entry.subject()), rank(entry.rank()),
                entry.pos().getX(), entry.pos().getY(), entry.pos().getZ()).withStyle(ChatFormatting.GREEN);
            case INVASION -> Component.translatable("news.slrdungeons.invasion",
                dungeonName(entry.subject()), rank(entry.rank()),
                entry.pos().getX(), entry.pos().getZ()).withStyle(ChatFormatting.DARK_RED);
            case INVASION_REPELLED -> Component.translatable("news.slrdungeons.invasion_repelled",
                dungeonName(entry.subject()), rank(entry.rank()),
                entry.pos().getX(), entry.pos().getZ()).withStyle(ChatFormatting.GOLD);
            // Three counts from primary, secondary and tertiary, then the rank; green when the
            // flag is set, red otherwise.
            case EXPEDITION -> Component.translatable("news.slrdungeons.expedition",
                dungeonName(entry.subject()), entry.primary(), entry.secondary(), entry.tertiary(),
                rank(entry.rank())).withStyle(entry.flag() ? ChatFormatting.GREEN : ChatFormatting.RED);
            // A smaller place is a better one, so a rise reads in gold.
            case LEAGUE -> Component.translatable("news.slrdungeons.league", Component.literal(entry.subject()),
                entry.primary(), entry.secondary())
                    .withStyle(entry.secondary() < entry.primary() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
            // Guild names are shown as literal text, as in the league and claim-team lines.
            case GATE_CLAIMED -> Component.translatable("news.slrdungeons.gate_claimed",
                Component.literal(entry.subject()), rank(entry.rank()),
                entry.pos().getX(), entry.pos().getY(), entry.pos().getZ()).withStyle(ChatFormatting.AQUA);
            // Success flag picks green or red; the two counts come from primary and secondary.
            case CLAIM_TEAM -> Component.translatable("news.slrdungeons.claim_team",
                Component.literal(entry.subject()), rank(entry.rank()), entry.primary(), entry.secondary(),
                entry.pos().getX(), entry.pos().getY(), entry.pos().getZ())
                    .withStyle(entry.flag() ? ChatFormatting.GREEN : ChatFormatting.RED);
        };
    }

    private static Component cleared(NewsEntry entry) {
        // The name gets the rank colour on its own copy, so it keeps that colour inside a line
        // styled green below.
        Component name = dungeonName(entry.subject()).copy().withStyle(rankColour(entry.rank()));
        // Only a positive time shows a clock; the clamp in dungeonCleared makes 0 the untimed
        // case.
        Component line = entry.primary() > 0
            ? Component.translatable("news.slrdungeons.cleared.timed", name, rank(entry.rank()), clock(entry.primary()))
            : Component.translatable("news.slrdungeons.cleared", name, rank(entry.rank()));
        return line.copy().withStyle(ChatFormatting.GREEN);
    }

    private static Component shadowPromoted(NewsEntry entry) {
        // The subject holds grade id and creature id joined by a slash; the grade supplies both
        // the name key and the colour of its part.
        ShadowGrade grade = ShadowGrade.byId(first(entry.subject()));
        return Component.translatable("news.slrdungeons.shadow_promoted",
                creatureName(second(entry.subject())),
                Component.translatable(grade.nameKey()).withStyle(grade.colour()))
            .withStyle(ChatFormatting.GRAY);
    }

    private static Component contractDone(NewsEntry entry) {
        String dungeon = second(entry.subject());
        // The same key serves both shapes; only the arguments differ, count and rank when no
        // dungeon is stored, the dungeon's name otherwise.
        Component what = dungeon.isEmpty()
            ? Component.translatable("contract.slrdungeons." + first(entry.subject()),
                entry.primary(), rank(entry.rank()))
            : Component.translatable("contract.slrdungeons." + first(entry.subject()), dungeonName(dungeon));
        return Component.translatable("news.slrdungeons.contract_done", what)
            .withStyle(ChatFormatting.GREEN);
    }

    private static Component rank(String id) {
        // Lower-casing with Locale.ROOT keeps the key stable whatever the server's locale, so rank
        // "S" always looks up rank.slrdungeons.s; the raw id is shown when no translation exists.
        return Component.translatableWithFallback("rank.slrdungeons." + id.toLowerCase(Locale.ROOT), id);
    }

    /** subject = `kind/questId`. */
    private static Component worldQuest(NewsEntry entry) {
        String kind = first(entry.subject());
        String questId = second(entry.subject());
        Component quest = Component.translatable("worldquest.slrdungeons." + questId + ".name");
        // A kind such as "chose:north" yields the choice "north" and the key
        // worldquest.slrdungeons.<questId>.choice.north.name.
        if (kind.startsWith("chose:")) {
            String choice = kind.substring("chose:".length());
            return Component.translatable("news.slrdungeons.world_quest.chose", quest, Component.translatable(
                "worldquest.slrdungeons." + questId + ".choice." + choice + ".name"))
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
        }
        // Any kind other than "done" or a chose: prefix renders as the found line in aqua.
        boolean done = "done".equals(kind);
        return Component.translatable(done ? "news.slrdungeons.world_quest.done"
            : "news.slrdungeons.world_quest.found", quest).withStyle(done ? ChatFormatting.GREEN : ChatFormatting.AQUA);
    }

    private static String first(String subject) {
        // Splits at the first slash only: "a/b/c" gives "a" here, and the whole string when there
        // is no slash.
        int slash = subject.indexOf('/');
        return slash < 0 ? subject : subject.substring(0, slash);
    }

    private static String second(String subject) {
        // The rest after the first slash: "a/b/c" gives "b/c", and an empty string when there is
        // no slash.
        int slash = subject.indexOf('/');
        return slash < 0 ? "" : subject.substring(slash + 1);
    }

    /**
     * Hours appear only when nonzero: 3725 seconds gives "1:02:05", 125 gives "2:05", with minutes
     * unpadded in the short form.
     */
    private static String clock(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, rest)
            : String.format("%d:%02d", minutes, rest);
    }

    private static Component hunterName(String entityTypeId) {
        // tryParse returns null for malformed text; both that and an unregistered id fall back to
        // showing the stored string.
        ResourceLocation id = ResourceLocation.tryParse(entityTypeId);
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        return type != null ? type.getDescription() : Component.literal(entityTypeId);
    }

    private static Component creatureName(String creatureId) {
        return Component.translatable("entity.slrdungeons." + creatureId);
    }

    private static Component dungeonName(String dungeonId) {
        return Component.translatable("dungeon.slrdungeons." + dungeonId);
    }

    private static ChatFormatting rankColour(String rank) {
        // An unparseable rank string gives white instead of failing.
        return DungeonRank.tryParse(rank).map(DungeonRank::colour).orElse(ChatFormatting.WHITE);
    }
}
