package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayer;

/**
 * The bridge to the player's news journal.
 *
 * <p>The journal method is resolved lazily by name, once; when it is absent,
 * quest events are simply not written there and nothing fails.</p>
 */
public final class WorldQuestJournal {

    private static final String OWNER = "fr.jallanor.slrdungeons.news.NewsFeed";
    private static final String METHOD = "worldQuest";
    /**
     * handle is written before looked, both volatile. A thread that sees looked true therefore
     * also sees the final handle, or null.
     */
    private static volatile MethodHandle handle;
    private static volatile boolean looked;

    private WorldQuestJournal() {
    }

    /**
     * Record one quest event on a player's journal, if the journal can take it.
     */
    static void write(ServerPlayer player, String kind, String questId) {
        MethodHandle call = resolve();
        if (call == null) {
            return;
        }
        try {
            // invoke adapts the boolean result to void and drops it. Any failure inside the
            // journal is logged and never reaches the quest code.
            call.invoke(player, kind, questId);
        } catch (Throwable err) {
            SlrLog.debug("world quests: the journal refused {} {}: {}", kind, questId, err.toString());
        }
    }

    private static MethodHandle resolve() {
        if (looked) {
            return handle;
        }
        synchronized (WorldQuestJournal.class) {
            if (!looked) {
                try {
                    Class<?> owner = Class.forName(OWNER);
                    // publicLookup only finds a public static method of a public class with
                    // exactly this signature. Anything else disables the journal for the rest of
                    // the run.
                    MethodHandle found = MethodHandles.publicLookup().findStatic(owner, METHOD,
                            MethodType.methodType(boolean.class, ServerPlayer.class, String.class, String.class));
                    handle = found;
                } catch (ReflectiveOperationException | RuntimeException absent) {
                    SlrLog.info("world quests: the journal has no world-quest category yet;"
                            + " quests are recorded on their own page only");
                }
                // This is set even when the lookup failed, so the search and the info log happen
                // once, not on every write.
                looked = true;
            }
        }
        return handle;
    }
}
