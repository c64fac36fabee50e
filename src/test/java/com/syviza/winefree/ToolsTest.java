/*
 * Checks the tool screens: the stats summary built from both databases, the features locked in the
 * free build, the random picker, and the word filter in AdMediator. Data is written straight
 * through DbAdapter and WishDb, then each screen is started and its text read.
 */
package com.syviza.winefree;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    @Test
    public void statsSumUpTheCellar()
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote("Estate", "p1", varietal("Merlot"), 2015, 3, "", 2, 10, "", "", "", "", "", 2030, -1);
        db.createNote("Valley", "p2", varietal("Merlot"), -1, 4, "", 3, 20, "", "", "", "", "", -1, -1);
        db.createNote("Gone", "p3", 0, -1, -1, "", 0, 5, "", "", "", "", "", -1, -1);
        db.close();
        WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
        wish.createNote("Later", "w1", 0, -1, -1, "", "", -1);
        wish.close();
        // The expected figures follow from the rows above. Ratings 3 and 4 average 3.50, with the
        // unrated -1 left out. Bottles are 2 + 3 = 5, and Gone's zero isn't listed. The value is 2
        // × 10 + 3 × 20 + 0 × 5 = 80.00. Varietal index 0 counts as Uncategorized, and only the
        // wine with int1 2030 appears under Drink by.
        String stats = text(start(Stats.class), R.id.lblStats);
        assertEquals("3 wines tracked\nAverage rating: 3.50 stars\n\n1 wine in your wish list"
                + "\n\n5 bottles in cellar total\n  2 bottles of 2015 Estate Merlot\n  3 bottles of Valley Merlot"
                + "\n\nTotal Value of Cellar: $80.00"
                + "\n\nWines Tracked by Varietal\n       Merlot: 2 wines\n       Uncategorized: 1 wine"
                + "\n\nDrink by: 2030\n  2 bottles of 2015 Estate Merlot", stats);
    }

    @Test
    public void themesAndCsvExportStayInThePaidVersion()
    {
        Settings settings = start(Settings.class);
        // Each locked button shows the same dialog, and confirm closes it before the next click.
        for (int theme : new int[]{R.id.btnTheme0, R.id.btnTheme1, R.id.btnTheme2, R.id.btnTheme3})
        {
            click(settings, theme);
            assertEquals("Not Available in Free Version", dialogTitle());
            confirm();
        }
        CsvExport csv = start(CsvExport.class);
        for (int button : new int[]{R.id.btn_email, R.id.btn_save})
        {
            click(csv, button);
            assertEquals("Not Available in Free Version", dialogTitle());
            confirm();
        }
    }

    @Test
    public void pickRandomShowsOneWineAndOpensIt()
    {
        List<Long> ids = Arrays.asList(addWine("Alpha", 0, 2015, -1, 1, -1), addWine("Bravo", 0, -1, -1, 1, -1),
                addWine("Charlie", 0, -1, -1, 1, -1));
        // A label puts the year first only when one is set, as with Alpha.
        List<String> names = Arrays.asList("2015 Alpha", "Bravo", "Charlie");
        PickRandom pick = start(PickRandom.class);
        for (int row : new int[]{R.id.MarqueeText, R.id.MarqueeText2, R.id.MarqueeText3})
        {
            for (String name : names)
            {
                // Every marquee row holds every label, each followed by the separator.
                assertTrue(text(pick, row).contains(name + "   |   "));
            }
        }
        click(pick, R.id.pick);
        String title = text(pick, R.id.title);
        click(pick, R.id.title);
        Intent view = org.robolectric.Shadows.shadowOf(pick).getNextStartedActivity();
        // The picked title maps back to its wine by index, and tapping the title opens that wine.
        assertEquals(ids.get(names.indexOf(title)).longValue(), view.getLongExtra("_id", 0));
    }

    @Test
    public void theWordFilterDropsListedWords()
    {
        // The dropped word leaves its surrounding spaces behind, hence the double space, and case
        // doesn't matter. Text with no listed word comes back unchanged.
        assertEquals("a  wine with a nice cork", AdMediator.doCensor("a porn wine with a nice cork"));
        assertEquals("Merlot", AdMediator.doCensor("Merlot"));
        assertEquals("Classic Anallo, grassy", AdMediator.doCensor("Classic Anallo, grassy"));
        assertEquals("a  wine", AdMediator.doCensor("a Porn wine"));
    }
}
