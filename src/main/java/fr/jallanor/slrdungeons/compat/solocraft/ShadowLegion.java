package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.army.Expeditions;
import fr.jallanor.slrdungeons.army.VeteranPerk;
import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.network.LegionEntry;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;

/**
 * The living side of the dungeon-risen Legion.
 *
 * <p>Lists, summons and dismisses the raised shadows kept in a player's SoloCraft shadow
 * roster. A roster entry is ours when it carries a source creature id; a shadow is out when
 * the UUID stored on its entry resolves to a living entity.</p>
 */
public final class ShadowLegion {

    /**
     * These keys must match the roster layout stored under the player's persistent data. Renaming
     * one leaves stored entries unread.
     */
    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String SHADOWS = "shadows";
    private static final String ENTRY_ID = "id";
    private static final String ENTRY_TYPE = "type";
    private static final String ENTRY_NAME = "name";
    private static final String ENTRY_LEVEL = "level";
    private static final String ENTRY_RANK = "rank";
    private static final String ENTRY_SUMMONED = "summoned";

    /** The identity we stamp on a shadow's persistent data when it is summoned. */
    private static final String SHADOW_ID = "sl_shadow_id";
    private static final String SHADOW_TYPE = "sl_shadow_type";
    private static final String SHADOW_OWNER = "sl_shadow_owner";

    /** The Survival Dimension — see {@link #suppressed(ServerPlayer)}. */
    private static final ResourceLocation SURVIVAL_DIMENSION =
            ResourceLocation.fromNamespaceAndPath("sololeveling", "survival_dimension");

    /** How far from the player the first rank stands, in blocks. */
    private static final double SUMMON_DISTANCE = 1.5D;

    /** The furthest from the player any rank may stand, in blocks. */
    private static final double SUMMON_SPREAD_MAX = 9.0D;

    /**
     * Five slots per rank match the offsets 0, +1, -1, +2, -2 computed in place.
     */
    private static final int RANK_SIZE = 5;
    /**
     * Blocks added to each body's width, so neighbouring shadows do not touch.
     */
    private static final double SUMMON_GAP = 0.4D;

    private ShadowLegion() {
    }

    /** The raised shadows as the manager window shows them: what each is called, what it is, whether it is out. */
    public static List<LegionEntry> entriesFor(ServerPlayer player) {
        List<LegionEntry> out = new ArrayList<>();
        // One timestamp for the whole pass, so every entry's wait is measured against the same
        // moment.
        long now = System.currentTimeMillis();
        for (CompoundTag entry : ours(player)) {
            String source = entry.getString(ROOT_SOURCE);
            Entity live = liveShadow(player, entry);
            ShadowGrade grade = ShadowPromotionHandler.carriedGrade(entry);
            int kills = ShadowPromotionHandler.carriedKills(entry);
            if (live instanceof DungeonShadowEntity soldier) {
                // The live body may have risen or killed more since it was summoned, so the higher
                // of the carried and live values is shown.
                grade = grade.atLeast(ShadowPromotionHandler.gradeOf(soldier));
                kills = Math.max(kills, ShadowPromotionHandler.killsOf(soldier));
            }
            // A veteran body that is out speaks for itself; otherwise the roster entry does.
            CompoundTag service = live instanceof DungeonShadowEntity soldier && Veterans.isVeteran(soldier.getPersistentData())
                    ? soldier.getPersistentData() : entry;
            VeteranPerk perk = Veterans.perkOf(service);
            // The code sent is 0 when available, 1 when away on an expedition, 2 for any other
            // unavailability.
            Expeditions.Away away = Expeditions.unavailable(entry, now);
            out.add(new LegionEntry(entry.getString(ENTRY_ID), source, wireName(entry),
                    Math.max(1, entry.getInt(ENTRY_LEVEL)), live != null, summonCost(player, entry),
                    grade, kills, Veterans.titleOf(service), perk == null ? "" : perk.id(),
                    away == null ? 0 : away == Expeditions.Away.AWAY ? 1 : 2,
                    Expeditions.minutesLeft(Expeditions.waitMillis(entry, now))));
        }
        return out;
    }

    /** The shadows of {@code player} that are out now. */
    public static List<Entity> outShadows(ServerPlayer player) {
        List<Entity> out = new ArrayList<>();
        if (player == null) return out;
        // Every roster entry is walked, not only ours, so any entry holding a live bound UUID is
        // listed.
        ListTag shadows = player.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        for (int i = 0; i < shadows.size(); i++) {
            Entity live = liveShadow(player, shadows.getCompound(i));
            if (live != null) out.add(live);
        }
        return out;
    }

