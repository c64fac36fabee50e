/*
 * Drives the search form through to its results list. Text and a varietal are entered on Search,
 * the button starts MySearch, and the rows it lists are compared with the expected ones. The
 * second test checks the dialog for an empty search and that the last search is filled in again
 * the next time the form starts.
 */
package com.syviza.winefree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    private static MySearch search(String text, String varietal)
    {
        // Each search starts a fresh form, so this helper also exercises how the previous search
        // is restored.
        Search search = start(Search.class);
        type(search, R.id.txtSearch, text);
        choose(search, R.id.category, varietal);
        click(search, R.id.btnSearch);
        return next(search, MySearch.class);
    }

    @Test
    public void searchByTextAndByVarietal()
    {
        addWine("O'Brien Reserve", varietal("Merlot"), -1, -1, 1, -1);
        addWine("Hillside", varietal("Merlot"), -1, -1, 1, -1);
        addWine("Valley", varietal("Chardonnay"), -1, -1, 1, -1);
        addWine("Ürziger", 0, -1, -1, 1, -1);
        // A lower-case query with an apostrophe still matches the stored name. A wine with
        // varietal index 0 is listed with a trailing space after its name.
        assertEquals(Collections.singletonList("O'Brien Reserve Merlot"), rows(search("o'brien", "")));
        assertEquals(Collections.singletonList("Ürziger "), rows(search("Ürziger", "")));
        assertEquals(Arrays.asList("Hillside Merlot", "O'Brien Reserve Merlot"), rows(search("", "Merlot")));
        // Text and varietal both apply. "l" also appears in Hillside, but only the Chardonnay is
        // listed.
        MySearch found = search("l", "Chardonnay");
        assertEquals(Collections.singletonList("Valley Chardonnay"), rows(found));
        tapRow(found, 0);
        assertEquals("Valley Chardonnay", text(next(found, ItemView.class), R.id.view_title));
        // When nothing matches, the message itself is the only row.
        assertEquals(Collections.singletonList("No matches found.  Please try a different search."),
                rows(search("Hillside", "Chardonnay")));
    }

    @Test
    public void anEmptySearchAsksForSomethingAndTheLastSearchIsKept()
    {
        Search search = start(Search.class);
        click(search, R.id.btnSearch);
        assertEquals("Please enter something", shadowMessage());
        search("Valley", "Merlot");
        search = start(Search.class);
        assertEquals("Valley", text(search, R.id.txtSearch));
        assertEquals("Merlot", ((android.widget.Spinner) search.findViewById(R.id.category)).getSelectedItem());
    }

    private static String shadowMessage()
    {
        return org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString();
    }
}
