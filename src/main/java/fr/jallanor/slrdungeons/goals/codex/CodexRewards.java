package fr.jallanor.slrdungeons.goals.codex;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The Codex pays as you write in it. Every page finished hands out a share of points, a share of Gate Essence and, with
 * luck, a Hunter relic; at ranks {@code S} and up there is a chance that grows with the rank. Three milestones sit on
 * top: ten pages, twenty-five, and the whole Codex. Each one hands a Hunter Title and a bonus, and every page remembers
 * that it was paid, so pages finished earlier are paid in full the first time the player logs in (never owed twice, on
 * the player's own persistent data).
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class CodexRewards {

    /** Persisted-data key for the set of Codex pages already paid ({@code dungeonId -> true}). */
    public static final String TAG_PAID = "slrdungeons_codex_paid";

    // --- Milestone titles. Keys are the mod's string ids into title.slrdungeons.* -----------
    /** Title for ten Codex pages. */
    public static final String SCHOLAR = "codex_scholar";
    /** Title for twenty-five Codex pages. */
    public static final String MASTER = "codex_master";
    /** Title for every page of the Codex. */
    public static final String COMPLETE = "codex_complete";

    static final int SCHOLAR_PAGES = 10;
    static final int MASTER_PAGES = 25;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private CodexRewards() {
    }

    /**
     * True when this server pays Codex page rewards, controlled by the {@link SlrGameRules#CODEX_REWARDS} gamerule.
     */
    // @formatter:off
    public static boolean running(ServerPlayer player) {
        return SlrGameRules.enabled(player.serverLevel(), SlrGameRules.CODEX_REWARDS, true);
    }
    // @formatter:on

    // ------------------------------------------------------------------ per-rank payouts

    /** Codex points credited for finishing a page of {@code rank}. */
    // @formatter:off
    public static int pointsFor(DungeonRank rank) {
        // There is no default branch, so adding a DungeonRank constant stops compiling until it
        // gets a payout here.
        return switch (rank) {
            case E -> 30;
            case D -> 50;
            case C -> 80;
            case B -> 120;
            case A -> 180;
            case S -> 260;
            case SS -> 350;
            case NATIONAL -> 450;
            case GOD -> 600;
        };
    }
    // @formatter:on

    /** Gate Essence handed over for finishing a page, scaling with the threat. */
    // @formatter:off
    public static int essenceFor(DungeonRank rank) {
        return rank.numeric();
    }
    // @formatter:on

    /** Chance of a Hunter relic when a page of {@code rank} is finished; zero below {@link DungeonRank#S}. */
    // @formatter:off
    public static float relicChance(DungeonRank rank) {
        return switch (rank) {
            case S -> 0.10F;
            case SS -> 0.20F;
            case NATIONAL -> 0.30F;
            case GOD -> 0.50F;
            // Ranks below S never roll a relic.
            default -> 0F;
        };
    }
    // @formatter:on

    /**
     * Everything a payout hands out: points, Gate Essence, items, relics and the titles reached, gathered first and
     * handed over together.
     */
    private static final class Tally {

        int points;
        int essence;
        final List<ItemStack> items = new ArrayList<>();
        final List<Item> relics = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        void hand(ServerPlayer hunter) {
            // Points are granted only when positive, so an empty tally gives nothing.
            if (this.points > 0) {
                StoryHandler.grantPoints(hunter, this.points);
            }
            if (this.essence > 0) {
                // Gate Essence joins the item list only here, at its front, so it is given first;
                // this changes the list, so a tally must be handed over once only.
                this.items.add(0, new ItemStack(ModItems.GATE_ESSENCE.get(), this.essence));
            }
            for (ItemStack stack : this.items) {
                give(hunter, stack);
            }
            for (Item relic : this.relics) {
                give(hunter, new ItemStack(relic));
            }
        }
    }

    // ------------------------------------------------------------------ page completed

    /**
     * A Codex page was just finished: pay the per-page reward once (points + essence, sometimes a relic), then evaluate
     * the milestones. Safe to call again for a page already paid (the {@code paid} set makes it a no-op).
     *
     * @param hunter    the player who finished the page
     * @param rank      the rank carried by the page (drives the payout)
     * @param dungeonId the page's dungeon id (the dedup key)
     * @return {@code true} when the reward was paid now, {@code false} if it was already paid or the rewards are off
     */
    // @formatter:off
    public static boolean pageCompleted(ServerPlayer hunter, DungeonRank rank, String dungeonId) {
        if (!running(hunter) || paid(hunter, dungeonId)) {
            return false; // gate off, or this page was already paid (no-op)
        }
        // The page is flagged paid before anything is handed over, so a second call for the same
        // page returns false at once instead of paying it again.
        markPaid(hunter, dungeonId);
        Tally tally = new Tally();
        owe(hunter, rank, tally);
        tally.hand(hunter);

        Component rankName = Component.translatable("dungeon.slrdungeons." + dungeonId).withStyle(rank.colour());
        hunter.sendSystemMessage(
                SystemAuthority.say(hunter,
                        Component.translatable("goals.slrdungeons.codex.page_done", rankName,
                                Component.literal(rank.id()).withStyle(rank.colour()), tally.points, tally.essence,
                                ModItems.GATE_ESSENCE.get().getDescription()),
                        ChatFormatting.GOLD));
        for (Item relic : tally.relics) {
            hunter.sendSystemMessage(Component.translatable("goals.slrdungeons.codex.relic", relic.getDescription())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // Show the Codex title with the dungeon's name as subtitle.
        if (hunter.connection != null) {
            // Title timing is in ticks: 10 to fade in, 50 to stay and 20 to fade out.
            hunter.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
            hunter.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("goals.slrdungeons.codex.title").withStyle(ChatFormatting.GOLD)));
            // A copy is sent because rankName is also part of the chat message built above.
            hunter.connection.send(new ClientboundSetSubtitleTextPacket(rankName.copy()));
        }
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7F, 1.1F);

        milestones(hunter);
        // The sync runs after milestones, so the client sees the points and titles from both
        // payouts.
        ModNetwork.sendSystemTo(hunter);
        // Let the quest layer know this page was finished.
        QuestSignals.emit(hunter, "codex_page_done", dungeonId, 1);
        return true;
    }
    // @formatter:on

    /** Adds a page's Codex tariff (points and Gate Essence, plus a relic rolled by rank and luck) to {@code tally}. */
    private static void owe(ServerPlayer hunter, DungeonRank rank, Tally tally) {
        tally.points += pointsFor(rank);
        tally.essence += essenceFor(rank);
        float chance = relicChance(rank);
        // Below S the chance is zero, so no random draw is taken. nextFloat() is in [0, 1), so
        // 0.50 at GOD succeeds about half the time.
        if (chance > 0F && hunter.getRandom().nextFloat() < chance) {
            List<Relic> pool = new ArrayList<>();
            WorldQuestState record = WorldQuestState.of(hunter);
            for (Relic relic : Relic.values()) {
                // A relic is left out if the world record already holds it, the player carries it,
                // or this same tally rolled it. A back-pay over many pages can roll several times
                // into one tally.
                if (!record.hasRelic(relic.itemId()) && !carries(hunter, ModItems.relic(relic))
                        && !tally.relics.contains(ModItems.relic(relic))) {
                    pool.add(relic);
                }
            }
            // When every relic is excluded, the successful roll gives nothing and no other reward
            // replaces it.
            if (!pool.isEmpty()) {
                Relic pick = pool.get(hunter.getRandom().nextInt(pool.size()));
                // The relic is written to the world record as soon as it is picked, before the
                // tally is handed over.
                record.relic(pick.itemId());
                tally.relics.add(ModItems.relic(pick));
            }
        }
    }

    /** The Hunter's Codex page count (distinct dungeons finished up to Gods Domain) — the milestone measure. */
    public static int pagesDone(Player hunter) {
        // Milestones count cleared dungeons from DungeonCodex, not paid flags, so pages cleared
        // while rewards were off still count.
        return DungeonCodex.distinctClearedUpTo(hunter, DungeonRank.GOD);
    }

    /** The total page count the Codex holds (every dungeon the gates carry). */
    public static int pagesTotal() {
        return ContentIndex.dungeonList().size();
    }

    /** Grants any newly-reached milestone (title + a bonus reward) as one combined message, idempotent. */
    private static void milestones(ServerPlayer hunter) {
        Tally tally = new Tally();
        milestones(hunter, tally);
        if (tally.titles.isEmpty()) {
            return;
        }
        tally.hand(hunter);
        hunter.sendSystemMessage(
                SystemAuthority.say(hunter,
                        Component.translatable("goals.slrdungeons.codex.milestone", pagesDone(hunter),
                                titleNames(tally.titles), tally.points, tally.essence,
                                ModItems.GATE_ESSENCE.get().getDescription()),
                        ChatFormatting.GOLD));
        for (ItemStack stack : tally.items) {
            // hand() has already put the Gate Essence stack into items, so it is skipped here; the
            // milestone message above already names it.
            if (!stack.is(ModItems.GATE_ESSENCE.get())) {
                hunter.sendSystemMessage(
                        Component.translatable("goals.slrdungeons.done.item", stack.getHoverName())
                                .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * The threshold ladder: the first crossing of pages 10 / 25 / all of them grants its title and its bonus,
     * idempotent through {@link HunterTitles}.
     */
    private static void milestones(ServerPlayer hunter, Tally tally) {
        int pages = pagesDone(hunter);
        int total = pagesTotal();
        // The page check runs first, so HunterTitles.grant is only called once the threshold is
        // reached. The bonus is paid only when grant returns true.
        if (pages >= SCHOLAR_PAGES && HunterTitles.grant(hunter, SCHOLAR)) {
            tally.titles.add(SCHOLAR);
            tally.points += 300;
            tally.essence += 5;
        }
        if (pages >= MASTER_PAGES && HunterTitles.grant(hunter, MASTER)) {
            tally.titles.add(MASTER);
            tally.points += 800;
            tally.essence += 10;
            tally.items.add(new ItemStack(ModItems.AWAKENING_STONE.get()));
        }
        // Without total > 0, an empty dungeon list would make 0 >= 0 true and grant the
        // whole-Codex title at once.
        if (total > 0 && pages >= total && HunterTitles.grant(hunter, COMPLETE)) {
            tally.titles.add(COMPLETE);
            tally.points += 2000;
            tally.essence += 20;
            tally.items.add(new ItemStack(ModItems.AWAKENING_STONE.get(), 2));
            tally.items.add(new ItemStack(ModItems.GOLDEN_KEY.get()));
        }
    }

    // ------------------------------------------------------------------ back-pay

    /**
     * A player may already have finished Codex pages that were never paid: every such page gets its reward on login,
     * exactly once; a page already paid is skipped by flag.
     */
    // @formatter:off
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter) {
            backPay(hunter);
        }
    }
    // @formatter:on

    /**
     * Pays every already-finished, not-yet-paid Codex page of a Hunter, then settles any milestone they reached, in one
     * summary message.
     *
     * @return how many pages were newly paid this call (0 if nothing was owed)
     */
    // @formatter:off
    public static int backPay(ServerPlayer hunter) {
        if (!running(hunter)) {
            return 0;
        }
        Tally tally = new Tally();
        int pages = 0;
        var all = ContentIndex.dungeonList();
        for (DungeonEntry dungeon : all) {
            // Each page is marked before its tariff is added, in the same way as pageCompleted.
            if (DungeonCodex.hasCleared(hunter, dungeon.id()) && !paid(hunter, dungeon.id())) {
                markPaid(hunter, dungeon.id());
                owe(hunter, dungeon.rank(), tally);
                pages++;
            }
        }
        // Back-pay puts the milestone bonuses into the same tally, so pages and titles arrive
        // together under one summary.
        milestones(hunter, tally);
        // A title can be granted with zero pages owed. In that case the rewards are still handed
        // over, but the method returns 0.
        if (pages == 0 && tally.titles.isEmpty()) {
            return 0;
        }
        tally.hand(hunter);
        Component gateEssence = ModItems.GATE_ESSENCE.get().getDescription();
        hunter.sendSystemMessage(
                SystemAuthority.say(hunter, tally.relics.isEmpty()
                        ? Component.translatable("goals.slrdungeons.codex.backpay", pages, tally.points, tally.essence,
                                gateEssence)
                        : Component.translatable("goals.slrdungeons.codex.backpay_relics", pages, tally.points,
                                tally.essence, gateEssence, tally.relics.size()),
                        ChatFormatting.GOLD));
        if (!tally.titles.isEmpty()) {
            hunter.sendSystemMessage(
                    Component.translatable("goals.slrdungeons.codex.backpay_titles", titleNames(tally.titles))
                            .withStyle(ChatFormatting.GOLD));
        }
        ModNetwork.sendSystemTo(hunter);
        return pages;
    }
    // @formatter:on

    /** Translated names for a list of title ids, comma-separated. */
    private static MutableComponent titleNames(List<String> titles) {
        MutableComponent names = Component.empty();
        for (int index = 0; index < titles.size(); index++) {
            if (index > 0) {
                names.append(", ");
            }
            names.append(Component.translatable("title.slrdungeons." + titles.get(index))
                    .withStyle(ChatFormatting.GOLD));
        }
        return names;
    }

    // ------------------------------------------------------------------ paid flag (persisted)

    /** Whether the per-page reward for {@code dungeonId} has already been paid to this player. */
    // @formatter:off
    public static boolean paid(Player hunter, String dungeonId) {
        // A page that is missing from the compound reads as false, meaning not yet paid.
        return persisted(hunter).getCompound(TAG_PAID).getBoolean(dungeonId);
    }
    // @formatter:on

    /** Marks {@code dungeonId}'s Codex reward as paid on the player's persistent data. */
    static void markPaid(Player hunter, String dungeonId) {
        CompoundTag persisted = persisted(hunter);
        CompoundTag paid = persisted.getCompound(TAG_PAID);
        // When TAG_PAID is absent, getCompound returns a new tag that is not attached, so it is
        // put back below to keep the flag.
        paid.putBoolean(dungeonId, true);
        persisted.put(TAG_PAID, paid);
    }

    /**
     * Clears the paid flags, so every finished page's Codex tariff (points, essence, a fresh shot at a relic) can be
     * paid again.
     */
    public static void forgetPaid(Player hunter) {
        // Only the paid flags go; titles stay with HunterTitles. A later back-pay pays the pages
        // again but not the milestone bonuses.
        persisted(hunter).remove(TAG_PAID);
    }

    // ------------------------------------------------------------------ helpers

    /** True if the player already carries {@code item} (no duplicate relic is rolled). */
    private static boolean carries(ServerPlayer hunter, Item item) {
        for (ItemStack stack : hunter.getInventory().items) {
            if (stack.is(item)) {
                return true;
            }
        }
        // Besides the main inventory, only the offhand slot is checked. Armour slots are not
        // searched.
        return hunter.getInventory().offhand.getFirst().is(item);
    }

    /** Gives a stack through the pending reward path, split into pieces no larger than the stack cap. */
    private static void give(ServerPlayer hunter, ItemStack reward) {
        // The floor of 1 keeps the loop going forward even if an item reports a max stack of 0.
        // For example, 130 with a cap of 64 gives 64, 64 and 2.
        int maxStack = Math.max(1, reward.getMaxStackSize());
        int left = reward.getCount();
        while (left > 0) {
            ItemStack chunk = reward.copyWithCount(Math.min(left, maxStack));
            left -= chunk.getCount();
            PendingRewards.give(hunter, chunk);
        }
    }

    /** The player's {@code PlayerPersisted} compound, creating it if absent. */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        // The compound is fetched again after the put, so the caller gets the tag that is stored
        // and can change it in place.
        return data.getCompound("PlayerPersisted");
    }

}
