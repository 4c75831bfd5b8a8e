package fr.jallanor.slrdungeons.network;

/**
 * The army order as the server last reported it, kept on the client so screens can read it at any time.
 */
public final class ClientArmyCache {

    /**
     * volatile, so a write is seen by any thread that reads. "return" is also what accept and
     * forget fall back to.
     */
    private static volatile String order = "return";

    private ClientArmyCache() {
    }

    static void accept(String incoming) {
        // A null or blank id falls back to "return".
        order = incoming == null || incoming.isBlank() ? "return" : incoming;
    }

    /** The current order id, or {@code return} before any update has arrived. */
    public static String order() {
        return order;
    }

    /** Resets the cached order to {@code return}. */
    public static void forget() {
        order = "return";
    }
}
