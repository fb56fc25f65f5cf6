/*
 * Stores recent search queries for the search suggestions UI. A subclass calls setAuthority to
 * configure the provider, and saveRecentQuery records one query under a given authority.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Recent search suggestions; the subclass names its authority in onCreate.
 */
public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * Used by both methods, so the provider and the writer agree on the database format. Queries
     * are stored on one line, with no second line.
     */
    private static final int MODE = DATABASE_MODE_QUERIES;

    protected void setAuthority(String authority) {
        setupSuggestions(authority, MODE);
    }

    public static void saveRecentQuery(Context context, String authority, String query) {
        new SearchRecentSuggestions(context, authority, MODE).saveRecentQuery(query, null);
    }
}
