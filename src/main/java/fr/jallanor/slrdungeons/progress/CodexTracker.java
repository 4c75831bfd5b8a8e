package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.goals.codex.CodexRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.party.PartyService;

/**
 * Watches custom Boss deaths inside their own dungeons and writes the Codex:
 *
 * <ul>
 *   <li>each clear is recorded per player (so the Codex page can show lifetime clears);</li>
 *   <li><b>only the first clear of a dungeon</b> grants the matching rank's System Sigil and
 *       three of that rank's mana crystal — repeat clears are recorded but pay no duplicate
 *       trophies.</li>
 * </ul>
 *
 * <p>The prize is credited to the killer <b>and</b> every online party member who was nearby
 * in the same level. The chat line goes to each credited member too.
 */
public final class CodexTracker
{
    /** How close a party member has to be to the Boss to share the credit. */
    private static final double CREDIT_RANGE = 128.0;

    private CodexTracker() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event)
    {
        // The filters below only return early and never credit anyone. The Boss checks and the
        // arena, tag and dungeon checks must all pass before anyone is credited.
        if (!(event.getEntity() instanceof DungeonMobEntity mob)) return;
        // The shadow soldiers you raise are this same mob class — killing them is not clearing the dungeon.
        if (mob instanceof DungeonShadowEntity) return;
        if (mob.tier() != MobTier.BOSS) return;
        // Trial arena Bosses are the same mob class, but the arena is not a dungeon.
        if (ArenaSupport.isTrialCreature(mob)) return;
        // Enemy Monarch Bosses are not dungeon clears either.
        if (mob.getTags().contains("slrdungeons_enemy_monarch")) return;
        // Tower floor-Bosses are the same mob class too — climbing the tower is its own progress.
        if (mob.getTags().contains("slrdungeons_tower")) return;
        // This is server-side only, and the config switch turns off the whole Codex, including
        // records, messages and the sound.
        if (!(mob.level() instanceof ServerLevel level) || !SlrConfig.customDungeonsEnabled()) return;
        // Only a Boss in its OWN dungeon world is a dungeon clear.
        if (!SlrWorlds.inItsDungeon(mob)) return;
        // A Boss that escaped in a dungeon break didn't fall to the party — no credit.
        if (DungeonBreakHandler.escaped(mob)) return;

        ServerPlayer killer = killerOf(event);
        // With no killer there is nothing at all: no record, no chat line, no log and no sound.
        if (killer == null) return; // no player to credit

        String dungeonId = mob.definition().dungeonId();
        // This is a Set, so a killer who also appears in their own party list is recorded once,
        // not twice.
        Set<ServerPlayer> credited = credited(killer, mob);
        for (ServerPlayer member : credited) {
            // The clear is counted for every member. Only a member whose count was 0 before this
            // clear gets the trophies.
            if (DungeonCodex.recordClear(member, dungeonId)) {
                // first ever clear of this dungeon → this member's trophies
                rewardFirstClear(member, mob.definition().rank(), dungeonId);
                // The page completion fires only together with the first-clear reward, never on
                // repeats.
                CodexRewards.pageCompleted(member, mob.definition().rank(), dungeonId);
            }
            // The story hears about every clear, not just the first.
            StoryHandler.cleared(member,
                    mob.definition().rank(), dungeonId);
            // The clear names the dungeon in its own rank's colour.
            member.sendSystemMessage(SystemAuthority.say(member,
                    Component.translatable("message.slrdungeons.codex.cleared",
                            Component.translatable("dungeon.slrdungeons." + dungeonId)
                                    .withStyle(mob.definition().rank().colour()),
                            DungeonCodex.clears(member, dungeonId)),
                    ChatFormatting.WHITE));
        }
        // This logs one line per Boss, naming only the killer even when several members were
        // credited.
        SlrLog.debug("codex: {} cleared by {}",
                dungeonId, killer.getGameProfile().getName());

        // one clear sting on the floor so you hear it through the dungeon music/mobs
        level.playSound(null, mob.blockPosition(), ModSounds.CODEX_FIRST_CLEAR.get(),
                SoundSource.PLAYERS, 0.85F, 1.0F);
    }

    private static ServerPlayer killerOf(LivingDeathEvent event)
    {
        // The rules for who counts as the killer live in SlrKills. A null result means no player
        // gets credit.
        return SlrKills.credit(event);
    }

    /** The killer plus every online party member in the same level within {@link #CREDIT_RANGE}. */
    private static Set<ServerPlayer> credited(ServerPlayer killer, DungeonMobEntity boss)
    {
        Set<ServerPlayer> out = new HashSet<>();
        out.add(killer);
        for (ServerPlayer member : PartyService.onlineMembers(killer))
        {
            // A member in another level is skipped, since a distance across levels means nothing.
            if (member.level() != boss.level()) continue;
            // Squared distances avoid a square root. With a range of 128, the limit is 16384, so a
            // member exactly 128 blocks away still counts.
            if (member.distanceToSqr(boss) > CREDIT_RANGE * CREDIT_RANGE) continue;
            out.add(member);
        }
        return out;
    }

    /** A dungeon's first clear: that rank's sigil and three mana crystals. */
    private static void rewardFirstClear(ServerPlayer hunter, DungeonRank rank, String dungeonId)
    {
        // One sigil per rank, looked up from the rank's entry in RANK_SIGILS.
        give(hunter, new ItemStack(ModItems.RANK_SIGILS.get(rank).get()));
        // A single stack of 3 crystals of the cleared dungeon's rank.
        give(hunter, new ItemStack(SoloCraftItems.manaCrystal(rank), 3));
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.codex.first_clear",
                        Component.translatable("dungeon.slrdungeons." + dungeonId)
                                .withStyle(rank.colour())),
                ChatFormatting.GOLD));
    }

    /** Hands the reward over through {@link PendingRewards}. */
    private static void give(ServerPlayer hunter, ItemStack stack)
    {
        // Every Codex item goes through PendingRewards rather than straight into the inventory.
        PendingRewards.give(hunter, stack);
    }
}
