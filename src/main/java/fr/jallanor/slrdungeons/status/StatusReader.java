package fr.jallanor.slrdungeons.status;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.endgame.prestige.Prestige;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.loot.hunter.RelicHandler;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemTier;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.api.HunterProgress;
import net.solocraft.api.HunterStats;
import net.solocraft.api.hunter.HunterClass;
import net.solocraft.api.hunter.HunterClassRegistry;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.VesselManager;

/**
 * Gathers the status sheet server-side and streams it to open windows.
 *
 * <p>Values from Solo Craft are read defensively: one that cannot be read
 * degrades to zero or nothing rather than failing the sheet.
 *
 * <p>A push goes out only when the sheet actually changed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class StatusReader {

    /** Change check cadence, in ticks. */
    private static final int POLL = 10;

    //Players with an open status window, and the last sheet each was sent.
    private static final Set<UUID> WATCHING = new HashSet<>();
    /**
     * Both maps are keyed by UUID and emptied on logout and when the server stops.
     */
    private static final Map<UUID, StatusNetwork.StatusSheet> LAST = new HashMap<>();

    private StatusReader() {}

    /** Builds the current status sheet for a player. */
    public static StatusNetwork.StatusSheet read(ServerPlayer player) {
        // vars may be null, and every use below falls back to 0 or to the job fallback.
        SololevelingModVariables.PlayerVariables vars = variables(player);
        SystemTier tier = SystemEvolution.activeTier(player);
        int prestige = Prestige.count(player);

        int relics = 0;
        for (Relic relic : Relic.values()) {
            if (RelicHandler.carries(player, relic)) {
                // Relics form a bitmask by enum ordinal: carrying ordinals 0 and 2 gives 0b101 =
                // 5. Reordering Relic changes what each bit means, and an int holds at most 32
                // relics.
                relics |= 1 << relic.ordinal();
            }
        }

        //Daily progress is counted straight off the player's quest board.
        boolean dailiesOn = PeriodicQuests.running(player);
        int dailiesDone = 0;
        int dailiesTotal = 0;
        boolean bonusPaid = false;
        // With dailies off, the sheet reports 0 of 0 done and no bonus.
        if (dailiesOn) {
            PeriodicBoard board = PeriodicQuests.board(player);
            List<PeriodicBoard.Quest> quests = board.quests(PeriodicTemplate.Scope.DAILY);
            dailiesTotal = quests.size();
            for (PeriodicBoard.Quest quest : quests) {
                dailiesDone += quest.done() ? 1 : 0;
            }
            bonusPaid = board.bonusPaid(PeriodicTemplate.Scope.DAILY);
        }

        String shown = HunterTitles.shown(player);
        // Arguments are positional and must follow the StatusSheet field order. Health is rounded
        // up, so 0.5 shows as 1. The prestige bonus becomes a rounded percent, so 0.125 gives 13.
        return new StatusNetwork.StatusSheet(false,
                player.getGameProfile().getName(),
                Math.max(0, SoloCraftCompat.getProgressLevel(player)),
                vars == null ? 0 : whole(vars.Xp),
                vars == null ? 0 : whole(vars.MaxXP),
                job(player, vars),
                cut(SoloCraftCompat.getHunterRankName(player), 32),
                SoloCraftCompat.getEarnedHunterRank(player),
                shown == null ? "" : cut(shown, 64),
                (int) Math.ceil(player.getHealth()),
                (int) Math.ceil(player.getMaxHealth()),
                whole(SoloCraftCompat.getCurrentMana(player)),
                whole(SoloCraftCompat.getMaximumMana(player)),
                stat(() -> HunterStats.strength(player)),
                stat(() -> HunterStats.agility(player)),
                stat(() -> HunterStats.perception(player)),
                stat(() -> HunterStats.vitality(player)),
                stat(() -> HunterStats.intelligence(player)),
                stat(() -> HunterProgress.skillPoints(player)),
                vars == null ? 0 : whole(vars.Fatigue),
                tier.number(),
                Math.max(0, SystemEvolution.invested(player)),
                MonarchIdentity.shadowMonarch(player),
                Math.max(0, StoryHandler.points(player)),
                prestige,
                (int) Math.round(Prestige.bonus(prestige) * 100),
                relics,
                SlrWorlds.inADungeon(player),
                dailiesOn,
                dailiesDone, dailiesTotal, bonusPaid,
                PenaltyZone.standing(player));
    }

    /**
     * The hunter's job: the active vessel's name if they have one, otherwise
     * their awakened class, otherwise none. Unreadable sources count as absent.
     */
    static Component job(ServerPlayer player, @Nullable SololevelingModVariables.PlayerVariables vars) {
        //Vessel presence is read off the synced variables.
        boolean vesselled = vars != null && (vars.JOB != 0 || vars.vesselType != null && !vars.vesselType.isBlank());
        // The vessel name wins only when it is non-blank; otherwise the class decides.
        if (vesselled) {
            try {
                VesselManager.VesselDefinition vessel = VesselManager.currentDefinition(player);
                if (vessel != null && vessel.name() != null && !vessel.name().isBlank()) {
                    return Component.literal(cut(vessel.name(), 48));
                }
            } catch (RuntimeException | LinkageError incompatible) {
                //An unreadable vessel API falls through to the class.
            }
        }
        try {
            HunterClass hunterClass = HunterClassRegistry.of(player);
            if (hunterClass == null || hunterClass.isUnawakened()) {
                return Component.translatable("screen.slrdungeons.status.job.none");
            }
            return hunterClass.displayName();
        } catch (RuntimeException | LinkageError incompatible) {
            return Component.translatable("screen.slrdungeons.status.job.none");
        }
    }

    @Nullable
    private static SololevelingModVariables.PlayerVariables variables(ServerPlayer player) {
        try {
            // LinkageError covers a Solo Craft build whose classes or members differ from those
            // compiled against.
            return player.getData(SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT);
        } catch (RuntimeException | LinkageError incompatible) {
            return null;
        }
    }

    /** One levelled stat, an unreadable one making it zero instead of a failed sheet. */
    private static int stat(DoubleSupplier read) {
        try {
            return whole(read.getAsDouble());
        } catch (RuntimeException | LinkageError incompatible) {
            return 0;
        }
    }

    private static int whole(double value) {
        // NaN, infinities and negatives give 0, values above Integer.MAX_VALUE cap there, and the
        // rest floor: 12.9 gives 12, -3 gives 0.
        return Double.isFinite(value) ? (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.floor(value))) : 0;
    }

    private static String cut(@Nullable String text, int max) {
        if (text == null) {
            return "";
        }
        // Lengths count UTF-16 chars.
        return text.length() <= max ? text : text.substring(0, max);
    }

    /**
     * Opens the status window for a hunter whose client supports it.
     *
     * @return {@code false} when the client has no status window
     */
    public static boolean open(ServerPlayer player) {
        // A player without a window is never added to WATCHING.
        if (!StatusNetwork.hasWindow(player)) {
            return false;
        }
        WATCHING.add(player.getUUID());
        StatusNetwork.StatusSheet sheet = read(player);
        // LAST holds the plain sheet while the client gets its opening() form, so the poll after
        // this sends only real changes.
        LAST.put(player.getUUID(), sheet);
        StatusNetwork.sendSheet(player, sheet.opening());
        return true;
    }

    /** Starts or stops streaming the sheet to a player as their window opens or closes. */
    public static void watch(ServerPlayer player, boolean open) {
        if (open) {
            WATCHING.add(player.getUUID());
            //A reopened window gets a full answer even when nothing moved.
            LAST.remove(player.getUUID());
            // push checks hasWindow itself, so the add above needs no check.
            push(player);
        } else {
            WATCHING.remove(player.getUUID());
            LAST.remove(player.getUUID());
        }
    }

    /** Pushes a fresh sheet right away if the player is watching. */
    public static void changed(ServerPlayer player) {
        if (player != null && WATCHING.contains(player.getUUID())) {
            push(player);
        }
    }

    /** Whether the player currently has the status window open. */
    public static boolean watching(ServerPlayer player) {
        return player != null && WATCHING.contains(player.getUUID());
    }

    private static void push(ServerPlayer player) {
        if (!StatusNetwork.hasWindow(player)) {
            return;
        }
        StatusNetwork.StatusSheet sheet = read(player);
        // A missing LAST entry compares unequal, so the first push after a reset always sends.
        if (sheet.equals(LAST.get(player.getUUID()))) {
            return;
        }
        LAST.put(player.getUUID(), sheet);
        StatusNetwork.sendSheet(player, sheet);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // This is a cheap exit for every player's tick while nobody has a window open.
        if (WATCHING.isEmpty()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && WATCHING.contains(player.getUUID())
                && SlrPoll.due(player, POLL)) {
            push(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WATCHING.remove(event.getEntity().getUUID());
        LAST.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WATCHING.clear();
        LAST.clear();
    }
}
