/*
 * Keeps one score per guild for each player inside the nested PlayerPersisted compound of the
 * player's persistent data, and maps scores to Band values. Reads go through scoreOf. Writes go
 * only through adjust, which clamps and stores the score. hostileTo and willAnswer are band checks
 * built on top of these. Guild names are folded to lower case with spaces turned into underscores,
 * so "white tiger guild" and "White Tiger Guild" share one score.
 */
package fr.jallanor.slrdungeons.guild;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * How each guild regards one player, kept in the player's persisted data.
 *
 * <p>Scores are clamped to -100..100 and read through {@link Band}.</p>
 */
public final class GuildStanding {

    /**
     * These are ready-made deltas for adjust. From a fresh 0, one theft (-22) reaches RESENTED and
     * three thefts (-66) reach HOSTILE. A single contract (+25) reaches KNOWN.
     */
    public static final int STOLEN = -22;
    public static final int HELPED = 12;
    public static final int CONTRACT = 25;

    private static final String PREFIX = "slrdungeons_guild_";

    public enum Band {
        HOSTILE("hostile", -60, ChatFormatting.RED),
        RESENTED("resented", -20, ChatFormatting.GOLD),
        NEUTRAL("neutral", -19, ChatFormatting.GRAY),
        KNOWN("known", 20, ChatFormatting.GREEN),
        TRUSTED("trusted", 60, ChatFormatting.AQUA);

        private final String id;
        private final int from;
        private final ChatFormatting colour;

        Band(String id, int from, ChatFormatting colour) {
            this.id = id;
            this.from = from;
            this.colour = colour;
        }

        public String id() { return this.id; }

        public ChatFormatting colour() { return this.colour; }

        public String nameKey() { return "standing.slrdungeons." + this.id; }

        /**
         * The checks run in this order: at or below -60 is HOSTILE, -59 to -20 is RESENTED, 60 and
         * up is TRUSTED, 20 to 59 is KNOWN, and -19 to 19 is NEUTRAL. RESENTED's own threshold is
         * not read here; NEUTRAL's threshold bounds it instead.
         */
        static Band of(int score) {
            if (score <= HOSTILE.from) return HOSTILE;
            if (score < NEUTRAL.from) return RESENTED;
            if (score >= TRUSTED.from) return TRUSTED;
            if (score >= KNOWN.from) return KNOWN;
            return NEUTRAL;
        }
    }

    private GuildStanding() {}

    /**
     * Creates the PlayerPersisted compound on first use, so later writes land in a tag that stays
     * attached to the player.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /**
     * A guild with no stored score reads as 0, which is NEUTRAL.
     */
    public static int scoreOf(Player player, String guild) {
        return persisted(player).getInt(PREFIX + key(guild));
    }

    public static Band bandOf(Player player, String guild) {
        return Band.of(scoreOf(player, guild));
    }

    public static Band adjust(Player player, String guild, int by) {
        // The score is clamped after adding: 95 plus HELPED gives 107, which is stored as 100.
        int now = Math.max(-100, Math.min(100, scoreOf(player, guild) + by));
        persisted(player).putInt(PREFIX + key(guild), now);
        return Band.of(now);
    }

    public static boolean hostileTo(Player player, String guild) {
        return bandOf(player, guild) == Band.HOSTILE;
    }

    /** False for hostile and resented guilds. */
    public static boolean willAnswer(Player player, String guild) {
        Band band = bandOf(player, guild);
        return band != Band.HOSTILE && band != Band.RESENTED;
    }

    private static String key(String guild) {
        return guild.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** The player's standing with every guild as chat lines, coloured by guild. */
    public static List<Component> describe(Player player) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.guild.standing_header")
                .withStyle(ChatFormatting.GOLD));

        // Only the guilds currently loaded are listed. A score kept for a guild that is no longer
        // loaded stays stored but is not shown.
        for (HunterAssociation.Guild guild : HunterAssociation.all()) {
            int score = scoreOf(player, guild.name());
            Band band = Band.of(score);
            lines.add(Component.literal(guild.name()).withStyle(guild.colour())
                    .copy()
                    .append(Component.literal("  "))
                    .append(Component.translatable(band.nameKey()).withStyle(band.colour()))
                    .append(Component.literal("  (" + score + ")").withStyle(ChatFormatting.DARK_GRAY)));
        }
        return lines;
    }
}
