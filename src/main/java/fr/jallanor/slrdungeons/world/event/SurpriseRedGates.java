package fr.jallanor.slrdungeons.world.event;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.cinematic.GateEntryScene;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateModifier;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * “Porte rouge surprise” : à l'entrée d'un groupe dans une instance de donjon éligible, un tirage peut rendre toute
 * l'instance rouge. Les mobs déjà posés sont requalifiés via {@code RedGateRuntime.applyRedGate} et le groupe est averti.
 *
 * <p>Tant que la porte n'est pas libérée (boss vaincu) et que la limite de temps n'est pas atteinte, les changements de
 * dimension et {@code /slr escape} sont bloqués. Les décisions par instance sont conservées dans un {@link SavedData}
 * borné. Les portes d'or ne sont jamais tirées rouges.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SurpriseRedGates {

    /** Identifiant de l'événement. */
    public static final String EVENT_ID = "surprise_red_gate";

    /** Données du joueur : identifiant d'instance soloCraft. */
    private static final String PLAYER_INSTANCE = "slr_dungeon_instance";

    /** Persisté par joueur : le run précédent a‑t‑il été une porte rouge SURPRISE ? Interdit deux surprises d'affilée. */
    private static final String TAG_LAST_SURPRISE = "slrdungeons_last_run_surprise_red";

    /** Durée maximale du verrou, en ticks (1 h). */
    private static final long LOCK_LIMIT = 72_000L;

    /** Pourcentage par défaut du tirage. */
    private static final int DEFAULT_PERCENT = 3;

    /** Nombre maximal de décisions mémorisées. */
    private static final int MEMORY = 256;

    /** Rayon autour de chaque membre où les mobs de l'instance déjà posés sont requalifiés. */
    private static final double RETRO_RANGE = 160.0;

    /** Distance au boss en deçà de laquelle un joueur compte comme vainqueur. */
    private static final double RELEASE_RANGE = 256.0;

    /** Armement dev sans donjon courant : la prochaine décision impliquant ce joueur est forcée rouge. Vidé à la
     * fermeture du serveur. */
    private static final Set<UUID> ARMED = new HashSet<>();

    /** Anti‑spam des messages de blocage. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /** Autorisations éphémères de TP de dimension accordées via {@link #allowTravel}. */
    private static final Map<UUID, Long> ALLOW = new HashMap<>();

    private SurpriseRedGates() {
    }

    /** Le mob doit‑il être traité en porte rouge ? Tire la décision de l'instance si elle n'existe pas encore. Les ombres
     * sont exclues. */
    public static boolean claimsForRedGate(DungeonMobEntity creature) {
        if (!(creature.level() instanceof ServerLevel level) || creature instanceof DungeonShadowEntity) {
            return false;
        }
        String instanceId = SoloCraftCompat.getDungeonInstanceId(creature);
        if (instanceId.isBlank()) {
            return false;
        }
        Decision decision = Answers.get(level).decisions.get(instanceId);
        if (decision == null) {
            // The decision is made on the first mob check of an instance that has none yet.
            decision = decide(level, instanceId, creature.definition().dungeonId(), false);
        }
        return decision != null && decision.surprise;
    }

    /** L'instance du mob a‑t‑elle déjà été tirée rouge surprise ? Ne déclenche aucun tirage. */
    public static boolean isSurprise(DungeonMobEntity creature) {
        if (!(creature.level() instanceof ServerLevel level)) {
            return false;
        }
        String instanceId = SoloCraftCompat.getDungeonInstanceId(creature);
        if (instanceId.isBlank()) {
            return false;
        }
        Decision decision = Answers.get(level).decisions.get(instanceId);
        // Only reads the stored decision. With none stored, the answer is false.
        return decision != null && decision.surprise;
    }

    /** Tire la porte rouge surprise pour le groupe présent dans l'instance, mémorise la décision, la note sur chaque
     * joueur et, si elle est rouge, planifie la requalification et l'avertissement. {@code forced} = commande dev :
     * rouge sans tirage, même sans groupe. */
    @Nullable
    private static Decision decide(ServerLevel level, String instanceId, String dungeonId, boolean forced) {
        List<ServerPlayer> party = participants(level, instanceId);
        if (party.isEmpty() && !forced) {
            // Nothing is stored, so claimsForRedGate returns false and the next call tries again.
            return null; // personne dans l'instance : on retentera au prochain appel
        }
        // Armement dev : consommé par le premier groupe qui contient un joueur armé.
        boolean armed = false;
        for (ServerPlayer hunter : party) {
            // This uses |= rather than a short-circuit, so every armed member is disarmed, not
            // just the first one found.
            armed |= ARMED.remove(hunter.getUUID());
        }
        Optional<DungeonEntry> dungeon = ContentIndex.dungeon(dungeonId);
        boolean surprise = forced
                || armed
                || roll(level, dungeon.orElse(null), party, instanceId);
        Answers answers = Answers.get(level);
        // The lock limit is measured from this game time.
        Decision decision = new Decision(surprise, level.getGameTime(), dungeonId);
        answers.put(instanceId, decision);
        for (ServerPlayer hunter : party) {
            // The outcome is written even when it is false, which clears a previous surprise and
            // lets the next run roll again.
            persisted(hunter).putBoolean(TAG_LAST_SURPRISE, surprise);
        }
        if (!surprise) {
            return decision;
        }
        MinecraftServer server = level.getServer();
        // Différé au tick serveur : requalifie les mobs déjà posés, puis avertit les joueurs encore présents.
        server.tell(new TickTask(server.getTickCount(), () -> {
            retroApply(level, instanceId, party);
            List<ServerPlayer> present = new ArrayList<>();
            for (ServerPlayer hunter : party) {
                if (!hunter.isRemoved()) {
                    warn(hunter, instanceId);
                    present.add(hunter);
                }
            }
            // Only members still present are counted as witnesses.
            EventSupport.emit(present, "event_witnessed", EVENT_ID);
        }));
        SlrLog.debug("surprise red gate: instance {} of {} turned red for {} hunter(s){}",
                instanceId, dungeonId, party.size(), (!forced && !armed) ? "" : " (forced)");
        return decision;
    }

    /** Le tirage : donjon connu, hors porte d'or, règles activées, groupe éligible, puis chance en pourcentage. */
    private static boolean roll(ServerLevel level, @Nullable DungeonEntry dungeon, List<ServerPlayer> party, String instanceId) {
        if (dungeon == null || GoldenGates.isGoldenInstance(level, instanceId)
                || !SlrGameRules.enabled(level, SlrGameRules.SURPRISE_RED_GATES, true)
                || !SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            return false;
        }
        int[] levels = new int[party.size()];
        boolean[] last = new boolean[party.size()];
        for (int i = 0; i < party.size(); i++) {
            levels[i] = SoloCraftCompat.getProgressLevel(party.get(i));
            last[i] = persisted(party.get(i)).getBoolean(TAG_LAST_SURPRISE);
        }
        if (!eligible(dungeon.rank(), dungeon.redGate(), dungeon.minLevel(), levels, last)) {
            return false;
        }
        int percent = SlrGameRules.count(level, SlrGameRules.SURPRISE_RED_GATE_PERCENT, DEFAULT_PERCENT);
        // nextInt(100) yields 0 to 99. A percent of 3 passes on 0, 1 and 2, so 3 times in 100. At
        // 100 or more it always passes, and at 0 or less it never does.
        return percent > 0 && level.getRandom().nextInt(100) < percent;
    }

    /** Éligibilité : porte pas déjà rouge, rang ni E ni au‑delà de soloCraft, groupe non vide, tous les joueurs au
     * niveau minimum et aucun sortant d'une porte surprise. Pure. */
    public static boolean eligible(DungeonRank rank, boolean alreadyRed, int minLevel, int[] levels, boolean[] lastWasSurprise) {
        // An empty party is never eligible, even with no level requirement.
        if (alreadyRed || rank == DungeonRank.E || rank.beyondSoloCraft() || levels.length == 0) {
            return false;
        }
        for (int hunterLevel : levels) {
            // A single member below the minimum level blocks the whole party.
            if (hunterLevel < minLevel) {
                return false;
            }
        }
        for (boolean last : lastWasSurprise) {
            // A single member coming out of a surprise run blocks the whole party.
            if (last) {
                return false;
            }
        }
        return true;
    }

    /** Les joueurs non spectateurs de CETTE instance dans CETTE dimension. */
    private static List<ServerPlayer> participants(ServerLevel level, String instanceId) {
        List<ServerPlayer> party = new ArrayList<>();
        for (ServerPlayer player : SlrPlayers.in(level)) {
            // getString gives an empty string when the key is absent, and that never equals a
            // non-blank instance id.
            if (!player.isSpectator() && instanceId.equals(player.getPersistentData().getString(PLAYER_INSTANCE))) {
                party.add(player);
            }
        }
        return party;
    }

    /** Requalifie en porte rouge, autour de chaque membre, les mobs de l'instance posés avant la décision. */
    private static void retroApply(ServerLevel level, String instanceId, List<ServerPlayer> party) {
        // Members' search boxes can overlap; this set keeps each mob from being handled twice.
        Set<UUID> done = new HashSet<>();
        for (ServerPlayer hunter : party) {
            for (DungeonMobEntity creature : level.getEntitiesOfClass(DungeonMobEntity.class,
                    hunter.getBoundingBox().inflate(RETRO_RANGE),
                    found -> !(found instanceof DungeonShadowEntity) && instanceId.equals(SoloCraftCompat.getDungeonInstanceId(found)))) {
                // Mobs that are already red are skipped, so applyRedGate runs at most once per mob
                // here.
                if (done.add(creature.getUUID()) && !RedGateRuntime.isRedGateDungeon(creature)) {
                    RedGateRuntime.applyRedGate(creature);
                }
            }
        }
    }

    /** L'avertissement : title et son (sauf pendant la scène d'entrée), message et bandeau des modifiers. */
    private static void warn(ServerPlayer hunter, String instanceId) {
        // Pendant la scène d'entrée, ni title ni son : seuls les messages sont envoyés.
        boolean scene = GateEntryScene.covers(hunter);
        if (!scene) {
            EventSupport.title(hunter,
                    Component.translatable("redgate.slrdungeons.entered").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.surprise_red_gate.subtitle").withStyle(ChatFormatting.RED));
        }
        // Modifiers tirés avec l'instance pour graine ; aucun si les modifiers sont désactivés.
        Set<RedGateModifier> modifiers = SlrGameRules.enabled(hunter.level(), SlrGameRules.RED_GATE_MODIFIERS, SlrConfig.redGateModifiersEnabled())
                ? RedGateRuntime.modifiersForSeed(instanceId.hashCode(), SlrConfig.redGateMinModifiers(), SlrConfig.redGateMaxModifiers())
                : EnumSet.noneOf(RedGateModifier.class);
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.surprise_red_gate.warning").withStyle(ChatFormatting.RED));
        hunter.sendSystemMessage(RedGateRuntime.banner(modifiers));
        if (!scene) {
            hunter.playNotifySound(ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 0.5F, 0.86F);
        }
    }

    /**
     * L'arrivée en donjon : sans décision pour l'instance, tire la porte d'après les mobs proches ; sinon note la
     * décision sur le joueur et l'avertit si la porte surprise n'est pas encore libérée.
     */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrWorlds.inADungeon(hunter.level())) {
            return;
        }
        String instanceId = hunter.getPersistentData().getString(PLAYER_INSTANCE);
        if (instanceId.isBlank()) {
            return;
        }
        ServerLevel level = hunter.serverLevel();
        Decision decision = Answers.get(level).decisions.get(instanceId);
        if (decision == null) {
            List<DungeonMobEntity> near = level.getEntitiesOfClass(DungeonMobEntity.class,
                    hunter.getBoundingBox().inflate(RETRO_RANGE),
                    found -> !(found instanceof DungeonShadowEntity) && instanceId.equals(SoloCraftCompat.getDungeonInstanceId(found)));
            // The dungeon id comes from the first matching mob. With no such mob nearby, nothing
            // is decided here and the first mob claim decides later.
            if (!near.isEmpty() && !RedGateRuntime.isRedGateDungeon(near.get(0))) {
                decide(level, instanceId, near.get(0).definition().dungeonId(), false);
            }
            return;
        }
        // A late arrival is recorded with the existing outcome, so the consecutive-surprise rule
        // also applies to them.
        persisted(hunter).putBoolean(TAG_LAST_SURPRISE, decision.surprise);
        if (decision.surprise && !decision.released) {
            warn(hunter, instanceId);
            QuestSignals.emit(hunter, "event_witnessed", EVENT_ID);
        }
    }

    /** Porte rouge surprise active pour ce joueur (tirée, non libérée, sous la limite d'1 h), hors créatif et spectateur. */
    public static boolean holds(ServerPlayer hunter) {
        if (hunter.isCreative() || hunter.isSpectator() || !SlrWorlds.inADungeon(hunter.level())) {
            return false;
        }
        String instanceId = hunter.getPersistentData().getString(PLAYER_INSTANCE);
        if (instanceId.isBlank()) {
            return false;
        }
        Decision decision = Answers.get(hunter.serverLevel()).decisions.get(instanceId);
        // The lock runs from the moment of the decision, not from each player's arrival. Decided
        // at 10000, it holds while game time is below 82000.
        return decision != null
                && decision.surprise
                && !decision.released
                && hunter.serverLevel().getGameTime() - decision.at < LOCK_LIMIT;
    }

    /** Autorise le prochain TP de dimension de ce joueur, s'il a lieu dans le tick qui suit. */
    public static void allowTravel(ServerPlayer player) {
        // The allowance is stamped with the current game time and read by onTravel.
        ALLOW.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    /** Verrou de dimension : annule le changement de dimension tant que la porte retient le joueur. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        Long allowed = ALLOW.remove(hunter.getUUID());
        // The allowance is removed on any travel attempt, so it is single use. It counts only in
        // the same tick or the next: granted at 1000, a trip at 1001 passes, but one at 1002 goes
        // on to the lock check.
        if (allowed != null && hunter.serverLevel().getGameTime() - allowed <= 1L) {
            return; // TP autorisé dans le tick qui suit l'autorisation
        }
        if (holds(hunter)) {
            event.setCanceled(true);
            tellHeld(hunter);
        }
    }

    /** Bloque {@code /slr escape} tant que la porte retient le joueur. */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!(source.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        String typed = event.getParseResults().getReader().getString().trim();
        // The command is compared trimmed, without a leading slash and lowercased. The prefix
        // match still catches arguments after "slr escape".
        if (typed.startsWith("/")) {
            typed = typed.substring(1);
        }
        if (typed.toLowerCase(Locale.ROOT).startsWith("slr escape") && holds(hunter)) {
            event.setCanceled(true);
            tellHeld(hunter);
        }
    }

    private static void tellHeld(ServerPlayer hunter) {
        long now = hunter.serverLevel().getGameTime();
        Long last = TOLD.get(hunter.getUUID());
        // The held message is sent at most once every 20 ticks, that is once per second.
        if (last != null && now - last < 20L) {
            return;
        }
        TOLD.put(hunter.getUUID(), now);
        // true sends the message to the action bar, not to chat.
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.event.surprise_red_gate.held")
                .withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Le boss tombe : la porte rouge surprise de l'instance est libérée, le groupe est prévenu et les joueurs proches
     * du boss comptent comme vainqueurs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossDeath(LivingDeathEvent event) {
        // At LOWEST priority this runs after other listeners. Since it does not receive cancelled
        // events, a cancelled death does not release the gate.
        if (!(event.getEntity() instanceof DungeonMobEntity boss) || boss instanceof DungeonShadowEntity
                || boss.tier() != MobTier.BOSS || !(boss.level() instanceof ServerLevel level) || !SlrWorlds.inADungeon(level)) {
            return;
        }
        String instanceId = SoloCraftCompat.getDungeonInstanceId(boss);
        if (instanceId.isBlank()) {
            return;
        }
        Answers answers = Answers.get(level);
        Decision decision = answers.decisions.get(instanceId);
        if (decision == null || !decision.surprise || decision.released) {
            return;
        }
        // Once released, holds returns false and arrivals are no longer warned. The flag is saved
        // with the decision.
        decision.released = true;
        answers.setDirty();
        List<ServerPlayer> winners = new ArrayList<>();
        for (ServerPlayer hunter : participants(level, instanceId)) {
            // Seuls les joueurs à 256 blocs du boss comptent comme vainqueurs.
            if (hunter.distanceToSqr(boss) <= RELEASE_RANGE * RELEASE_RANGE) {
                winners.add(hunter);
            }
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.surprise_red_gate.released")
                    .withStyle(ChatFormatting.GOLD));
        }
        EventSupport.emit(winners, "event_won", EVENT_ID);
    }

    /**
     * Commande dev. En donjon : la décision de l'instance courante est remplacée par une porte rouge surprise forcée.
     * Hors donjon : arme le joueur pour sa prochaine instance.
     */
    public static Component forceFor(ServerPlayer hunter) {
        String instanceId = hunter.getPersistentData().getString(PLAYER_INSTANCE);
        if (!SlrWorlds.inADungeon(hunter.level()) || instanceId.isBlank()) {
            // Arming also happens in a dungeon when the player has no instance id.
            ARMED.add(hunter.getUUID());
            return Component.translatable("message.slrdungeons.dev.event.redgate.armed");
        }
        ServerLevel level = hunter.serverLevel();
        Answers answers = Answers.get(level);
        Decision was = answers.decisions.get(instanceId);
        // Without a previous decision, the id is taken from the first nearby instance mob. It can
        // stay empty, and a forced decision still turns the instance red with it.
        String dungeonId = was == null ? "" : was.dungeonId;
        if (dungeonId.isEmpty()) {
            for (DungeonMobEntity creature : level.getEntitiesOfClass(DungeonMobEntity.class,
                    hunter.getBoundingBox().inflate(RETRO_RANGE), candidate -> instanceId.equals(SoloCraftCompat.getDungeonInstanceId(candidate)))) {
                dungeonId = creature.definition().dungeonId();
                break;
            }
        }
        // The entry is removed before deciding again, so the forced decision is re-inserted as the
        // newest entry and is the last one evicted.
        answers.decisions.remove(instanceId);
        decide(level, instanceId, dungeonId, true);
        return Component.translatable("message.slrdungeons.dev.event.redgate.now", instanceId);
    }

    /** Décisions mémorisées [total, rouges]. */
    public static int[] counts(ServerLevel anyLevel) {
        int red = 0;
        Answers answers = Answers.get(anyLevel);
        for (Decision decision : answers.decisions.values()) {
            if (decision.surprise) {
                red++;
            }
        }
        // With 10 stored decisions, 3 of them red, this returns {10, 3}.
        return new int[] {answers.decisions.size(), red};
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These three maps are held in memory only and are never saved.
        ARMED.clear();
        TOLD.clear();
        ALLOW.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // ARMED is not cleared here, so an armed player keeps it across a relog until the server
        // stops.
        TOLD.remove(event.getEntity().getUUID());
        ALLOW.remove(event.getEntity().getUUID());
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // The nested compound is created once and returned from the player's own data, so writes
        // to it persist with the player.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Décision mémorisée par instance. */
    static final class Decision {
        final boolean surprise;
        final long at;
        final String dungeonId;
        /**
         * released is the only field that changes after creation, and only from false to true.
         */
        boolean released;

        Decision(boolean surprise, long at, String dungeonId) {
            this.surprise = surprise;
            this.at = at;
            this.dungeonId = dungeonId;
        }
    }

    /** Mémoire des décisions (instance → décision), bornée FIFO, persistée dans l'overworld. */
    static final class Answers extends SavedData {
        private static final String NAME = "slrdungeons_surprise_red_gates";

        final LinkedHashMap<String, Decision> decisions = new LinkedHashMap<>();

        /**
         * Storage always comes from the overworld, whatever level is passed, so all dimensions
         * share one map.
         */
        static Answers get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Answers::new, Answers::load), NAME);
        }

        void put(String instanceId, Decision decision) {
            decisions.put(instanceId, decision);
            Iterator<String> iterator = decisions.keySet().iterator();
            // LinkedHashMap keeps insertion order, so the oldest decisions are dropped first.
            // Re-putting an existing key keeps its old position. With 256 stored, adding a 257th
            // new instance evicts the oldest one.
            while (decisions.size() > MEMORY && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
            setDirty();
        }

        private static Answers load(CompoundTag tag, HolderLookup.Provider registries) {
            Answers answers = new Answers();
            // 10 is the NBT type id of CompoundTag.
            ListTag list = tag.getList("instances", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                Decision decision = new Decision(entry.getBoolean("surprise"), entry.getLong("at"), entry.getString("dungeon"));
                decision.released = entry.getBoolean("released");
                // Entries are inserted directly rather than through put, so no trimming happens on
                // load. The saved order is restored, which keeps eviction age across restarts.
                answers.decisions.put(entry.getString("instance"), decision);
            }
            return answers;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Map.Entry<String, Decision> entry : decisions.entrySet()) {
                CompoundTag out = new CompoundTag();
                out.putString("instance", entry.getKey());
                out.putBoolean("surprise", entry.getValue().surprise);
                out.putLong("at", entry.getValue().at);
                out.putString("dungeon", entry.getValue().dungeonId);
                out.putBoolean("released", entry.getValue().released);
                list.add(out);
            }
            tag.put("instances", list);
            return tag;
        }
    }
}
