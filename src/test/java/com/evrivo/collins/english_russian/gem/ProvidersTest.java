/*
 * Queries the app's two content providers against the packed sample bases, calling query()
 * directly on instances set up by Robolectric. The search suggestions are flattened into "word =
 * short translation @data/id" strings so that one regular expression can check a whole row.
 * Separate checks cover an exact match, a prefix, the row count for a single letter, and an
 * unknown path. The article provider is asked for one word by direction and index, and its HTML
 * and plain-text columns are checked.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProvidersTest extends AppTest {
    private List<String> suggest(SearchProvider p, String prefix) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = p.query(Uri.parse("content://" + SearchProvider.AUTHORITY + "/search_suggest_query/" + prefix), null, null, null, null)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " = "
                        + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)).trim() + " @"
                        + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "/"
                        + c.getInt(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        }
        return rows;
    }

    @Test
    public void searchSuggestionsGiveWordDirectionAndShortTranslation() {
        SearchProvider p = Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.AUTHORITY);
        List<String> rows = suggest(p, "Ci");
        assertEquals(1, rows.size());
        // "Ci" matches "city" without regard to case; the row carries a bracketed label, a
        // translation containing "город", and intent data "city" with direction 1001.
        assertTrue(rows.get(0), rows.get(0).matches("(?s)city \\(\\S+\\) = .*город.* @city/1001"));
        rows = suggest(p, "ко");
        // Prefixes are matched in the ru-en direction too; the Russian word comes back
        // percent-encoded in the intent data, with direction 1002.
        assertTrue(rows.toString(), rows.get(0).matches("(?s)кошка \\(\\S+\\) = .*cat.* @%D0%BA%D0%BE%D1%88%D0%BA%D0%B0/1002"));
        // An exact first match stands alone: "go" gives no "good".
        assertEquals(1, suggest(p, "go").size());
        // A single letter gives four suggestions here.
        assertEquals(4, suggest(p, "c").size());
        try {
            // A path other than the suggestion path is rejected with IllegalArgumentException
            // rather than an empty cursor.
            p.query(Uri.parse("content://" + SearchProvider.AUTHORITY + "/other/go"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Unknown URL"));
        }
    }

    @Test
    public void dictionaryProviderGivesOneArticleRow() {
        DictionaryProvider p = Robolectric.setupContentProvider(DictionaryProvider.class, DictionaryProvider.AUTHORITY);
        // "cat" is word 5 of the sample's en-ru direction (1001).
        try (Cursor c = p.query(Uri.parse("content://" + DictionaryProvider.AUTHORITY + "/dict/1001?id=5"), null, null, null, null)) {
            // The query yields exactly one row, whose _id is the requested index.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("5", c.getString(c.getColumnIndexOrThrow("_id")));
            String html = c.getString(c.getColumnIndexOrThrow("html")), text = c.getString(c.getColumnIndexOrThrow("text"));
            // The HTML column keeps the tags and a "sound:" reference, while the text column
            // carries the same translation with every tag removed.
            assertTrue(html, html.contains("<") && html.contains("кошка, кот") && html.contains("sound:"));
            assertTrue(text, text.contains("cat") && text.contains("кошка, кот"));
            assertFalse(text, text.contains("<"));
        }
    }
}
