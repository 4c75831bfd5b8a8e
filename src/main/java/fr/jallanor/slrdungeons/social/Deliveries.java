/*
 * Pays deferred rewards to players. deliver pays a parcel at once when the target is online and
 * alive; otherwise it appends the parcel to that player's list in a Mailbox kept in the
 * overworld's saved data. Login and respawn events call flush, which takes out the player's whole
 * list and replays each parcel through pay, so immediate and deferred payments have the same
 * effects. Mailbox.save and load turn each queued parcel to and from NBT through writeParcel and
 * readParcel. Every change to the map is followed by setDirty so the data gets written to disk.
 */
package fr.jallanor.slrdungeons.social;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Paiements différés : les récompenses destinées à un chasseur absent ou mort sont conservées et versées à son retour. */
@EventBusSubscriber(modid = "slrdungeons")
public final class Deliveries {

    /**
     * deliver compares the queue size to this with equality, so the warning is logged once, when a
     * player's list reaches exactly 200, and not for each later parcel.
     */
    private static final int WARN_AT = 200;

    private Deliveries() {}

    /** Un paiement différé complet : points, objets, titre éventuel et note i18n. Le titre passe par le port {@link fr.jallanor.slrdungeons.api.HunterTitles}. */
    public record Parcel(
            int points,
            List<ItemStack> items,
            @Nullable String titleId,
            String noteKey,
            List<String> noteArgs,
            @Nullable String signal,
            @Nullable String signalSubject) {

        /**
         * Null lists become empty and other lists are copied into unmodifiable ones, so a parcel
         * cannot change after it is built even if the caller keeps editing its list; List.copyOf
         * throws NullPointerException on a null element.
         */
        public Parcel {
            items = items == null ? List.of() : List.copyOf(items);
            noteArgs = noteArgs == null ? List.of() : List.copyOf(noteArgs);
        }

        /** Paiement différé sans signal de quête. */
        public Parcel(int points, List<ItemStack> items, @Nullable String titleId, String noteKey, List<String> noteArgs) {
            // With a null signal and subject, pay skips the quest-signal step and writeParcel
            // stores no signal keys.
            this(points, items, titleId, noteKey, noteArgs, null, null);
        }

        /** La note localisée, construite au moment de la lecture. */
        public MutableComponent note() {
            // Arguments are resolved on each call because a parcel only holds strings, which
            // survive the NBT round trip; for example, noteArgs ["#item.x", "3"] gives a
            // translatable component for "item.x" and the plain string "3".
            Object[] args = new Object[noteArgs.size()];
            for (int i = 0; i < args.length; i++) {
                String arg = noteArgs.get(i);
                // Préfixe « # » : l'argument est lui-même une clé de traduction
                args[i] = arg.startsWith("#") ? Component.translatable(arg.substring(1)) : arg;
            }
            return Component.translatable(this.noteKey, args);
        }
    }

    /**
     * Verse immédiatement si le chasseur est en vie et joignable, sinon met en boîte. {@code true}
     * quand le paiement est immédiat.
     */
    public static boolean deliver(MinecraftServer server, UUID hunter, Parcel parcel) {
        // Only a player who is in the player list and alive is paid now; a dead player's parcel is
        // queued and then paid by onRespawn.
        ServerPlayer online = server.getPlayerList().getPlayer(hunter);
        if (online != null && online.isAlive()) {
            pay(online, parcel);
            return true;
        }
        Mailbox box = Mailbox.get(server);
        // The list is created on the hunter's first parcel and keeps arrival order, which is the
        // order flush pays them in.
        List<Parcel> waiting = box.parcels.computeIfAbsent(hunter, id -> new ArrayList<>());
        waiting.add(parcel);
        if (waiting.size() == WARN_AT) {
            SlrLog.warn("social: {} parcels are waiting for {}", WARN_AT, hunter);
        }
        box.setDirty();
        return false;
    }

