/*
 * Exercises the wine editor end to end under Robolectric: adding, loading and saving, changing
 * bottle counts, copying to the cellar or the wish list, deleting after a confirm dialog, and
 * sharing. Each test seeds the database directly or through the screens, then clicks and types. It
 * checks either the stored columns, read through wines, or the next activity started.
 */
package com.syviza.winefree;

import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemEditTest
{
    /**
     * Opens the editor on an existing wine by passing its row id in the _id extra.
     */
    private static ItemEdit edit(long id)
    {
        return start(ItemEdit.class, new Intent(RuntimeEnvironment.getApplication(), ItemEdit.class).putExtra("_id", id));
    }

    @Test
    public void addAWineThenFindItInTheCellar()
    {
        Main main = start(Main.class);
        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        type(edit, R.id.name, "Estate");
        choose(edit, R.id.varietal, "Merlot");
        click(edit, R.id.confirm);
        // After a first save, the delete button becomes Add Another and stays enabled; a later
        // click on it opens a fresh editor.
        assertEquals("Your wine has been saved", text(edit, R.id.status));
        Button another = edit.findViewById(R.id.delete);
        assertTrue(another.isEnabled());
        assertEquals("Add Another", another.getText().toString());
        // blank year, price and bottles are stored as "not given"
        assertEquals(Arrays.asList("-1"), wines("year"));
        assertEquals(-1, Float.parseFloat(wines("price").get(0)), 0);
        assertEquals(Arrays.asList("-1"), wines("quantity"));

        main = start(Main.class);
        assertEquals(Collections.singletonList("Estate Merlot"), rows(main));
        // Position 1 is the first wine, since position 0 is the header row.
        tapRow(main, 1);
        assertEquals("Estate Merlot", text(next(main, ItemView.class), R.id.view_title));
        another.performClick();
        next(edit, ItemEdit.class);
    }

    @Test
    public void editLoadsTheWineAndSaveReturnsHome()
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // The country text packs the country, two middle parts and the location; 2030 is the
        // drink-by, stored in int1.
        long id = db.createNote("Estate", "p1", varietal("Merlot"), 2015, 4, "Dark fruit", 3, 12.5f,
                "France`Shop`Importer`Rack 2", "Bordeaux", "Chateau", "Ann", "", 2030, -1);
        db.close();
        ItemEdit edit = edit(id);
        assertEquals("Edit Wine", text(edit, R.id.header));
        assertEquals("2015", text(edit, R.id.year));
        // A stored price of 12.5 is shown with two decimals.
        assertEquals("12.50", text(edit, R.id.price));
        assertEquals("France", text(edit, R.id.country));
        assertEquals("Rack 2", text(edit, R.id.location));
        assertEquals("2030", text(edit, R.id.drinkby));
        assertEquals("Merlot", ((android.widget.Spinner) edit.findViewById(R.id.varietal)).getSelectedItem());

        type(edit, R.id.name, "Estate Grand");
        // A comma decimal is accepted and stored as 13.5, as checked below.
        type(edit, R.id.price, "13,50");
        // confirm2 saves and leaves for Main, unlike confirm, which keeps the editor open.
        click(edit, R.id.confirm2);
        assertTrue(edit.isFinishing());
        next(edit, Main.class);
        assertEquals(Arrays.asList("Estate Grand"), wines("name"));
        assertEquals(Arrays.asList("2030"), wines("int1"));
        assertEquals(13.5, Float.parseFloat(wines("price").get(0)), 0);
        // The country and location fields are joined back into the same four-part value, so the
        // untouched middle parts survive.
        assertEquals(Arrays.asList("France`Shop`Importer`Rack 2"), wines("country"));
    }

    @Test
    public void drankAndBoughtChangeTheBottles()
    {
        ItemEdit edit = edit(addWine("Estate", 0, -1, -1, 3, -1));
        click(edit, R.id.drank);
        assertEquals("2", text(edit, R.id.qty));
        click(edit, R.id.bought);
        click(edit, R.id.bought);
        assertEquals("4", text(edit, R.id.qty));
        type(edit, R.id.qty, "0");
        // Drank never takes the count below 0.
        click(edit, R.id.drank);
        assertEquals("0", text(edit, R.id.qty));
        type(edit, R.id.qty, "");
        // An empty count is treated as 0, so bought gives 1.
        click(edit, R.id.bought);
        assertEquals("1", text(edit, R.id.qty));
    }

    @Test
    public void copyMakesASecondWine()
    {
        ItemEdit edit = edit(addWine("Estate", 0, 2015, -1, 3, -1));
        // Copy keeps the loaded fields on screen but disables delete. Save then inserts a second
        // wine with its own puid instead of updating the first.
        click(edit, R.id.copyitem);
        assertEquals("Wine copied. Tap Save to save your new wine.", text(edit, R.id.status));
        assertFalse(edit.findViewById(R.id.delete).isEnabled());
        type(edit, R.id.year, "2016");
        click(edit, R.id.confirm);
        assertEquals(Arrays.asList("2015", "2016"), wines("year"));
        assertNotEquals(wines("puid").get(0), wines("puid").get(1));
    }

    @Test
    public void copyToWishListAndDeleteAskFirst()
    {
        long id = addWine("Estate", 0, 2015, 4, 3, -1);
        ItemEdit edit = edit(id);
        click(edit, R.id.copywish);
        // The dialog title shows which action is pending, and confirm accepts it.
        assertEquals("Confirm Wish List", dialogTitle());
        confirm();
        next(edit, Wishlist.class);
        WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
        Cursor c = wish.getItemsAsc();
        assertTrue(c.moveToFirst());
        assertEquals("Estate", c.getString(1));
        // These are WishDb positions: 1 is the name and 4 is the year.
        assertEquals(2015, c.getInt(4));
        // the copy is a wine of its own, so buying it later doesn't make two cellar wines with one id
        assertNotEquals(wines("puid").get(0), c.getString(2));
        c.close();
        wish.close();

        // The same editor is still open, so delete acts on the original cellar wine.
        click(edit, R.id.delete);
        assertEquals("Confirm Delete", dialogTitle());
        confirm();
        next(edit, Main.class);
        assertEquals(Collections.emptyList(), wines("name"));
    }

    @Test
    public void photoAndHomeButtons()
    {
        // Started without an _id, so the editor holds a blank new wine.
        ItemEdit edit = start(ItemEdit.class);
        click(edit, R.id.camera2);
        // The photo button only opens a dialog saying it is not available.
        assertEquals("Not Available in Free Version", dialogTitle());
        click(edit, R.id.home);
        next(edit, Main.class);
    }

    @Test
    public void bulkButtonOpensBulkScan()
    {
        ItemEdit edit = start(ItemEdit.class);
        click(edit, R.id.barcode_bulk);
        next(edit, Bulk.class);
    }

    @Test
    public void emailAndTweetShareTheReview()
    {
        // A fake app is registered to answer plain-text ACTION_SEND, so the tweet button can
        // resolve a target and send to it directly.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.name = "com.twitter.android.PostActivity";
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.applicationInfo = new ApplicationInfo();
        twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        ItemEdit edit = start(ItemEdit.class);
        type(edit, R.id.name, "Estate");
        type(edit, R.id.year, "2015");
        choose(edit, R.id.varietal, "Merlot");
        ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).setRating(4);
        type(edit, R.id.note, "Dark fruit");
        click(edit, R.id.email);
        // Email goes through a chooser that wraps the ACTION_SEND intent, read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The body is a blank line, the title, the rating with one decimal and " stars", another
        // blank line, the note and a closing newline.
        assertEquals("\n2015 Estate Merlot\n4.0 stars\n\nDark fruit\n", email.getStringExtra(Intent.EXTRA_TEXT));

        click(edit, R.id.tweet);
        Intent tweet = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
        // The tweet holds the same content without the blank lines or trailing newline, and goes
        // to the registered component rather than a chooser.
        assertEquals("2015 Estate Merlot\n4.0 stars\nDark fruit", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
