/*
 * Keeps dungeon contracts on item stacks and drives their lifecycle. roll builds a new contract
 * scaled to the player's hunter rank. onLivingDeath turns each credited kill into progress on
 * matching contract items in the killer's inventory. payout turns a finished contract into star
 * crystals, beast fangs and hunter XP. All contract state lives in the stack's custom data under
 * one key, reached through read and write; since read works on a copy, each change must be written
 * back to take effect.
 */
package fr.jallanor.slrdungeons.quest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.entity.BeruBossEntity;
import net.solocraft.procedures.XPGainProcedure;

public final class ContractManager {

    /**
     * The single custom-data key that holds the saved contract compound.
     */
    private static final String TAG_CONTRACT = "slr_contract";

    private ContractManager() {}

    // ── Item data ──────────────────────────────────────────────────────────

    /** The contract a contract item carries, or {@code null} when still blank. */
    public static @Nullable DungeonContract read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // copyTag gives a detached copy, so reading never changes the stack.
        CompoundTag tag = data.copyTag();
        return tag.contains(TAG_CONTRACT) ? DungeonContract.load(tag.getCompound(TAG_CONTRACT)) : null;
    }

    public static void write(ItemStack stack, DungeonContract contract) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // The existing custom data is copied and only the contract key is replaced, so other keys
        // on the stack survive the write.
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copyTag();
        tag.put(TAG_CONTRACT, contract.save());
        // A fresh CustomData is set on the stack, because changing the copied tag alone would not
        // reach the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Whether the stack carries no contract or an unfinished one. */
    public static boolean spare(ItemStack stack) {
        // Both a blank stack and one whose progress is below its required count give true.
        DungeonContract contract = read(stack);
        return contract == null || !contract.complete();
    }

    // ── Issuance ───────────────────────────────────────────────────────────

    /**
     * Roll a contract for the player, scaled to their hunter rank. Ranks A+ can
     * also issue a regicide.
     */
    public static DungeonContract roll(Player player, RandomSource random) {
        // A player with no hunter rank is treated as rank E.
        DungeonRank rank = SoloCraftCompat.getHunterRank(player).orElse(DungeonRank.E);
        ContractObjective objective = pick(rank, random);
        // An expedition names a dungeon the hunter can take near their own rank.
        String named = objective.namesADungeon() ? aDungeonFor(player, rank, random) : "";
        // An expedition needs a dungeon id. If no candidate exists, the objective becomes SLAY
        // before required is computed, so the count fits SLAY.
        if (objective.namesADungeon() && named.isEmpty()) {
            objective = ContractObjective.SLAY;   // nothing to expedite here → fall back to slaying
        }
        return new DungeonContract(objective, rank,
                required(objective, rank, random), 0, named);
    }

    /** The id of a dungeon the hunter can take near their rank, or empty when there is none. */
    private static String aDungeonFor(Player player, DungeonRank rank, RandomSource random) {
        // The candidates are dungeons at the hunter's rank or one above that the hunter's level
        // allows, or else those of the highest rank below.
        List<DungeonEntry> candidates = ContractOffer.candidates(ContentIndex.dungeonList(), rank,
                SoloCraftCompat.getProgressLevel(player), DungeonBreakHandler.levelMargin(player.level()));
        // An empty string means no dungeon, and roll checks for exactly that.
        return candidates.isEmpty() ? "" : candidates.get(random.nextInt(candidates.size())).id();
    }

    private static ContractObjective pick(DungeonRank rank, RandomSource random) {
        // The board is a weighted list. Each duplicate entry adds one chance, so SLAY is three
        // entries out of the nine base ones.
        List<ContractObjective> board = new ArrayList<>(List.of(
                ContractObjective.SLAY, ContractObjective.SLAY, ContractObjective.SLAY,
                ContractObjective.HUNT, ContractObjective.HUNT,
                ContractObjective.CULL, ContractObjective.CULL,
                ContractObjective.BREAK_HORNS, ContractObjective.PURGE));
        // Worked count: below rank C the board holds 11 entries, so an expedition comes up 2 times
        // in 11. From C it holds 13 entries, and from A it holds 14.
        if (rank.numeric() >= DungeonRank.C.numeric()) {
            board.add(ContractObjective.CHAMPION);
            board.add(ContractObjective.CRIMSON);
        }
        // Expeditions are weighted double.
        board.add(ContractObjective.EXPEDITION);
        board.add(ContractObjective.EXPEDITION);
        if (rank.numeric() >= DungeonRank.A.numeric()) {
            board.add(ContractObjective.SWARM);
            // Regicide is rolled apart from the board, one time in six.
            if (random.nextInt(6) == 0) {
                return ContractObjective.REGICIDE;
            }
        }
        return board.get(random.nextInt(board.size()));
    }

    private static int required(ContractObjective objective, DungeonRank rank, RandomSource random) {
        // Objectives marked single, such as HUNT, REGICIDE and EXPEDITION, always need exactly one
        // kill, so the matching switch arm below is never reached through this path.
        if (objective.single()) return 1;
        return switch (objective) {
            // For example, with a rank whose numeric() is 3, SLAY needs 8 + 6 + 0..4, so 14 to 18
            // kills.
            case SLAY            -> 8 + 2 * rank.numeric() + random.nextInt(5);
            case CULL            -> 3 + rank.numeric() + random.nextInt(3);
            case CRIMSON         -> 5 + rank.numeric() + random.nextInt(4);
            case PURGE           -> 4 + rank.numeric() + random.nextInt(4);
            case SWARM           -> 10 + random.nextInt(9);
            // Integer division: a rank whose numeric() is 3 gives 2 + 1 + 0..1, so 3 or 4
            // mini-bosses.
            case BREAK_HORNS     -> 2 + rank.numeric() / 2 + random.nextInt(2);
            case CHAMPION        -> 1 + random.nextInt(2);
            case HUNT, REGICIDE, EXPEDITION -> 1;
        };
    }

    // ── Progress ───────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Kills on the client are ignored, so progress is only written on the server.
        if (event.getEntity().level().isClientSide()) return;
        // A death with no player credited for the kill counts toward nothing.
        ServerPlayer player = killerOf(event);
        if (player == null) return;

        // Beru's death counts toward regicide contracts.
        if (event.getEntity() instanceof BeruBossEntity) {
            // The rank is null here; REGICIDE is not ranked, so the rank check in advance lets it
            // through.
            advance(player, null, c -> c.objective() == ContractObjective.REGICIDE);
            return;
        }

        // Jeju colony kills count toward swarm contracts.
        if (JejuHandler.isColony(event.getEntity())) {
            // Each branch returns, so a Beru or colony kill never also counts as a dungeon mob
            // kill below.
            advance(player, null, c -> c.objective() == ContractObjective.SWARM);
            return;
        }
        if (!(event.getEntity() instanceof DungeonMobEntity slain)) return;
        // Shadows and mobs that HunterKillXp marks as worthless advance no contract.
        if (slain instanceof DungeonShadowEntity || HunterKillXp.worthless(slain)) return;

        DungeonRank rank = slain.dungeonRank();
        MobTier tier = slain.tier();
        boolean champion = ChampionHandler.isChampion(slain);
        boolean crimson = RedGateRuntime.isInsideRedGate(slain);
        boolean escaped = DungeonBreakHandler.escaped(slain);
        // A dungeon id is taken only from a BOSS-tier kill; every other kill leaves it empty, so
        // an expedition cannot match.
        String cleared = tier == MobTier.BOSS ? slain.definition().dungeonId() : "";

        // The same kill can advance several contracts at once, such as a champion elite counting
        // for both CULL and CHAMPION.
        advance(player, rank, contract -> switch (contract.objective()) {
            // SLAY counts any tier that is not boss-like, while HUNT below counts only the BOSS
            // tier.
            case SLAY        -> !tier.isBossLike();
            case CULL        -> tier == MobTier.ELITE;
            case CRIMSON     -> crimson;
            case PURGE       -> escaped;
            // Counted by the swarm/regicide branches above, not here.
            case SWARM, REGICIDE -> false;
            case BREAK_HORNS -> tier == MobTier.MINI_BOSS;
            case CHAMPION    -> champion;
            // The empty check stops a non-boss kill from matching an expedition whose stored
            // dungeon id is empty.
            case EXPEDITION  -> !cleared.isEmpty() && cleared.equals(contract.dungeonId());
            case HUNT        -> tier == MobTier.BOSS;
        });
    }

    /** Advance every unfinished contract the predicate counts this kill toward. */
    private static void advance(ServerPlayer player, @Nullable DungeonRank rank,
                                Predicate<DungeonContract> counts) {
        // Every inventory slot is scanned, so each contract item the player carries is checked on
        // its own.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModItems.DUNGEON_CONTRACT.get())) continue;
            DungeonContract contract = read(stack);
            // Blank and finished contracts are skipped, so progress never goes past the turn-in
            // point.
            if (contract == null || contract.complete()) continue;
            // Ranked objectives count only kills from a dungeon of exactly the contract's rank; a
            // null rank fails this check for them.
            if (contract.objective().ranked() && contract.rank() != rank) continue;
            if (!counts.test(contract)) continue;
            // The record is immutable, so the advanced copy must be written back to the stack.
            DungeonContract advanced = contract.advanced(1);
            write(stack, advanced);
            // Each contract that advances sends its own action-bar message, so the last one sent
            // is the one left showing.
            if (advanced.complete()) {
                player.displayClientMessage(Component.translatable("contract.slrdungeons.ready")
                        .withStyle(ChatFormatting.GREEN), true);
            } else {
                player.displayClientMessage(Component.translatable("contract.slrdungeons.progress",
                        advanced.progress(), advanced.required()), true);
            }
        }
    }

    // ── Payout ─────────────────────────────────────────────────────────────

    /** What a finished contract pays, scaled by rank and objective. */
    public static void payout(ServerPlayer player, DungeonContract contract) {
        DungeonRank rank = contract.rank();
        // HUNT, REGICIDE and EXPEDITION pay XP at the BOSS tier; every other objective pays at the
        // NORMAL tier.
        boolean hunt = contract.objective().single();   // single-kill objectives pay at the boss tier
        double grade = switch (contract.objective()) {
            case SLAY            -> 1.0;
            case CULL, PURGE     -> 1.3;
            case EXPEDITION      -> 2.4;
            case CRIMSON, HUNT   -> 1.8;
            case CHAMPION        -> 2.0;
            case BREAK_HORNS     -> 1.5;
            case SWARM           -> 2.2;
            case REGICIDE        -> 4.0;
        };
        // Worked example: a rank whose numeric() is 3 with grade 1.3 gives round(5 × 1.3) =
        // round(6.5) = 7 crystals, with a floor of 1.
        int crystals = (int) Math.max(1, Math.round((2 + rank.numeric()) * grade));
        give(player, new ItemStack(ModItems.starFor(rank), crystals));
        // Here the division is by 2.0, so the same rank gives (2 + 1.5) × 1.3 = 4.55, which rounds
        // to 5 fangs.
        int materials = (int) Math.max(1, Math.round((2 + rank.numeric() / 2.0) * grade));
        give(player, new ItemStack((ItemLike) ModItems.BEAST_FANG.get(), materials));
        // A turn-in pays twice the base kill XP of its tier.
        int xp = (int) (DungeonBalance.baseXp(rank, hunt ? MobTier.BOSS : MobTier.NORMAL)
                * 2 * grade * SlrGameRules.scale(player.level(), SlrGameRules.HUNTER_XP, 1.0));
        // The XP is cast to int, so the fractional part is dropped, and it goes through the
        // XPGainProcedure reward call.
        XPGainProcedure.awardRewardXp(player, xp);
        SlrLog.debug("{} completed a {} contract at rank {}: {} crystals, {} materials, {} xp",
                player.getGameProfile().getName(), contract.objective().id(), rank.id(),
                crystals, materials, xp);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Contract payouts go through the pending-reward queue.
        PendingRewards.give(player, stack);
    }

    /** The player credited with the kill, or {@code null}. */
    private static ServerPlayer killerOf(LivingDeathEvent event) {
        // Kill credit is left to SlrKills, which may return null.
        return SlrKills.credit(event);
    }
}
