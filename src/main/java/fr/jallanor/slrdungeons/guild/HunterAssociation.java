/*
 * Holds the current list of hunter guilds in one static field. The field starts with built-in
 * defaults and is replaced as a whole on each reload of the data files under slr_guilds. Each JSON
 * file describes one guild; unreadable files are logged and skipped, and if none survive, the
 * defaults come back. Other code reads the list through all, byName and answering: GuildLeagueData
 * seeds its table from all, GuildStanding lists scores for it, and GuildLeague colours league
 * lines via byName.
 */
package fr.jallanor.slrdungeons.guild;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The hunter guilds, read from data files with built-in defaults.
 */
public final class HunterAssociation extends SimpleJsonResourceReloadListener {

    public static final String DIRECTORY = "slr_guilds";

    /**
     * The field is reassigned, never mutated, so lists handed out earlier keep the guilds they
     * held when taken.
     */
    private static List<Guild> guilds = defaults();

    public HunterAssociation() {
        super(new GsonBuilder().create(), DIRECTORY);
    }

    /**
     * @param ranks   ranks they answer for; empty means every rank
     */
    public record Guild(
            String name,
            ChatFormatting colour,
            List<DungeonRank> ranks,
            int weight,
            List<String> roster,
            boolean rival) {
    }

    /**
     * Builds a new immutable list on each call. It is used at start-up and whenever a reload
     * yields no readable guild.
     */
    private static List<Guild> defaults() {
        return List.of(
                new Guild("Hunters Guild", ChatFormatting.AQUA,
                        List.of(DungeonRank.C, DungeonRank.B, DungeonRank.A, DungeonRank.S), 3,
                        List.of("guild_vanguard", "guild_marksman", "guild_mage"), false),

                new Guild("Hunter Association", ChatFormatting.GOLD,
                        List.of(DungeonRank.A, DungeonRank.S), 2,
                        List.of("national_hunter", "guild_vanguard"), false),

                new Guild("Ahjin Guild", ChatFormatting.DARK_PURPLE,
                        List.of(DungeonRank.E, DungeonRank.D, DungeonRank.C), 2,
                        List.of("guild_rookie", "guild_marksman"), false),

                new Guild("White Tiger Guild", ChatFormatting.WHITE,
                        List.of(DungeonRank.E, DungeonRank.D, DungeonRank.C, DungeonRank.B), 2,
                        List.of("guild_vanguard", "guild_rookie", "guild_rookie"), false),

                new Guild("Scavenger Guild", ChatFormatting.DARK_RED,
                        List.of(DungeonRank.B, DungeonRank.A, DungeonRank.S), 1,
                        List.of("guild_marksman", "guild_vanguard"), true)
        );
    }

    /** Guilds willing to send a candidate for this rank. */
    public static List<Guild> answering(DungeonRank rank) {
        List<Guild> able = new ArrayList<>();
        for (Guild guild : guilds) {
            // An empty rank list matches any rank. With the defaults, rank E gets Ahjin and White
            // Tiger, and rank S gets Hunters Guild, Hunter Association and Scavenger Guild, in
            // list order.
            if (guild.ranks().isEmpty() || guild.ranks().contains(rank)) {
                able.add(guild);
            }
        }
        return able;
    }

    /** By name, ignoring case, or {@code null}. */
    @Nullable
    public static Guild byName(String name) {
        // Matching ignores case so league display names still match. If two guilds share a name,
        // the first in list order wins.
        for (Guild guild : all()) {
            if (guild.name().equalsIgnoreCase(name)) return guild;
        }
        return null;
    }

    public static List<Guild> all() {
        // Returns a read-only view of the list held at call time. It does not follow later
        // reloads, because the field is reassigned rather than changed.
        return Collections.unmodifiableList(guilds);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Guild> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
            try {
                // A file that is not a JSON object, or that lacks a name, throws here. That error
                // is caught below, as is any other runtime error while reading.
                Guild guild = read(entry.getValue().getAsJsonObject());
                if (guild != null) loaded.add(guild);
            } catch (RuntimeException problem) {
                SlrLog.warn("guild {} could not be read: {}", entry.getKey(), problem.toString());
            }
        }

        // Without any readable guild file the defaults stay in use.
        guilds = loaded.isEmpty() ? defaults() : List.copyOf(loaded);
        SlrLog.debug("{} guild(s) loaded", guilds.size());
    }

    /**
     * Returns null for a blank name or an empty roster, so apply skips that file without a
     * warning.
     */
    private static Guild read(JsonObject json) {
        String name = json.get("name").getAsString();
        if (name.isBlank()) return null;

        // A missing colour reads as white. An unknown colour name makes getByName return null,
        // which becomes WHITE below.
        ChatFormatting colour = ChatFormatting.getByName(json.has("colour") ? json.get("colour").getAsString() : "white");

        List<DungeonRank> ranks = new ArrayList<>();
        if (json.has("ranks")) {
            for (com.google.gson.JsonElement element : json.getAsJsonArray("ranks")) {
                // Unparseable ranks are dropped silently. If every rank is dropped, the list ends
                // up empty and the guild answers every rank.
                DungeonRank.tryParse(element.getAsString()).ifPresent(ranks::add);
            }
        }

        List<String> roster = new ArrayList<>();
        if (json.has("roster")) {
            JsonArray array = json.getAsJsonArray("roster");
            for (com.google.gson.JsonElement element : array) {
                roster.add(element.getAsString());
            }
        }
        if (roster.isEmpty()) return null;

        // A weight below 1 is raised to 1, and a missing weight defaults to 1. rival is false
        // unless it is present and true.
        return new Guild(
                name,
                colour == null ? ChatFormatting.WHITE : colour,
                List.copyOf(ranks),
                json.has("weight") ? Math.max(1, json.get("weight").getAsInt()) : 1,
                List.copyOf(roster),
                json.has("rival") && json.get("rival").getAsBoolean());
    }
}
