package fr.jallanor.slrdungeons.quest.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player progression of the world quests, kept in one persistent
 * compound on the player.
 */
public final class WorldQuestState {

    public static final String TAG = "slrdungeons_world_quests";

    private static final String QUESTS = "q";
    private static final String FOUND = "found";
    private static final String RELICS = "relics";
    /** Highest rank recorded; 0 while none. */
    private static final String FAMOUS = "famous";
    private static final String SEEN = "seen";

    private static final String STATUS = "s";
    private static final String PROGRESS = "p";
    private static final String CHOICE = "c";
    private static final String TARGET = "t";

    /** Per-player state of one quest. */
    public enum Status {
        /** No state stored. */
        NONE(0),
        AVAILABLE(1),
        ACTIVE(2),
        READY(3),
        DECIDING(4),
        /** Concluded. */
        DONE(5);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Status byCode(int code) {
            for (Status status : values()) {
                if (status.code == code) return status;
            }
            return NONE;
        }
    }

    private final CompoundTag root;

    private WorldQuestState(CompoundTag root) {
        this.root = root;
    }

    /** Loads the player's blob, creating it on first touch. */
    public static WorldQuestState of(Player player) {
        CompoundTag data = player.getPersistentData();
        // Nesting under "PlayerPersisted" keeps the data on the Forge sub-compound carried over
        // when the player entity is recreated on respawn.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!persisted.contains(TAG)) persisted.put(TAG, new CompoundTag());
        // The state wraps the stored compound itself, so every setter writes straight into the
        // player's data.
        return new WorldQuestState(persisted.getCompound(TAG));
    }

    /** Wraps an already-loaded blob. */
    public static WorldQuestState over(CompoundTag root) {
        return new WorldQuestState(root);
    }

    public CompoundTag tag() {
        return root;
    }

    private CompoundTag child(String key) {
        if (!root.contains(key)) root.put(key, new CompoundTag());
        return root.getCompound(key);
    }

    private CompoundTag quest(String id) {
        CompoundTag quests = child(QUESTS);
        if (!quests.contains(id)) quests.put(id, new CompoundTag());
        return quests.getCompound(id);
    }

    /** Read-only access that never creates empty sub-tags. */
    private CompoundTag peek(String id) {
        // A missing key yields a detached empty compound, so reads of unknown quests create
        // nothing and see zero or "" values.
        CompoundTag quests = root.getCompound(QUESTS);
        return quests.getCompound(id);
    }

    public Status status(String id) {
        // A quest with no entry reads byte 0 and maps to NONE, as does any unknown code.
        return Status.byCode(peek(id).getByte(STATUS));
    }

    public void status(String id, Status status) {
        if (status == Status.NONE) {
            // NONE drops the whole quest entry, including progress, choice and target, not just
            // the status.
            root.getCompound(QUESTS).remove(id);
            return;
        }
        quest(id).putByte(STATUS, (byte) status.code());
    }

    public int progress(String id) {
        return peek(id).getInt(PROGRESS);
    }

    public void progress(String id, int value) {
        quest(id).putInt(PROGRESS, Math.max(0, value));
    }

    /** The conclusion taken on a choice quest, or "" while undecided. */
    public String choice(String id) {
        return peek(id).getString(CHOICE);
    }

    public void choice(String id, String choiceId) {
        // A null choice is stored as "", which reads back the same as undecided.
        quest(id).putString(CHOICE, choiceId == null ? "" : choiceId);
    }

    /** The stored target of the quest, or "" while none. */
    public String target(String id) {
        return peek(id).getString(TARGET);
    }

    public void target(String id, String value) {
        quest(id).putString(TARGET, value == null ? "" : value);
    }

    public int found(String id) {
        return root.getCompound(FOUND).getInt(id);
    }

    /** Stores the find counter, never below zero. */
    public void found(String id, int value) {
        child(FOUND).putInt(id, Math.max(0, value));
    }

    public boolean hasRelic(String item) {
        return root.getCompound(RELICS).getBoolean(item);
    }

    public void relic(String item) {
        child(RELICS).putBoolean(item, true);
    }

    /** Highest rank recorded. */
    public int famous() {
        return root.getInt(FAMOUS);
    }

    /** Raises the recorded rank, never lowers it. */
    public void famous(int rankNumber) {
        // With 3 recorded, famous(2) keeps 3 and famous(5) stores 5.
        root.putInt(FAMOUS, Math.max(famous(), rankNumber));
    }

    public boolean seen() {
        return root.getBoolean(SEEN);
    }

    public void seen(boolean value) {
        root.putBoolean(SEEN, value);
    }

    /**
     * True once one predecessor spec holds: "id" (the quest is done whatever
     * the choice) or "id:choice" (done AND that conclusion was taken).
     */
    public boolean satisfied(String requirement) {
        int colon = requirement.indexOf(':');
        // The split is at the first colon, so "q1:east:2" checks quest "q1" for choice "east:2".
        String id = colon < 0 ? requirement : requirement.substring(0, colon);
        if (status(id) != Status.DONE) return false;
        return colon < 0 || choice(id).equals(requirement.substring(colon + 1));
    }

    /** Drops everything about one quest and its find counter. */
    public void forget(String id) {
        // Relics, rank and the seen flag are left untouched.
        root.getCompound(QUESTS).remove(id);
        root.getCompound(FOUND).remove(id);
    }

    /** Wipes the whole blob. */
    public void clear() {
        // The key set is copied to an array first, because removing entries while iterating the
        // live key set would throw ConcurrentModificationException.
        for (String key : root.getAllKeys().toArray(new String[0])) {
            root.remove(key);
        }
    }
}
