// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider (not served by any registry): only what slrdungeons calls.
package net.minecraft.commands;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/** What completion needs to know about whoever is typing, plus the shared "suggest these words" helpers. */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    boolean hasPermission(int level);

    default Collection<String> getSelectedEntities() {
        return List.of();
    }

    /** Whether {@code candidate} starts with what was typed, or has a word (after '_', '.', ':' or '/') that does. */
    static boolean matchesSubStr(String input, String candidate) {
        int at = 0;
        while (!candidate.startsWith(input, at)) {
            at = nextWordStart(candidate, at);
            if (at < 0) {
                return false;
            }
        }
        return true;
    }

    private static int nextWordStart(String candidate, int from) {
        for (int i = from; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (c == '_' || c == '.' || c == ':' || c == '/') {
                return i + 1;
            }
        }
        return -1;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(List.of(candidates), builder);
    }
}
