package fr.jallanor.slrdungeons.story;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Tracks each hunter's current dungeon run: deaths, damage taken, whether they struck a gate mob, whether a
 *  shadow was summoned and how many crystals were cut. Kept in memory per hunter and never persisted; a run is
 *  opened on entering a dungeon and cleared by {@link #end}. */
public final class RunWatch {

    /** The facts one run gathers. A resumed run (found at login inside a dungeon, with nothing watched) reports
     *  worst-case values, so run-grading goals are withheld for it. */
    public static final class Run {
        private long startedAt;
        private int deaths;
        private double damageTaken;
        private boolean struckAnything;
        private boolean summonedShadow;
        private int crystalsCut;
        private String dungeonId = "";
        private boolean resumed;

        private Run(long now) {
            this.startedAt = now;
        }

        /** Deaths this run; at least one on a resumed run. */
        public int deaths() {
            // On a resumed run, a recorded count of 0 reports as 1.
            return resumed ? Math.max(1, deaths) : deaths;
        }

        /** Damage taken this run; at least one million on a resumed run. */
        public double damageTaken() {
            // Resumed example: 12.5 damage recorded reports as 1,000,000.0.
            return resumed ? Math.max(1_000_000.0, damageTaken) : damageTaken;
        }

        /** Whether the hunter struck a gate mob; true on a resumed run. */
        public boolean struckAnything() {
            return resumed || struckAnything;
        }

        /** Whether a shadow was summoned this run; true on a resumed run. */
        public boolean summonedShadow() {
            return resumed || summonedShadow;
        }

        /** Crystals cut this run. */
        public int crystalsCut() {
            return crystalsCut;
        }

        /** Seconds since the run began; a full day on a resumed run. */
        public long seconds(long now) {
            // Game time is in ticks, so 1,200 ticks is 60 seconds. A start later than now clamps
            // to 0 rather than going negative.
            return resumed ? 86_400L : Math.max(0L, (now - startedAt) / 20L);
        }
    }

    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private RunWatch() {}

    public static Run begin(ServerPlayer player, String dungeonId) {
        // This replaces any run the hunter already had.
        Run run = new Run(player.level().getGameTime());
        run.dungeonId = dungeonId;
        RUNS.put(player.getUUID(), run);
        return run;
    }

    public static @Nullable Run of(ServerPlayer player, String dungeonId) {
        Run run = RUNS.get(player.getUUID());
        if (run == null) return null;
        // An empty dungeonId means the run is not yet bound. The first gate mob binds it, and a
        // mob from another dungeon starts the run over.
        if (run.dungeonId.isEmpty()) run.dungeonId = dungeonId;
        else if (!run.dungeonId.equals(dungeonId)) reset(run, player, dungeonId);
        return run;
    }

    /** Starts the run over, bound to the given dungeon. */
    private static void reset(Run run, ServerPlayer player, String dungeonId) {
        run.startedAt = player.level().getGameTime();
        run.deaths = 0;
        run.damageTaken = 0;
        run.struckAnything = false;
        run.summonedShadow = false;
        run.crystalsCut = 0;
        run.dungeonId = dungeonId;
        run.resumed = false;
    }

    private static boolean inADungeon(ServerPlayer player) {
        return SlrWorlds.inADungeon(player);
    }

    /** Opens a fresh run when the hunter enters a dungeon, and ends it when they leave. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Entering always wipes any existing run, clears resumed and leaves it unbound. A run made
        // by computeIfAbsent here is reset at once.
        if (inADungeon(player)) reset(RUNS.computeIfAbsent(player.getUUID(), p -> new Run(player.level().getGameTime())), player, "");
        else end(player);
    }

    /** The hunter's current run, if any. */
    public static Run peek(ServerPlayer player) {
        return RUNS.get(player.getUUID());
    }

    /** Records that a shadow was summoned this run. */
    public static void noteShadowSummoned(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        if (run != null) run.summonedShadow = true;
    }

    /** Counts a crystal the hunter cut this run. */
    public static void noteCrystalCut(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        if (run != null) run.crystalsCut++;
    }

    /** Ends the hunter's run record. */
    public static void end(ServerPlayer player) {
        RUNS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
            Run run = RUNS.get(player.getUUID());
            // Damage counts only while a run exists and the hunter is inside a dungeon.
            if (run != null && inADungeon(player)) run.damageTaken += event.getAmount();
        } else if (event.getEntity() instanceof DungeonMobEntity mob && event.getSource().getEntity() instanceof ServerPlayer hunter) {
            // Counted on incoming damage, so a hit that is later cancelled still counts as struck.
            struck(hunter, mob);
        }
    }

    /** Records that the hunter struck a gate mob; hits on dungeon shadows don't count. */
    public static void struck(ServerPlayer hunter, DungeonMobEntity mob) {
        if (mob instanceof DungeonShadowEntity) return;
        // This may reset the run when the mob belongs to a different dungeon than the one the run
        // is bound to.
        Run run = of(hunter, mob.definition().dungeonId());
        if (run != null) run.struckAnything = true;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Run run = RUNS.get(player.getUUID());
            // Only deaths inside a dungeon count; dying elsewhere leaves the run untouched.
            if (run != null && inADungeon(player)) run.deaths++;
        } else if (event.getEntity() instanceof DungeonMobEntity mob
                && !(mob instanceof DungeonShadowEntity)
                && mob.level() instanceof ServerLevel level) {
            // A gate mob killed by the hunter or by one of their shadows binds the hunter's run to its dungeon.
            ServerPlayer struck = null;
            if (event.getSource().getEntity() instanceof ServerPlayer hunter) struck = hunter;
            else if (event.getSource().getEntity() instanceof DungeonShadowEntity shade
                    && shade.ownerId() != null) struck = level.getServer().getPlayerList().getPlayer(shade.ownerId());
            // The result is discarded. The call only binds or resets the run and never sets
            // struckAnything.
            if (struck != null) of(struck, mob.definition().dungeonId());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A hunter logging out inside a dungeon keeps the run; anyone else's is dropped.
        boolean exitBounce = event.getEntity() instanceof ServerPlayer player && inADungeon(player);
        // A run kept here survives the login check with its real facts, rather than becoming a
        // resumed run.
        if (!exitBounce) RUNS.remove(event.getEntity().getUUID());
    }

    /** Outside a dungeon at login, any run is dropped; inside one with no run, a resumed run is opened, which
     *  grades as unwatched. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!inADungeon(player)) RUNS.remove(player.getUUID());
        else if (!RUNS.containsKey(player.getUUID())) begin(player, "").resumed = true;
    }

    /** Drops all runs when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        RUNS.clear();
    }
}
