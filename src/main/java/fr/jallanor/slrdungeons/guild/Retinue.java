/*
 * Keeps one player's hired hunters, their expeditions and the unclaimed results of finished ones,
 * and saves all three with the id counters. Hiring runs its checks in a fixed order: the game
 * rule, the guild, the roster, the creature registry, guild standing and capacity, and only then
 * charges crystals. Sending marks each chosen hunter as away and records an Expedition. A caller
 * later takes the due expeditions and passes each to resolve, which drops the losses, frees the
 * survivors and queues a PendingReward; recall frees the team without a reward.
 * drainPendingRewards hands the queued rewards out, and save and load round-trip the whole state
 * through NBT.
 */
package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's roster of hired hunters, the expeditions they are away on, and the
 * rewards of resolved expeditions waiting to be collected.
 *
 * <p>Hiring pulls mana crystals straight out of the player's inventory, priced by
 * hunter rank ({@link #hireCost}); if there are not enough, the hire is refused and
 * nothing is taken.</p>
 *
 * <p>All tick timestamps are absolute game time.</p>
 *
 * <p><b>Capacity:</b> {@link #cap} is the player's SoloCraft hunter rank, with an E
 * floor when no rank exists.</p>
 */
public final class Retinue {

    /** One hunter bound in the retinue. */
    public record HiredHunter(int id, String guildName, String creatureId,
                              DungeonRank rank, boolean away) {

        /**
         * Records are immutable, so a change of status builds a copy with only the flag changed,
         * and replace() swaps that copy into the list by id.
         */
        public HiredHunter away(boolean value) {
            return new HiredHunter(id, guildName, creatureId, rank, value);
        }

        /**
         * Translation key for the status label shown at the end of each roster line in
         * describeRoster.
         */
        public String nameKey() {
            return away ? "retinue.slrdungeons.away" : "retinue.slrdungeons.available";
        }
    }

    /** The result of a resolved expedition, queued until it is collected. */
    public record PendingReward(String dungeonId, String dungeonName, boolean success,
                                int sent, int survived, int lost,
                                DungeonRank crystalRank, int crystals,
                                String bonusMaterialId, int bonusMaterialCount) {

        /**
         * Both parts are required; resolve stores an empty id when there was no bonus or its item
         * had no registry key, so that case reads as no bonus.
         */
        public boolean hasBonusMaterial() {
            return !bonusMaterialId.isEmpty() && bonusMaterialCount > 0;
        }

        /** The item the bonus id names, or empty if it no longer resolves. */
        public ItemStack bonusStack() {
            // An id that is not in the item registry gives an empty stack rather than a null item.
            if (!hasBonusMaterial()) return ItemStack.EMPTY;
            var item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(bonusMaterialId))
                    .orElse(null);
            return item == null ? ItemStack.EMPTY : new ItemStack(item, bonusMaterialCount);
        }
    }

    /**
     * Hunters in hire order, which is also the order of the roster display; ids are unique because
     * they come from nextHunterId.
     */
    private final List<HiredHunter> hunters = new ArrayList<>();
    private final List<Expedition> expeditions = new ArrayList<>();
    private final List<PendingReward> pendingRewards = new ArrayList<>();
    /**
     * Both counters start at 1 and are saved, so ids are not handed out again after a reload; load
     * clamps them to at least 1.
     */
    private int nextHunterId = 1;
    private int nextExpeditionId = 1;

    /** Max hunters: SoloCraft hunter rank, E floor when no rank exists. */
    public static int cap(ServerPlayer player) {
        // The check in hire is hunters.size() >= cap, so a cap of n allows exactly n hunters at
        // once.
        return SoloCraftCompat.getHunterRank(player).orElse(DungeonRank.E).numeric();
    }

    /**
     * Each value but HIRED matches one early exit of hire, in the order those checks run.
     */
    public enum HireResult {
        HIRED, DISABLED, UNKNOWN_GUILD, NOT_IN_ROSTER, STANDING_TOO_LOW, RETINUE_FULL,
        TOO_POOR
    }

    /** Mana crystals required to hire a hunter of this rank: four per rank step. */
    public static int hireCost(DungeonRank rank) {
        // For example, a rank whose numeric value is 3 costs 12 crystals, and the charge is paid
        // in mana crystals of that same rank.
        int n = rank.numeric();
        return 4 * n;
    }

    /** Hires a roster creature from the named guild, charging mana crystals. */
    public HireResult hire(ServerPlayer player, String guildName, String creatureId) {
        // Checked first, so while expeditions are disabled no guild, roster or cost message is
        // ever shown.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.EXPEDITIONS, true)) {
            tell(player, "disabled", ChatFormatting.GRAY);
            return HireResult.DISABLED;
        }
        // A null guild means the name matched no guild.
        HunterAssociation.Guild guild = HunterAssociation.byName(guildName);
        if (guild == null) {
            tell(player, "unknown_guild", ChatFormatting.GRAY);
            return HireResult.UNKNOWN_GUILD;
        }
        // The roster is checked before the registry. A creature that is rostered but missing from
        // CreatureRegistry is logged as a content error but reported to the player the same way as
        // one outside the roster.
        if (!guild.roster().contains(creatureId)) {
            tell(player, "not_in_roster", ChatFormatting.GRAY,
                    Component.literal(guild.name()).withStyle(guild.colour()),
                    creatureName(creatureId));
            return HireResult.NOT_IN_ROSTER;
        }
        Optional<CreatureDefinition> creature = CreatureRegistry.find(creatureId);
        if (creature.isEmpty()) {
            SlrLog.warn("guild {} rosters unknown creature {}", guild.name(), creatureId);
            tell(player, "not_in_roster", ChatFormatting.GRAY,
                    Component.literal(guild.name()).withStyle(guild.colour()),
                    creatureName(creatureId));
            return HireResult.NOT_IN_ROSTER;
        }
        // The guild only hires out to players it will answer for.
        if (!GuildStanding.willAnswer(player, guild.name())) {
            // The band is looked up only so the refusal message can name it in its colour.
            var band = GuildStanding.bandOf(player, guild.name());
            tell(player, "standing_too_low", ChatFormatting.GRAY,
                    Component.literal(guild.name()).withStyle(guild.colour()),
                    Component.translatable(band.nameKey()).withStyle(band.colour()));
            return HireResult.STANDING_TOO_LOW;
        }
        // Capacity is checked before the charge, so a full retinue never costs crystals.
        if (hunters.size() >= cap(player)) {
            tell(player, "full", ChatFormatting.GRAY);
            return HireResult.RETINUE_FULL;
        }
        // The rank comes from the creature definition and is stored in the hunter record; it sets
        // both the price and the crystal type.
        DungeonRank rank = creature.get().rank();
        int cost = hireCost(rank);
        // chargeCrystals takes nothing when the stock is short, so TOO_POOR leaves the inventory
        // as it was. The message shows the cost followed by the crystal name, such as "12 " plus
        // the hover name.
        if (!chargeCrystals(player, rank, cost)) {
            tell(player, "too_poor", ChatFormatting.GRAY,
                    creatureName(creatureId),
                    Component.literal(cost + " ").append(
                            new ItemStack(SoloCraftItems.manaCrystal(rank)).getHoverName()));
            return HireResult.TOO_POOR;
        }
        // Post-increment: the new hunter gets the old counter value, which is why the log below
        // prints nextHunterId - 1.
        hunters.add(new HiredHunter(nextHunterId++, guild.name(), creatureId, rank, false));
        tell(player, "hired", ChatFormatting.AQUA, creatureName(creatureId),
                Component.literal(guild.name()).withStyle(guild.colour()));
        SlrLog.debug("{} hired #{} ({}, rank {}) from {} for {} crystal(s)",
                player.getGameProfile().getName(), nextHunterId - 1, creatureId,
                rank.id(), guild.name(), cost);
        return HireResult.HIRED;
    }

    public enum DismissResult { DISMISSED, UNKNOWN_HUNTER, AWAY }

    /** Removes an idle hunter; one away on an expedition cannot be dismissed. */
    public DismissResult dismiss(ServerPlayer player, int hunterId) {
        // A null result means no bound hunter has this id, including one already lost on an
        // expedition.
        HiredHunter hunter = find(hunterId);
        if (hunter == null) {
            tell(player, "unknown_hunter", ChatFormatting.GRAY);
            return DismissResult.UNKNOWN_HUNTER;
        }
        // An away hunter stays bound until its expedition is resolved or recalled.
        if (hunter.away()) {
            tell(player, "dismiss_away", ChatFormatting.GRAY, creatureName(hunter.creatureId()));
            return DismissResult.AWAY;
        }
        hunters.removeIf(h -> h.id() == hunterId);
        tell(player, "dismissed", ChatFormatting.GRAY, creatureName(hunter.creatureId()));
        SlrLog.debug("{} dismissed #{} ({})", player.getGameProfile().getName(),
                hunterId, hunter.creatureId());
        return DismissResult.DISMISSED;
    }

    public enum SendResult {
        SENT, DISABLED, UNKNOWN_DUNGEON, EMPTY_TEAM, UNKNOWN_HUNTER, HUNTER_AWAY
    }

    /** Sends a team to a dungeon with the current game tick as departure. */
    public SendResult send(ServerPlayer player, String dungeonId, List<Integer> hunterIds) {
        ServerLevel level = player.serverLevel();
        if (!SlrGameRules.enabled(level, SlrGameRules.EXPEDITIONS, true)) {
            tell(player, "disabled", ChatFormatting.GRAY);
            return SendResult.DISABLED;
        }
        Optional<DungeonEntry> dungeon = ContentIndex.dungeon(dungeonId);
        if (dungeon.isEmpty()) {
            tell(player, "unknown_dungeon", ChatFormatting.GRAY);
            return SendResult.UNKNOWN_DUNGEON;
        }
        // Duplicates are dropped first, so [3, 3, 5] becomes [3, 5] and the same hunter can't be
        // sent twice or counted twice.
        List<Integer> ids = hunterIds.stream().distinct().toList();
        if (ids.isEmpty()) {
            tell(player, "empty_team", ChatFormatting.GRAY);
            return SendResult.EMPTY_TEAM;
        }
        List<HiredHunter> team = new ArrayList<>();
        // Every id is validated before any change is made. One unknown or away id aborts the send
        // before any hunter is marked away or the expedition counter moves.
        for (int id : ids) {
            HiredHunter hunter = find(id);
            if (hunter == null) {
                tell(player, "unknown_hunter", ChatFormatting.GRAY);
                return SendResult.UNKNOWN_HUNTER;
            }
            if (hunter.away()) {
                tell(player, "hunter_away", ChatFormatting.GRAY, creatureName(hunter.creatureId()));
                return SendResult.HUNTER_AWAY;
            }
            team.add(hunter);
        }
        // Departure is absolute game time. Expedition.depart gets this tick and the dungeon rank,
        // and its returnTick is the value logged below.
        long now = level.getGameTime();
        // The expedition counter advances only on a successful send, after every check has passed.
        Expedition expedition = Expedition.depart(nextExpeditionId++, dungeonId, ids, now,
                dungeon.get().rank());
        // Hunters are flipped to away only after validation, so a failed send leaves the roster
        // untouched.
        for (HiredHunter hunter : team) replace(hunter.away(true));
        expeditions.add(expedition);
        tell(player, "sent", ChatFormatting.AQUA, ids.size(),
                Component.literal(dungeon.get().englishName()));
        SlrLog.debug("{} sent {} hunter(s) to {} (rank {}); back at tick {}",
                player.getGameProfile().getName(), ids.size(), dungeonId,
                dungeon.get().rank().id(), expedition.returnTick());
        return SendResult.SENT;
    }

    /**
     * Resolves a due expedition: books the losses, frees the survivors, and queues
     * the result as a {@link PendingReward}.
     */
    public PendingReward resolve(Expedition expedition, DungeonEntry dungeon, RandomSource random) {
        // A LinkedHashMap keeps the team's send order. Ids that no longer match a bound hunter are
        // skipped, so they are not counted as sent.
        Map<Integer, DungeonRank> team = new LinkedHashMap<>();
        for (int id : expedition.hunterIds()) {
            HiredHunter hunter = find(id);
            if (hunter != null) team.put(id, hunter.rank());
        }
        Expedition.Outcome outcome = Expedition.resolve(random, team, dungeon);
        // The loop runs over the original ids. Lost ones are removed outright, and every other one
        // that is still bound is set back to available.
        for (int id : expedition.hunterIds()) {
            if (outcome.lostHunterIds().contains(id)) {
                hunters.removeIf(h -> h.id() == id);
            } else {
                HiredHunter survivor = find(id);
                if (survivor != null) replace(survivor.away(false));
            }
        }
        // Removed by id, so the Expedition passed in needs only the same id as the stored one.
        expeditions.removeIf(e -> e.id() == expedition.id());
        String bonusId = "";
        // The bonus item is stored as its registry key string so the reward can be saved as NBT;
        // bonusStack turns it back into an item.
        if (outcome.bonusMaterial() != null) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(outcome.bonusMaterial());
            bonusId = key == null ? "" : key.toString();
        }
        // Survivors are sent minus lost: with 4 hunters found and 1 lost, this gives sent 4,
        // survived 3, lost 1.
        PendingReward reward = new PendingReward(dungeon.id(), dungeon.englishName(),
                outcome.success(), team.size(), team.size() - outcome.lostHunterIds().size(),
                outcome.lostHunterIds().size(), outcome.crystalRank(), outcome.crystals(),
                bonusId, outcome.bonusMaterialCount());
        pendingRewards.add(reward);
        SlrLog.debug("expedition #{} to {} resolved: success={} sent={} lost={} crystals={} {}",
                expedition.id(), dungeon.id(), outcome.success(), team.size(),
                outcome.lostHunterIds().size(), outcome.crystals(), outcome.crystalRank().id());
        return reward;
    }

    /** Recalls an expedition before return: the team comes home, nothing else. */
    public void recall(Expedition expedition) {
        // Unlike resolve, there is no outcome roll: no hunter is lost and no reward is queued.
        for (int id : expedition.hunterIds()) {
            HiredHunter hunter = find(id);
            if (hunter != null) replace(hunter.away(false));
        }
        expeditions.removeIf(e -> e.id() == expedition.id());
    }

    /** Expeditions due at {@code now}; the caller resolves them against its dungeon. */
    public List<Expedition> dueExpeditions(long now) {
        // Returns a separate list because resolve and recall remove entries from expeditions;
        // iterating the live list while doing that would throw ConcurrentModificationException.
        List<Expedition> due = new ArrayList<>();
        for (Expedition expedition : expeditions) {
            if (expedition.due(now)) due.add(expedition);
        }
        return due;
    }

    /** Takes the queued rewards; the caller decides how/where to deliver them. */
    public List<PendingReward> drainPendingRewards() {
        // The copy is taken before clearing, so the returned list survives the clear and each
        // reward is handed out once.
        List<PendingReward> drained = List.copyOf(pendingRewards);
        pendingRewards.clear();
        return drained;
    }

    /**
     * These are read-only views of the live lists, so they reflect later changes; callers cannot
     * add or remove through them.
     */
    public List<HiredHunter> hunters() { return Collections.unmodifiableList(hunters); }

    public List<Expedition> expeditions() { return Collections.unmodifiableList(expeditions); }

    public List<PendingReward> pendingRewards() { return Collections.unmodifiableList(pendingRewards); }

    /** Roster chat block: one line per bound hunter plus a header. */
    public List<Component> describeRoster(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        // The header carries count over capacity, such as "2/5", and cap is worked out again from
        // the player's current hunter rank.
        lines.add(Component.translatable("message.slrdungeons.retinue.header")
                .withStyle(ChatFormatting.GOLD)
                .copy().append(Component.literal("   " + hunters.size() + "/" + cap(player))
                        .withStyle(ChatFormatting.GRAY)));
        if (hunters.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.retinue.empty")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        for (HiredHunter hunter : hunters) {
            HunterAssociation.Guild guild = HunterAssociation.byName(hunter.guildName());
            // A guild name that no longer resolves still prints, but in white.
            ChatFormatting guildColour = guild != null ? guild.colour() : ChatFormatting.WHITE;
            lines.add(Component.literal("#" + hunter.id() + "  ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .copy().append(creatureName(hunter.creatureId()))
                    .append(Component.literal("  (" + hunter.rank().id() + ")  ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(hunter.guildName() + "  ")
                            .withStyle(guildColour))
                    .append(Component.translatable(hunter.nameKey())
                            .withStyle(hunter.away() ? ChatFormatting.GOLD : ChatFormatting.GREEN)));
        }
        return lines;
    }

    /** Active-expedition chat block, if any are underway. */
    public List<Component> describeExpeditions(long now) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.retinue.active_header")
                .withStyle(ChatFormatting.GOLD)
                .copy().append(Component.literal("   " + expeditions.size()).withStyle(ChatFormatting.GRAY)));
        if (expeditions.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.retinue.no_expeditions")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        for (Expedition expedition : expeditions) {
            // Integer division truncates: 2399 remaining ticks show as 1 minute, and anything
            // under 1200 shows as 0.
            long minutes = expedition.ticksRemaining(now) / 1200L; // 20 ticks/sec, 60 s/min
            // A dungeon id missing from the content index is shown raw rather than skipping the
            // line.
            String dungeonName = ContentIndex.dungeon(expedition.dungeonId())
                    .map(DungeonEntry::englishName).orElse(expedition.dungeonId());
            lines.add(Component.translatable("message.slrdungeons.retinue.active_line",
                            expedition.hunterIds().size(), Component.literal(dungeonName), minutes)
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    private HiredHunter find(int id) {
        // Linear scan over the hunters; it returns null when the id is absent.
        for (HiredHunter hunter : hunters) if (hunter.id() == id) return hunter;
        return null;
    }

    /**
     * Does nothing if no hunter has the id, such as one removed as lost in the same resolve.
     */
    private void replace(HiredHunter updated) {
        for (int i = 0; i < hunters.size(); i++) {
            if (hunters.get(i).id() == updated.id()) {
                hunters.set(i, updated);
                return;
            }
        }
    }

    private static net.minecraft.network.chat.Component creatureName(String creatureId) {
        // With no registered entity type, the raw creature id is shown as plain text.
        EntityType<?> type = CreatureRegistry.type(creatureId);
        return type != null ? type.getDescription()
                : net.minecraft.network.chat.Component.literal(creatureId);
    }

    // ------------------------------------------------------------------- crystals

    /**
     * Removes exactly {@code amount} mana crystals of {@code rank}, or none: counts
     * first, mutates only once the stock is known to be there.
     */
    private static boolean chargeCrystals(ServerPlayer player, DungeonRank rank, int amount) {
        // The charge counts the stock first through TraderHandler.count and returns false before
        // touching anything. It then takes from the main inventory and then the offhand; for
        // example, 12 needed from stacks of 5 and 10 takes 5 and then 7, leaving 3.
        var crystal = SoloCraftItems.manaCrystal(rank);
        ItemStack wanted = new ItemStack(crystal, amount);
        if (TraderHandler.count(player, wanted) < amount) return false;
        int left = amount;
        for (NonNullList<ItemStack> pocket : List.of(player.getInventory().items,
                player.getInventory().offhand)) {
            for (ItemStack held : pocket) {
                // The break leaves only the inner loop, but with left at 0 the offhand pass also
                // breaks at its first slot.
                if (left <= 0) break;
                // isSameItem compares only the item type, not stack data, so any crystal of that
                // rank counts.
                if (ItemStack.isSameItem(held, wanted)) {
                    int taken = Math.min(left, held.getCount());
                    held.shrink(taken);
                    left -= taken;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------- helpers

    private static void tell(ServerPlayer player, String key, ChatFormatting colour, Object... args) {
        // Every key is prefixed with message.slrdungeons.retinue., and the extra args fill the
        // translation's placeholders in order.
        player.sendSystemMessage(SystemAuthority.say(player,
                net.minecraft.network.chat.Component.translatable(
                        "message.slrdungeons.retinue." + key, args), colour));
    }

    // --------------------------------------------------------------- persistence

    private static final String TAG_NEXT_HUNTER = "next_hunter";
    private static final String TAG_NEXT_EXPEDITION = "next_expedition";
    private static final String TAG_HUNTERS = "hunters";
    private static final String TAG_EXPEDITIONS = "expeditions";
    private static final String TAG_PENDING = "pending";

    /**
     * Writes both counters and the three lists under the TAG_ names and fixed per-entry keys,
     * which load reads back. A rank is stored as its id string.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_NEXT_HUNTER, nextHunterId);
        tag.putInt(TAG_NEXT_EXPEDITION, nextExpeditionId);
        ListTag hunterList = new ListTag();
        for (HiredHunter hunter : hunters) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", hunter.id());
            entry.putString("guild", hunter.guildName());
            entry.putString("creature", hunter.creatureId());
            entry.putString("rank", hunter.rank().id());
            entry.putBoolean("away", hunter.away());
            hunterList.add(entry);
        }
        tag.put(TAG_HUNTERS, hunterList);
        ListTag expeditionList = new ListTag();
        for (Expedition expedition : expeditions) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", expedition.id());
            entry.putString("dungeon", expedition.dungeonId());
            // An expedition's team is copied into an int[] because putIntArray takes a primitive
            // array.
            int[] team = new int[expedition.hunterIds().size()];
            for (int i = 0; i < team.length; i++) team[i] = expedition.hunterIds().get(i);
            entry.putIntArray("team", team);
            entry.putLong("departure", expedition.departureTick());
            entry.putLong("return", expedition.returnTick());
            expeditionList.add(entry);
        }
        tag.put(TAG_EXPEDITIONS, expeditionList);
        ListTag pendingList = new ListTag();
        for (PendingReward reward : pendingRewards) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dungeonId", reward.dungeonId());
            entry.putString("dungeonName", reward.dungeonName());
            entry.putBoolean("success", reward.success());
            entry.putInt("sent", reward.sent());
            entry.putInt("survived", reward.survived());
            entry.putInt("lost", reward.lost());
            entry.putString("crystalRank", reward.crystalRank().id());
            entry.putInt("crystals", reward.crystals());
            entry.putString("bonusItem", reward.bonusMaterialId());
            entry.putInt("bonusCount", reward.bonusMaterialCount());
            pendingList.add(entry);
        }
        tag.put(TAG_PENDING, pendingList);
        return tag;
    }

    /**
     * A missing key reads as 0, so the counters are clamped to 1. A missing list reads as empty,
     * and a rank id that doesn't parse falls back to E.
     */
    public static Retinue load(CompoundTag tag) {
        Retinue retinue = new Retinue();
        retinue.nextHunterId = Math.max(1, tag.getInt(TAG_NEXT_HUNTER));
        retinue.nextExpeditionId = Math.max(1, tag.getInt(TAG_NEXT_EXPEDITION));
        ListTag hunterList = tag.getList(TAG_HUNTERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < hunterList.size(); i++) {
            CompoundTag entry = hunterList.getCompound(i);
            retinue.hunters.add(new HiredHunter(entry.getInt("id"), entry.getString("guild"),
                    entry.getString("creature"),
                    DungeonRank.tryParse(entry.getString("rank")).orElse(DungeonRank.E),
                    entry.getBoolean("away")));
        }
        ListTag expeditionList = tag.getList(TAG_EXPEDITIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < expeditionList.size(); i++) {
            CompoundTag entry = expeditionList.getCompound(i);
            List<Integer> team = new ArrayList<>();
            for (int id : entry.getIntArray("team")) team.add(id);
            // Expeditions are rebuilt with the constructor and both stored ticks, not with depart,
            // so the saved return time is kept and not worked out again.
            retinue.expeditions.add(new Expedition(entry.getInt("id"), entry.getString("dungeon"),
                    team, entry.getLong("departure"), entry.getLong("return")));
        }
        ListTag pendingList = tag.getList(TAG_PENDING, Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.getCompound(i);
            // The argument order must match the PendingReward components: dungeon, result and team
            // counts, crystal rank and amount, then the bonus.
            retinue.pendingRewards.add(new PendingReward(entry.getString("dungeonId"),
                    entry.getString("dungeonName"), entry.getBoolean("success"),
                    entry.getInt("sent"), entry.getInt("survived"), entry.getInt("lost"),
                    DungeonRank.tryParse(entry.getString("crystalRank")).orElse(DungeonRank.E),
                    entry.getInt("crystals"), entry.getString("bonusItem"), entry.getInt("bonusCount")));
        }
        return retinue;
    }
}
