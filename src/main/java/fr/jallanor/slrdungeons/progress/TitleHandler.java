package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.jeju.BeruScenes;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Permanent achievement titles. Each one is judged from progression the mod already keeps (the
 * {@link DungeonCodex} clears, the statue trial, the ant king, ascension), checked by a periodic poll
 * that grants whatever has become true. Earned titles persist on the player; the worn title grants a
 * bonus on its attribute, applied again on login and respawn. The first title earned is worn
 * automatically.
 */
public final class TitleHandler {

    /**
     * Earned titles are kept as one comma-joined string of ids inside the persisted compound.
     */
    private static final String TAG_EARNED = "slrdungeons_titles";
    private static final String TAG_WORN = "slrdungeons_title_worn";
    private static final int POLL = 120; // 6s

    private TitleHandler() {}

    // ===== Earned / worn (player persisted data, survives death) =====

    public static Set<Title> earned(Player player) {
        // An EnumSet iterates in declaration order, so the rewritten id string follows the enum
        // order, not the order the titles were earned.
        Set<Title> titles = EnumSet.noneOf(Title.class);
        // Ids that Title.byId does not resolve are skipped here, and the next grant rewrites the
        // list without them.
        for (String id : persisted(player).getString(TAG_EARNED).split(",")) {
            Title title = Title.byId(id.trim());
            if (title != null) titles.add(title);
        }
        return titles;
    }

    /** The title currently worn, or {@code null} for none. */
    public static Title worn(Player player) {
        return Title.byId(persisted(player).getString(TAG_WORN));
    }

    /** Wears one of the {@linkplain #earned earned} titles, or none; re-applies the bonus. Returns whether it stuck. */
    public static boolean wear(ServerPlayer player, Title title) {
        // A null title means wearing none. Any other title must already be earned, and a refused
        // title leaves the worn one unchanged.
        if (title != null && !earned(player).contains(title)) return false;
        // Wearing none is stored as an empty string.
        persisted(player).putString(TAG_WORN, title == null ? "" : title.id());
        applyBonus(player);
        return true;
    }

    /** Grants {@code title} (once), notifying the player. Auto-wears the first one a player earns. */
    public static void grant(ServerPlayer player, Title title) {
        Set<Title> titles = earned(player);
        // Set.add returns false for a title already held, so a repeated grant sends no message,
        // sound or log.
        if (!titles.add(title)) return;
        List<String> ids = new ArrayList<>();
        for (Title t : titles) ids.add(t.id());
        // The whole list is rewritten from the set, so the stored order is always the enum order.
        persisted(player).putString(TAG_EARNED, String.join(",", ids));
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable(title.earnedKey()), title.colour()));
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.title.how_to_wear"), ChatFormatting.GRAY));
        // A short fanfare, marking this as an earned title rather than an ordinary notice.
        player.level().playSound(null, player.blockPosition(),
                ModSounds.CODEX_FIRST_CLEAR.get(), SoundSource.PLAYERS, 0.8f, 1.3f);
        SlrLog.debug("{} earned the title {}", player.getGameProfile().getName(), title.id());
        // This runs after the earned list is saved, so wear's earned check passes and the first
        // title is worn at once.
        if (worn(player) == null) wear(player, title);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a detached empty tag when the key is missing, so the tag is put
        // first. Writes then land in the stored "PlayerPersisted" compound, which is the part
        // carried across death.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    // ===== Polling =====

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide() || !SlrPoll.due(player, POLL)) return;
        // This snapshot is taken once per poll. grant re-reads the stored list, so several titles
        // earned in the same poll are all kept.
        Set<Title> held = earned(player);
        for (Title title : Title.values()) {
            if (!held.contains(title) && deserves(player, title)) grant(player, title);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyBonus(player);
    }

    /**
     * A respawned player is a new entity with fresh attributes, so the worn title's bonus is put
     * back here.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyBonus(player);
    }

    /** Whether {@code player} has met the condition for {@code title} — all read from existing progression. */
    private static boolean deserves(ServerPlayer p, Title title) {
        return switch (title) {
            case DRAGON_SLAYER -> DungeonCodex.hasCleared(p, "dragon_realm")
                    || DungeonCodex.hasCleared(p, "primordial_dragon_tomb");
            case DOUBLE_DUNGEON_SURVIVOR -> StatueTrialHandler.cleared(p);
            case ANT_KINGS_BANE -> BeruScenes.slewTheKing(p);
            case STORM_RIDER -> DungeonCodex.hasCleared(p, "storm_highway");
            case SHADOW_MONARCH -> SoloCraftCompat.isShadowMonarch(p)
                    || AscensionHandler.of(p).ordinal() >= Ascension.RULER_CANDIDATE.ordinal();
            case CRIMSON_HUNTER -> clearedARedGate(p);
            case GATE_BREAKER -> DungeonCodex.totalClears(p) >= 12;
            // If no dungeon is counted up to rank S, the right side is 0 and this title is granted
            // on the first poll.
            case ARCHIVIST -> DungeonCodex.distinctClearedUpTo(p, DungeonRank.S)
                    >= DungeonCodex.countUpTo(DungeonRank.S);
        };
    }

    /** Cleared any dungeon flagged {@link DungeonEntry#redGate()} — read from the merged content index. */
    private static boolean clearedARedGate(ServerPlayer p) {
        for (DungeonEntry e : ContentIndex.dungeonList()) {
            if (e.redGate() && DungeonCodex.hasCleared(p, e.id())) return true;
        }
        return false;
    }

    /** Removes every title modifier, then applies the worn title's bonus to its attribute. */
    private static void applyBonus(ServerPlayer player) {
        // The modifier is cleared from every title's attribute, because the previously worn title
        // may have used a different attribute than the new one. One shared id covers them all.
        for (Title t : Title.values()) {
            var inst = player.getAttribute(t.attribute());
            if (inst != null) inst.removeModifier(MODIFIER_ID);
        }
        Title worn = worn(player);
        if (worn == null) return;
        var inst = player.getAttribute(worn.attribute());
        if (inst == null) return;
        // Flat bonuses add the value directly. Otherwise the bonus is a fraction of the base, so
        // 0.1 on a base of 20 adds 2.
        inst.addPermanentModifier(new AttributeModifier(MODIFIER_ID, worn.bonus(),
                worn.isFlat() ? AttributeModifier.Operation.ADD_VALUE : AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // Removing a health bonus lowers max health, so current health is clamped down to match.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /** Stable id used to swap the modifier. */
    private static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "title_bonus");

    // ===== Display helpers =====

    /** A list of earned titles in their colour, the worn one marked. */
    public static java.util.List<net.minecraft.network.chat.Component> describe(ServerPlayer player) {
        Set<Title> held = earned(player);
        Title worn = worn(player);
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        if (held.isEmpty()) {
            lines.add(net.minecraft.network.chat.Component.translatable("message.slrdungeons.title.none")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // Titles are listed in enum order, so the list stays stable whatever order they were
        // earned in.
        for (Title title : Title.values()) {
            if (held.contains(title)) {
                lines.add(net.minecraft.network.chat.Component.literal(title == worn ? " > " : "   ")
                        .append(net.minecraft.network.chat.Component.translatable(title.nameKey()).withStyle(title.colour())));
            }
        }
        return lines;
    }

    /** All dungeon ranks. */
    public static java.util.List<DungeonRank> ranks() {
        return List.of(DungeonRank.values());
    }
}
