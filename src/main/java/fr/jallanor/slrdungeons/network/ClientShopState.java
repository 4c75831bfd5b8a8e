package fr.jallanor.slrdungeons.network;

/**
 * What the System Shop shows, as the server last described it.
 *
 * <p>These values are only for display; nothing here is trusted by the server.</p>
 */
public final class ClientShopState {

    /**
     * known is false until the first accept. The other defaults match what forget restores.
     */
    private static boolean known;
    private static boolean autoConvert = false;
    private static boolean ruleOn = true;
    private static int rank;
    /**
     * Defaults to 100, the same value forget restores.
     */
    private static int pricePercent = 100;

    private ClientShopState() {
    }

    /**
     * @param autoConvert whether the hunter's crystals are converted automatically
     * @param ruleOn whether the "crystals become money" rule is switched on
     */
    public static void accept(boolean autoConvert, boolean ruleOn, int rank, int pricePercent) {
        ClientShopState.autoConvert = autoConvert;
        ClientShopState.ruleOn = ruleOn;
        ClientShopState.rank = rank;
        ClientShopState.pricePercent = pricePercent;
        // known is set after the values, and forget resets it together with them.
        ClientShopState.known = true;
    }

    /** False until the first packet, so the screen never opens on invented values. */
    public static boolean known() {
        return known;
    }

    public static boolean autoConvert() {
        return autoConvert;
    }

    /** Whether the "crystals become money" rule is switched on. */
    public static boolean ruleOn() {
        return ruleOn;
    }

    /** The price percentage for the hunter's rank. */
    public static int pricePercent() {
        return pricePercent;
    }

    public static int rank() {
        return rank;
    }

    /** Resets to the defaults, so stale prices are never shown. */
    public static void forget() {
        known = false;
        autoConvert = false;
        ruleOn = true;
        rank = 0;
        pricePercent = 100;
    }
}
