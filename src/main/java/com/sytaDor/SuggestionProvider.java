/*
 * Serves recent search suggestions from a database that keeps each query with a second line. Its
 * authority is this class's fully qualified name, and MainActivity.saveSearchQuery writes to it.
 */
package com.sytaDor;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String authority = SuggestionProvider.class.getName();
    public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
            | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES;

    public SuggestionProvider()
    {
        setupSuggestions(authority, MODE);
    }
}