    /** Paiements en attente de versement. */
    public static int waiting(MinecraftServer server, UUID hunter) {
        // Uses get rather than computeIfAbsent, so asking about an unknown hunter returns 0 and
        // leaves the saved data unchanged.
        List<Parcel> waiting = Mailbox.get(server).parcels.get(hunter);
        return waiting == null ? 0 : waiting.size();
    }

    /** À la reconnexion, vide la boîte et verse tout : points, objets, titre et note. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in dead keeps the mailbox until onRespawn flushes it; true sends the
        // count header only on login.
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null && player.isAlive()) {
            flush(player, true);
        }
    }

    /** Au réveil, verse ce qui a été mis en boîte pendant la mort. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null && player.isAlive()) {
            // false skips the count header, so a respawn shows only each parcel's own note.
            flush(player, false);
        }
    }

    /**
     * Envoie des objets à un chasseur : copies indépendantes des piles du donneur, versées tout de
     * suite s'il est en vie, sinon mises en boîte.
     */
    public static void deliverItems(ServerPlayer hunter, List<ItemStack> stacks) {
        // Null and empty stacks are dropped and each kept stack is copied, so later changes to the
        // giver's stacks do not reach the parcel.
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.isEmpty()) {
                kept.add(stack.copy());
            }
        }
        if (kept.isEmpty() || hunter.getServer() == null) {
            return;
        }
        // Zero points, no title and a blank note key mean pay only hands over the items and plays
        // the sound, with no chat message.
        deliver(hunter.getServer(), hunter.getUUID(), new Parcel(0, kept, null, "", List.of()));
    }

    private static void flush(ServerPlayer player, boolean header) {
        Mailbox box = Mailbox.get(player.getServer());
        // The list is removed before payment, so a later login or respawn cannot pay the same
        // parcels twice; the data is marked dirty only when something was removed.
        List<Parcel> waiting = box.parcels.remove(player.getUUID());
        if (waiting == null || waiting.isEmpty()) {
            return;
        }
        box.setDirty();
        if (header) {
            // The header count is the number of parcels, not the number of items.
            player.sendSystemMessage(Component.translatable("message.slrdungeons.social.mail.header", waiting.size())
                    .withStyle(ChatFormatting.GOLD));
        }
        for (Parcel parcel : waiting) {
            pay(player, parcel);
        }
    }

    /**
     * Verse un paiement complet : points, objets (via {@link PendingRewards}), titre, note i18n et
     * signal de quête. Le versement immédiat et le replay produisent les mêmes effets. Le titre passe
     * par le port {@link fr.jallanor.slrdungeons.api.HunterTitles}.
     */
    private static void pay(ServerPlayer hunter, Parcel parcel) {
        // Zero or negative points are not granted.
        if (parcel.points() > 0) {
            StoryHandler.grantPoints(hunter, parcel.points());
        }
        for (ItemStack stack : parcel.items()) {
            if (!stack.isEmpty()) {
                // The stack is copied again, so PendingRewards gets its own stack and the parcel's
                // stored stack is left untouched.
                PendingRewards.give(hunter, stack.copy());
            }
        }
        if (!parcel.noteKey().isBlank()) {
            hunter.sendSystemMessage(parcel.note().withStyle(ChatFormatting.YELLOW));
        }
        // Retour sonore quand le paiement contient des points ou des objets
        if (parcel.points() > 0 || !parcel.items().isEmpty()) {
            // With a null player, the server sends the sound to all nearby players, the hunter
            // included; volume 0.6, pitch 1.4.
            hunter.level().playSound(null, hunter.blockPosition(),
                    ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        if (parcel.titleId() != null && !parcel.titleId().isBlank()) {
            HunterTitles.grant(hunter, parcel.titleId());
        }
        // The subject may be null and is passed on as it is.
        if (parcel.signal() != null && !parcel.signal().isBlank()) {
            QuestSignals.emit(hunter, parcel.signal(), parcel.signalSubject());
        }
    }

    /** Boîte aux lettres : paiements en attente par joueur, persistée au niveau overworld. */
    static final class Mailbox extends SavedData {

        private static final String NAME = "slrdungeons_social_mail";
        /**
         * Keyed by player UUID, with lists in arrival order; Deliveries reads and changes this map
         * directly.
         */
        final Map<UUID, List<Parcel>> parcels = new HashMap<>();

        static Mailbox get(MinecraftServer server) {
            // Returns the loaded instance, reads it from disk through load, or creates an empty
            // one; since it always uses the overworld, every dimension shares one mailbox.
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new Factory<>(Mailbox::new, Mailbox::load), NAME);
        }

        private static Mailbox load(CompoundTag tag, HolderLookup.Provider registries) {
            Mailbox box = new Mailbox();
            ListTag hunters = tag.getList("hunters", Tag.TAG_COMPOUND);
            for (int i = 0; i < hunters.size(); i++) {
                CompoundTag entry = hunters.getCompound(i);
                // Entries without a UUID are skipped rather than failing the whole load.
                if (!entry.hasUUID("id")) {
                    continue;
                }
                List<Parcel> list = new ArrayList<>();
                ListTag stored = entry.getList("parcels", Tag.TAG_COMPOUND);
                for (int j = 0; j < stored.size(); j++) {
                    list.add(readParcel(stored.getCompound(j), registries));
                }
                // Hunters with no parcels are not restored, so the map holds no empty lists after
                // loading.
                if (!list.isEmpty()) {
                    box.parcels.put(entry.getUUID("id"), list);
                }
            }
            return box;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag hunters = new ListTag();
            for (Map.Entry<UUID, List<Parcel>> entry : this.parcels.entrySet()) {
                CompoundTag hunter = new CompoundTag();
                // Writes the layout that load reads back: a "hunters" list of compounds, each with
                // "id" and "parcels".
                hunter.putUUID("id", entry.getKey());
                ListTag list = new ListTag();
                for (Parcel parcel : entry.getValue()) {
                    list.add(writeParcel(parcel, registries));
                }
                hunter.put("parcels", list);
                hunters.add(hunter);
            }
            tag.put("hunters", hunters);
            return tag;
        }
    }

    // Sérialisation des parcels

    public static CompoundTag writeParcel(Parcel parcel, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("points", parcel.points());
        tag.put("items", writeStacks(parcel.items(), registries));
        // title and signal are written only when non-null, and readParcel uses contains to restore
        // null; signal_subject is written only inside the signal branch, so a subject without a
        // signal is not saved.
        if (parcel.titleId() != null) {
            tag.putString("title", parcel.titleId());
        }
        tag.putString("key", parcel.noteKey());
        ListTag args = new ListTag();
        for (String arg : parcel.noteArgs()) {
            args.add(StringTag.valueOf(arg));
        }
        tag.put("args", args);
        if (parcel.signal() != null) {
            tag.putString("signal", parcel.signal());
            if (parcel.signalSubject() != null) {
                tag.putString("signal_subject", parcel.signalSubject());
            }
        }
        return tag;
    }

    public static Parcel readParcel(CompoundTag tag, HolderLookup.Provider registries) {
        List<String> args = new ArrayList<>();
        // A parcel saved with no args reads back with an empty argument list.
        ListTag stored = tag.getList("args", Tag.TAG_STRING);
        for (int i = 0; i < stored.size(); i++) {
            args.add(stored.getString(i));
        }
        // Missing keys read as 0 points and an empty note key, and a blank key means pay sends no
        // message.
        return new Parcel(
                tag.getInt("points"),
                readStacks(tag.getList("items", Tag.TAG_COMPOUND), registries),
                tag.contains("title") ? tag.getString("title") : null,
                tag.getString("key"),
                args,
                tag.contains("signal") ? tag.getString("signal") : null,
                tag.contains("signal_subject") ? tag.getString("signal_subject") : null);
    }

    public static ListTag writeStacks(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            // Empty stacks are never written, so readStacks does not meet them.
            if (!stack.isEmpty()) {
                list.add(stack.save(registries));
            }
        }
        return list;
    }

    public static List<ItemStack> readStacks(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // parseOptional gives an empty stack for data it cannot read, and such stacks are
            // dropped, so a parcel can come back with fewer items than it was saved with.
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
        return out;
    }
}
