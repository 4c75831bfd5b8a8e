/*
 * Lists the four artifact sets. Each has an id, chat colour, lowest dropping rank and bonus text
 * for two, four and six pieces, and derives its item ids and translation key from the id. Piece
 * has six members, so six distinct pieces is the top tier.
 */
package fr.jallanor.slrdungeons.loot.artifact;

import fr.jallanor.slrdungeons.api.DungeonRank;

import net.minecraft.ChatFormatting;

/**
 * A set of artifacts, with bonuses at two, four and six distinct pieces.
 */
public enum ArtifactSet {

    /**
     * Constructor order: id, colour, lowest rank, then text for two, four and six pieces.
     */
    ASSASSIN("assassin",
            ChatFormatting.DARK_GREEN, DungeonRank.C,
            "Move faster.",
            "Your first hit on a target that has not seen you lands far harder.",
            "Killing something refunds part of the cooldown on your skills."),

    MONARCH("monarch",
            ChatFormatting.DARK_PURPLE, DungeonRank.A,
            "Your shadows are tougher.",
            "Your shadows hit harder, and follow you further.",
            "When you take a heavy blow, the nearest shadow takes part of it for you."),

    DRAGON("dragon",
            ChatFormatting.GOLD, DungeonRank.A,
            "Fire cannot burn you.",
            "You deal more damage the lower your health.",
            "Your heavy blows set what they hit alight."),

    DEMON("demon",
            ChatFormatting.DARK_RED, DungeonRank.B,
            "More health.",
            "You take less damage, and heal a little from every kill.",
            "Below a third health you take far less damage, and deal less.");

    /**
     * A set's count is the number of distinct pieces held, so it runs from 0 to 6.
     */
    public enum Piece {
        CROWN("crown"), MANTLE("mantle"), SIGIL("sigil"),
        BAND("band"), CHARM("charm"), RELIC("relic");

        private final String id;

        Piece(String id) {
            this.id = id;
        }

        public String id() { return id; }
    }

    private final String id;
    private final ChatFormatting colour;
    private final DungeonRank fromRank;
    private final String twoPiece;
    private final String fourPiece;
    private final String sixPiece;

    ArtifactSet(String id, ChatFormatting colour, DungeonRank fromRank,
                String twoPiece, String fourPiece, String sixPiece) {
        this.id = id;
        this.colour = colour;
        this.fromRank = fromRank;
        this.twoPiece = twoPiece;
        this.fourPiece = fourPiece;
        this.sixPiece = sixPiece;
    }

    public String id() { return id; }

    public ChatFormatting colour() { return colour; }

    /** The weakest rank that can drop this. */
    public DungeonRank fromRank() { return fromRank; }

    public String bonusText(int tier) {
        return switch (tier) {
            case 2 -> twoPiece;
            case 4 -> fourPiece;
            case 6 -> sixPiece;
            // Any tier other than 2, 4 or 6 gives an empty string; tier 3 does not fall back to
            // tier 2.
            default -> "";
        };
    }

    /** e.g. "artifact_assassin_crown". */
    public String itemId(Piece piece) {
        return "artifact_" + id + "_" + piece.id();
    }

    /**
     * Translation key shown by the handler's description and by the item tooltip.
     */
    public String nameKey() {
        return "artifact_set.slrdungeons." + id;
    }

    /**
     * Matches ids ignoring case, so "DRAGON" finds DRAGON. Returns null when nothing matches, so
     * callers must check.
     */
    public static ArtifactSet byId(String id) {
        for (ArtifactSet set : values()) {
            if (set.id.equalsIgnoreCase(id)) {
                return set;
            }
        }
        return null;
    }
}