    /** A standing shadow, tied to the roster slot that owns it. */
    public record Standing(String rosterId, CompoundTag entry, Entity body) {
    }

    /** The shadows of {@code player} that are out now, and which slot each fills. */
    public static List<Standing> standing(ServerPlayer player) {
        List<Standing> out = new ArrayList<>();
        if (player == null) return out;
        ListTag shadows = player.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            Entity live = liveShadow(player, entry);
            if (live != null) out.add(new Standing(entry.getString(ENTRY_ID), entry, live));
        }
        return out;
    }

    /** What this shadow is called — its own name, or the beast it was taken from. */
    public static String nameOf(CompoundTag entry) {
        if (entry == null) return "";
        String given = entry.getString(ENTRY_NAME);
        return given.isBlank() ? ShadowRoster.displayName(entry.getString(ROOT_SOURCE)) : given;
    }

    /**
     * What travels the wire for this shadow's name.
     *
     * <p>Empty when it has never been renamed, so the reader can show the creature's own
     * translated name instead.</p>
     */
    public static String wireName(CompoundTag entry) {
        if (entry == null) return "";
        String given = entry.getString(ENTRY_NAME);
        String source = entry.getString(ROOT_SOURCE);
        // A name equal to the creature's display name counts as never renamed, and sends empty.
        if (given.isBlank() || given.equals(ShadowRoster.displayName(source))) {
            return "";
        }
        return given;
    }

    /**
     * What this shadow is called, as a component: the creature's translatable name when it was
     * never renamed, otherwise the given name as a literal.
     */
    public static net.minecraft.network.chat.Component nameComponent(@javax.annotation.Nullable CompoundTag entry) {
        String given = wireName(entry);
        if (entry != null && given.isBlank()) {
            String source = entry.getString(ROOT_SOURCE);
            // The key is built from the source id, with the display name shown when no translation
            // exists.
            return net.minecraft.network.chat.Component.translatableWithFallback(
                    "entity.slrdungeons." + source, ShadowRoster.displayName(source));
        }
        return net.minecraft.network.chat.Component.literal(given);
    }

    /** The level this shadow answers to once it is out, never below 1. */
    public static int levelOf(CompoundTag entry) {
        return entry == null ? 1 : Math.max(1, entry.getInt(ENTRY_LEVEL));
    }

    /** The raised shadows {@code player} keeps, out or not. */
    public static List<CompoundTag> raisedEntries(ServerPlayer player) {
        // A null player gets a fresh empty list, not null.
        return player == null ? new ArrayList<>() : ours(player);
    }

    /** Our entry by its stable roster id — what every button in the window carries. */
    @javax.annotation.Nullable
    public static CompoundTag raisedEntry(ServerPlayer player, String rosterId) {
        return player == null || rosterId == null ? null : entry(player, rosterId);
    }

    /** Whether this shadow is out now, and so has an order that can reach it. */
    public static boolean isOut(ServerPlayer player, CompoundTag entry) {
        return player != null && entry != null && liveShadow(player, entry) != null;
    }

    /**
     * What it costs to bring this shadow out, in mana — before the monarch's own discount.
     *
     * <p>Rises with the rank it was carried at, starting from the configured base cost.</p>
     */
    public static int summonCost(CompoundTag entry) {
        // Rank is clamped to 0..6, so a stored rank outside that range costs as the nearest bound.
        int rank = Math.max(0, Math.min(6, entry.getInt(ENTRY_RANK)));
        double base = SlrConfig.legionSummonManaCost();
        // For example, base 20, per-rank 0.5 and rank 2 gives 20 * (1 + 1.0) = 40 MP.
        return (int) Math.round(base * (1.0D + rank * SlrConfig.legionSummonManaPerRank()));
    }

    /** {@link #summonCost(CompoundTag)}, discounted by what the player has bought. */
    public static int summonCost(@javax.annotation.Nullable ServerPlayer player, CompoundTag entry) {
        int full = summonCost(entry);
        int discount = player == null ? 0 : SystemEvolution.legionDiscountPercent(player);
        // A non-positive full cost is returned untouched and no discount is applied.
        if (full <= 0 || discount <= 0) return full;
        // Discount is capped at 100% but the result never drops below 1. For example, 30 MP at 25%
        // is round(22.5) = 23, and at 100% it is still 1. Only free mana makes a summon cost 0.
        return Math.max(1, (int) Math.round(full * (100 - Math.min(100, discount)) / 100.0D));
    }

    // --------------------------------------------------------------------- readers

    /** Every roster entry that carries our source creature id. */
    private static List<CompoundTag> ours(ServerPlayer player) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag shadows = player.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            // An entry with a blank source id belongs to someone else's roster and is left out.
            if (!entry.getString(ROOT_SOURCE).isBlank()) out.add(entry);
        }
        return out;
    }

    private static CompoundTag entry(ServerPlayer player, String rosterId) {
        for (CompoundTag entry : ours(player)) {
            // On duplicate roster ids the first match wins.
            if (entry.getString(ENTRY_ID).equals(rosterId)) return entry;
        }
        return null;
    }

    /** The entity for this entry, if it is out — by the UUID we remember, never by matching. */
    private static Entity liveShadow(ServerPlayer player, CompoundTag entry) {
        // An entry with no bound UUID is never out.
        if (!entry.hasUUID(ENTRY_SUMMONED)) return null;
        java.util.UUID id = entry.getUUID(ENTRY_SUMMONED);
        // Every level is searched, so a shadow standing in another dimension still counts as out.
        // A dead entity does not.
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity found = level.getEntity(id);
            if (found != null && found.isAlive()) return found;
        }
        return null;
    }

    // --------------------------------------------------------------------- commands

    public enum Result {
        SUMMONED,
        DISMISSED,
        ALREADY_OUT,
        NOT_OUT,
        UNKNOWN_ENTRY,
        NO_MANA,
        NOT_MONARCH,
        SUPPRESSED,
        UNABLE
    }

    /** What a pass over the legion amounts to: how many shadows moved, and what was refused. */
    public record BulkResult(int done, int manaSpent, int skippedNoMana, int skippedOther) {
    }

    /** Why a command will do nothing at all, or {@code null} if it may proceed. */
    @javax.annotation.Nullable
    public static Result refusal(ServerPlayer player, boolean summon) {
        if (player == null || !player.isAlive() || player.isSpectator()) return Result.UNABLE;
        if (suppressed(player)) return Result.SUPPRESSED;
        // Commanding the legion is required only to summon.
        if (summon && !MonarchIdentity.commandsTheLegion(player)) return Result.NOT_MONARCH;
        return null;
    }

    /** Refused in the Survival Dimension, and wherever SoloCraft's Cartenon suppression applies. */
    private static boolean suppressed(ServerPlayer player) {
        // The Survival Dimension is refused whether or not SoloCraft is present.
        if (SURVIVAL_DIMENSION.equals(player.level().dimension().location())) return true;
        try {
            return net.solocraft.util.CartenonSuppression.isSuppressed(player);
        } catch (LinkageError absent) {
            // A SoloCraft without this class suppresses nothing.
            return false;
        }
    }

    /** Summon an entry from this player's roster, keyed by its stable id. */
    public static Result summon(ServerPlayer player, String rosterId) {
        Result refused = refusal(player, true);
        if (refused != null) return refused;
        CompoundTag entry = entry(player, rosterId);
        if (entry == null) return Result.UNKNOWN_ENTRY;
        return summonEntry(player, entry, 0, false).result();
    }

    /**
     * Bring the whole legion out — every shadow that is not already standing.
     *
     * <p>This does not stop at the first shadow the player cannot afford; each one is tried.</p>
     */
    public static BulkResult summonAll(ServerPlayer player) {
        List<CompoundTag> idle = new ArrayList<>();
        if (player != null) {
            for (CompoundTag entry : ours(player)) {
                if (liveShadow(player, entry) == null) idle.add(entry);
            }
        }
        // Idle entries are gathered first so a refused pass reports every shadow it would have
        // tried as skippedOther. With a null player both are empty and the result is all zeros.
        if (refusal(player, true) != null) {
            return new BulkResult(0, 0, 0, idle.size());
        }

        int done = 0;
        int mana = 0;
        int noMana = 0;
        int other = 0;
        for (CompoundTag entry : idle) {
            // Each summoned shadow takes the next slot in the formation.
            Attempt attempt = summonEntry(player, entry, done, true);
            switch (attempt.result()) {
                case SUMMONED -> {
                    done++;
                    mana += attempt.manaSpent();
                }
                case NO_MANA -> noMana++;
                default -> other++;
            }
        }
        // The player is non-null here because refusal returns UNABLE for null.
        SlrLog.debug("Legion: {} summoned all - {} out, {} MP, {} short of mana, {} other",
                player.getGameProfile().getName(), done, mana, noMana, other);
        return new BulkResult(done, mana, noMana, other);
    }

    /** Take a shadow out of the world, banking what it has already earned. */
    public static Result dismiss(ServerPlayer player, String rosterId) {
        if (player == null) return Result.UNABLE;
        CompoundTag entry = entry(player, rosterId);
        if (entry == null) return Result.UNKNOWN_ENTRY;
        return dismissEntry(player, entry);
    }

    /** Send the whole legion back. */
    public static BulkResult dismissAll(ServerPlayer player) {
        if (player == null) return new BulkResult(0, 0, 0, 0);
        int done = 0;
        int other = 0;
        for (CompoundTag entry : ours(player)) {
            // Shadows that are not out are skipped and counted nowhere in the result.
            if (liveShadow(player, entry) == null) continue;
            if (dismissEntry(player, entry) == Result.DISMISSED) {
                done++;
            } else {
                other++;
            }
        }
        return new BulkResult(done, 0, 0, other);
    }

    /** The outcome of one summon, and the mana it actually took out of a pool. */
    private record Attempt(Result result, int manaSpent) {
    }

    private static Attempt summonEntry(ServerPlayer player, CompoundTag entry, int slot, boolean quiet) {
        // A shadow already out is not summoned twice and costs nothing.
        if (liveShadow(player, entry) != null) return new Attempt(Result.ALREADY_OUT, 0);
        String source = entry.getString(ROOT_SOURCE);
        String rosterId = entry.getString(ENTRY_ID);
        // An entry whose creature is no longer registered cannot be raised.
        if (CreatureRegistry.find(source).isEmpty()) return new Attempt(Result.UNKNOWN_ENTRY, 0);

        // A shadow away on an expedition or still wounded cannot be summoned.
        long now = System.currentTimeMillis();
        Expeditions.Away away = Expeditions.unavailable(entry, now);
        if (away != null) {
            if (!quiet) {
                net.minecraft.network.chat.Component name = nameComponent(entry);
                player.displayClientMessage(Component.translatable(
                        away == Expeditions.Away.AWAY ? "army.slrdungeons.expedition.cannot_summon_away"
                                : "army.slrdungeons.expedition.cannot_summon_wounded",
                        name,
                        Expeditions.minutesLeft(Expeditions.waitMillis(entry, now))).withStyle(ChatFormatting.RED), true);
            }
            // Away and wounded shadows both report UNABLE, so a bulk summon counts them under
            // skippedOther, not skippedNoMana.
            return new Attempt(Result.UNABLE, 0);
        }

        // Free mana skips both the up-front check and the spend below.
        int cost = SoloCraftCompat.hasFreeMana(player) ? 0 : summonCost(player, entry);
        // Checked up front; the mana itself is only spent once the shadow is in the world.
        if (cost > 0 && SoloCraftCompat.getCurrentMana(player) < cost) {
            if (!quiet) {
                player.displayClientMessage(Component.translatable(
                        "commands.slrdungeons.legion_no_mana_detail", cost, (int) SoloCraftCompat.getCurrentMana(player))
                        .withStyle(ChatFormatting.RED), true);
            }
            return new Attempt(Result.NO_MANA, 0);
        }

        ServerLevel level = player.serverLevel();
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get().create(level);
        if (shadow == null) return new Attempt(Result.UNABLE, 0);

        shadow.setSourceId(source);
        place(level, player, shadow, slot);
        shadow.finalizeSpawn(level, level.getCurrentDifficultyAt(shadow.blockPosition()), MobSpawnType.MOB_SUMMONED, null);

        // Identity first, then the level — both of them before the entity enters the world.
        shadow.getPersistentData().putString(SHADOW_ID, rosterId);
        shadow.getPersistentData().putString(SHADOW_TYPE, entry.getString(ENTRY_TYPE));
        shadow.getPersistentData().putUUID(SHADOW_OWNER, player.getUUID());
        SoloCraftCompat.setEntityLevel(shadow, Math.max(1, entry.getInt(ENTRY_LEVEL)));

        // Nothing has been bound or charged yet, so a refused add leaves the roster and mana as
        // they were.
        if (!level.addFreshEntity(shadow)) return new Attempt(Result.UNABLE, 0);

        // The live UUID goes on our roster entry.
        ShadowRoster.bindSummoned(player, entry, shadow.getUUID());

        ShadowService.prepare(player, shadow, entry, ShadowService.Origin.SUMMON);

        int spent = 0;
        if (cost > 0) {
            // The shadow is already in the world and bound to its entry here, so a failed spend
            // leaves it out. manaSpent reports only what was actually taken.
            if (SoloCraftCompat.spendMana(player, cost)) {
                spent = cost;
            } else {
                SlrLog.warn("Legion: {} could not pay {} MP for {} after it was summoned",
                        player.getGameProfile().getName(), cost, source);
            }
        }

        SlrLog.debug("Legion: summoned {} for {} ({} MP)", source, player.getGameProfile().getName(), spent);
        return new Attempt(Result.SUMMONED, spent);
    }

    /**
     * Where this shadow stands for {@code player}.
     *
     * <p>Shadows line up in ranks of five behind the player, alternating to either side of the
     * centre lane, each rank one lane deeper up to {@link #SUMMON_SPREAD_MAX}. A spot that
     * collides with the world falls back to the player's own position.</p>
     */
    private static void place(ServerLevel level, ServerPlayer player, DungeonShadowEntity shadow, int slot) {
        double yaw = Math.toRadians(player.getYRot());
        // With the game's yaw convention this vector points opposite the player's facing, which is
        // what puts the ranks behind them.
        double forwardX = Math.sin(yaw);
        double forwardZ = -Math.cos(yaw);
        // The right vector is the forward vector turned a quarter, so side offsets run across the
        // rank.
        double rightX = -forwardZ;
        double rightZ = forwardX;

        int at = Math.max(0, slot);
        int rank = at / RANK_SIZE;
        int within = at % RANK_SIZE;
        // Slot offsets alternate about the centre lane: within 0, 1, 2, 3, 4 gives offsets 0, +1,
        // -1, +2, -2. For example, slot 7 is rank 1, within 2, so offset -1.
        int offset = within == 0 ? 0 : ((within + 1) / 2) * (within % 2 == 1 ? 1 : -1);

        // Lanes are as wide as the shadow's body plus a gap.
        double width = bodyWidth(shadow);
        double lane = width + SUMMON_GAP;
        // Depth grows one lane per rank but never passes SUMMON_SPREAD_MAX. With lane 1.0, rank 3
        // stands at 1.5 + 3 = 4.5 blocks, and a rank that would pass 9 is held at 9, sharing that
        // row with the ranks beyond it.
        double ahead = Math.min(SUMMON_SPREAD_MAX, SUMMON_DISTANCE + rank * lane);
        double side = offset * lane;

        double x = player.getX() + forwardX * ahead + rightX * side;
        double z = player.getZ() + forwardZ * ahead + rightZ * side;
        // The shadow takes the player's height and yaw, with pitch 0. Only horizontal spacing is
        // computed.
        shadow.moveTo(x, player.getY(), z, player.getYRot(), 0.0F);

        // Blocked: stand at the player's position instead.
        if (!level.noCollision(shadow)) shadow.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
    }

    private static double bodyWidth(DungeonShadowEntity shadow) {
        EntityType<?> type = CreatureRegistry.type(shadow.sourceId());
        // Zero when the source type is unknown, so the shadow's own box decides.
        double height = type == null ? 0.0D : type.getWidth();
        // The wider of the shadow's own box and its source creature's.
        return Math.max(shadow.getBbWidth(), height);
    }

    private static Result dismissEntry(ServerPlayer player, CompoundTag entry) {
        Entity live = liveShadow(player, entry);
        if (live == null) return Result.NOT_OUT;

        if (live instanceof DungeonShadowEntity shadow) {
            // Grade and kills earned while out are written back onto the entry before the body is
            // removed, so they survive the dismissal.
            ShadowPromotionHandler.carry(shadow, entry);
        }
        // Whatever it carried goes to its owner.
        ShadowService.dropCarriedToOwner(player, live);
        live.discard();
        // Clearing the bound UUID is what makes the entry read as not out from now on.
        entry.remove(ENTRY_SUMMONED);
        player.getPersistentData().put(ROOT, player.getPersistentData().getCompound(ROOT));
        return Result.DISMISSED;
    }

    /** The roster entry key naming the creature a shadow was raised from. */
    private static final String ROOT_SOURCE = "slrdungeons_source";
}
