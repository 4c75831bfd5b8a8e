package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The association's standing orders, issued to every hunter alike.
 *
 * <p>A directive is a small, concrete need stated by the association rather
 * than by one petitioner. It gives a player something to do when no contract
 * happens to be on the board.</p>
 *
 * <p>They are chosen in a fixed rota rather than rolled at random: each term
 * the next directive in the list comes into force.</p>
 *
 * @param id            identifier, also used in its translation keys
 * @param kind          what has to be done
 * @param rank          the lowest gate it will count for
 * @param required      how many, within one term
 * @param reputation    granted with every guild once the directive is
 *                      completed, halved for rival guilds
 */
public record GuildDirective(String id, GuildDirective.StoryKind kind,
                             DungeonRank rank, int required, int reputation) {

    public enum StoryKind {
        /** Close gates outright. */
        CLOSE("close"),
        /** Kill creatures that escaped their gate. */
        SWEEP("sweep"),
        /** Kill a gate's boss. */
        DECAPITATE("decapitate"),
        /** Kill champions. */
        ACCOUNT("account"),
        /** Harvest materials. */
        HARVEST("harvest");

        private final String id;

        StoryKind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * The translation keys are built from the id, so renaming an id means renaming its language
     * entries too.
     */
    public String nameKey() {
        return "directive.slrdungeons." + id + ".name";
    }

    public String tellKey() {
        return "directive.slrdungeons." + id + ".tell";
    }

    // -- the rota ----------------------------------------------------------

    /** The standing orders, in the fixed order they rotate through, one per term. */
    private static final List<GuildDirective> ROTA = List.of(
            new GuildDirective("clear_the_low_gates", StoryKind.CLOSE, DungeonRank.E, 3, 8),
            new GuildDirective("nothing_gets_out",    StoryKind.SWEEP, DungeonRank.E, 15, 10),
            new GuildDirective("named_and_dealt_with",StoryKind.DECAPITATE, DungeonRank.D, 2, 12),
            new GuildDirective("quiet_week",          StoryKind.HARVEST, DungeonRank.E, 12, 8),
            new GuildDirective("the_c_backlog",       StoryKind.CLOSE, DungeonRank.C, 3, 14),
            new GuildDirective("something_is_promoting", StoryKind.ACCOUNT, DungeonRank.C, 3, 18),
            new GuildDirective("the_high_gates",      StoryKind.CLOSE, DungeonRank.A, 2, 22),
            new GuildDirective("cut_the_heads_off",   StoryKind.DECAPITATE, DungeonRank.A, 3, 25)
    );

    /** How long one term lasts, in ticks: one game day. */
    public static final long TERM = 24000L;

    /** @return the directive in force at this moment */
    public static GuildDirective inForce(long gameTime) {
        // The term number wraps around the rota. With eight orders, game time 50000 is term 2,
        // named_and_dealt_with, and term 8 comes back to the first. floorMod keeps the index in
        // range.
        int index = Math.floorMod(gameTime / TERM, ROTA.size());
        return ROTA.get(index);
    }

    /** @return ticks until the next order is issued */
    public static long leftOf(long gameTime) {
        // Always between 1 and TERM. On the exact first tick of a term it reads the full 24000.
        return TERM - Math.floorMod(gameTime, TERM);
    }

    /** @return the whole rota, for the hall's noticeboard */
    public static List<GuildDirective> rota() {
        // The list is immutable, so callers cannot reorder the rota through it.
        return ROTA;
    }

    // -- the hall's reading of it -------------------------------------------

    /**
     * What the hall prints: the current order, how far toward it you are, when
     * it expires and what it will be worth.
     */
    public static List<Component> describe(long gameTime, int progress) {
        GuildDirective directive = inForce(gameTime);
        // Whole minutes, rounded down, so the last 1199 ticks of a term show 0.
        long minutesLeft = leftOf(gameTime) / 1200L;

        return List.of(
                Component.translatable("message.slrdungeons.directive.header")
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable(directive.nameKey()).withStyle(ChatFormatting.YELLOW)
                        .copy().append(Component.literal("   " + progress + "/" + directive.required())
                                .withStyle(ChatFormatting.GRAY)),
                Component.translatable(directive.tellKey()).withStyle(ChatFormatting.GRAY),
                Component.translatable("message.slrdungeons.directive.expires",
                        minutesLeft).withStyle(ChatFormatting.DARK_GRAY),
                Component.translatable("message.slrdungeons.directive.pays",
                        directive.reputation()).withStyle(ChatFormatting.AQUA));
    }
}
