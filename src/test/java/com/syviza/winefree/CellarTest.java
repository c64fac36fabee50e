/*
 * Drives the cellar list, settings and tools screens under Robolectric. Tests seed wines through
 * the Screens helpers and check the rows, the header text and the activity each tap starts. A wine
 * row reads as year, name and varietal joined by spaces. The year is dropped when unset, and the
 * row ends with a space when the varietal is 0.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CellarTest
{
    @Test
    public void emptyCellarShowsTheIntroAndThePlusButtonAddsAWine()
    {
        Main main = start(Main.class);
        // With no wines, the list holds a single intro row instead of wine rows.
        assertEquals(1, rows(main).size());
        assertTrue(rows(main).get(0).startsWith("Track your wine collection"));
        // With the cellar empty, both the header and the fab open the editor.
        click(main, R.id.header);
        next(main, ItemEdit.class);
        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        type(edit, R.id.name, "Estate");
        ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).setRating(4);
        click(edit, R.id.confirm);
        // Back from the editor hands its result to the same Main, which rebuilds its list
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Estate "), rows(main));
        ListView list = main.findViewById(R.id.listv);
        // Position 0 of the adapter is a header row, so the first wine is at position 1.
        RatingBar stars = list.getAdapter().getView(1, null, list).findViewById(R.id.list_ratingbar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(4, stars.getRating(), 0);
    }

    @Test
    public void headerCountsTheWinesAndOpensStats()
    {
        // addWine takes name, varietal, year, rating, quantity and price, with -1 for any value
        // not given.
        addWine("Estate", varietal("Merlot"), 2015, 4, 3, 10);
        addWine("Reserve", 0, -1, -1, 1, -1);
        Main main = start(Main.class);
        assertEquals("2 wines, sorted by Name", main.statView.getText().toString());
        assertEquals(Arrays.asList("2015 Estate Merlot", "Reserve "), rows(main));
        // Row 0 is the header, which opens Stats; row 1 is the first wine, which opens its view.
        tapRow(main, 0);
        next(main, Stats.class);
        tapRow(main, 1);
        ItemView view = next(main, ItemView.class);
        assertEquals("2015 Estate Merlot", text(view, R.id.view_title));
    }

    @Test
    public void settingsSortAndHideChangeTheList()
    {
        // Bravo has 0 bottles, Alpha -1 (unset) and Charlie 2, so hiding empty wines removes only
        // Bravo.
        addWine("Bravo", 0, 2010, -1, 0, -1);
        addWine("Alpha", 0, 2020, -1, -1, -1);
        addWine("Charlie", 0, 2000, -1, 2, -1);
        Main main = start(Main.class);
        // The default sort is by name, whatever the years.
        assertEquals(Arrays.asList("2020 Alpha ", "2010 Bravo ", "2000 Charlie "), rows(main));

        main.onOptionsItemSelected(new RoboMenuItem(1));
        Settings settings = next(main, Settings.class);
        choose(settings, R.id.chcSort, "Vintage");
        ((CheckBox) settings.findViewById(R.id.chk_hide_qty)).setChecked(true);
        click(settings, R.id.save_settings);
        main = next(settings, Main.class);
        assertEquals("2 wines, sorted by Vintage", main.statView.getText().toString());
        // Vintage sorts by year ascending, so Charlie (2000) comes before Alpha (2020). The count
        // drops to 2 because Bravo is hidden.
        assertEquals(Arrays.asList("2000 Charlie ", "2020 Alpha "), rows(main));
    }

    @Test
    public void producerRegionAndCountrySortsShowThoseColumns()
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // The country argument packs four backtick-separated parts; the details show the first as
        // the country and the last as the location.
        db.createNote("Zed", "p1", 0, -1, -1, "", 1, -1, "France`shop`importer`B3", "Bordeaux", "Chateau A", "", "", -1, -1);
        db.createNote("Ace", "p2", 0, -1, -1, "", 1, -1, "Argentina```", "Tuscany", "Chateau B", "", "", -1, -1);
        db.close();
        // Sorts 7, 8 and 9 order by producer (text1), region and country. Chateau A before Chateau
        // B and Bordeaux before Tuscany put Zed first; Argentina before France puts Ace first.
        String[] firsts = {"Zed ", "Zed ", "Ace "};
        for (int sort = 7; sort <= 9; sort++)
        {
            // commit writes the preference before Main starts and reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sort", sort).commit();
            Main main = start(Main.class);
            assertEquals("sort " + sort, firsts[sort - 7], rows(main).get(0));
            int zed = rows(main).indexOf("Zed ");
            // The details show producer, region and country whatever the sort.
            assertTrue(main.arrDetails.get(zed).contains("Chateau A. Bordeaux. France.\nLocation: B3."));
        }
    }

    @Test
    public void toolsTabOpensEveryTool()
    {
        Main main = start(Main.class);
        click(main, R.id.tab4);
        Dashboard tools = next(main, Dashboard.class);
        int[] buttons = {R.id.btn_stats, R.id.btn_bulk, R.id.btn_backup, R.id.btn_restore, R.id.btn_csv,
                R.id.btn_random, R.id.btn_settings};
        Class<?>[] screens = {Stats.class, Bulk.class, ExportServer.class, Restore.class, CsvExport.class,
                PickRandom.class, Settings.class};
        // Each click is checked against the same button-to-screen pairs that Dashboard holds.
        for (int i = 0; i < buttons.length; i++)
        {
            click(tools, buttons[i]);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) screens[i];
            next(tools, screen);
        }
        click(tools, R.id.tab1);
        assertEquals(Main.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
    }
}
