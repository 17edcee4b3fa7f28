// Stand-in for Brigadier's Suggestions: the completions offered for a command line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike Brigadier's, this class keeps no text range. Its merge takes no command string, and it
 * drops any later suggestion whose text was already seen.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All the given suggestions, one per text, sorted by text. */
    public static Suggestions merge(Collection<Suggestions> input) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions suggestions : input) {
            for (Suggestion suggestion : suggestions.getList()) {
                byText.putIfAbsent(suggestion.getText(), suggestion);
            }
        }
        List<Suggestion> list = new ArrayList<>(byText.values());
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(list);
    }
}
