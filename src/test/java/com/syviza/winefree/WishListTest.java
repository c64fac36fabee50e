/*
 * Checks the wish list round trip: adding, editing and deleting through Wishlist and WishEdit, and
 * marking a wish bought, which moves it into the cellar database. Screens are followed through the
 * intents they start. Results are checked on the list screen or straight in the databases.
 */
package com.syviza.winefree;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WishListTest
{
    private static int wishCount()
    {
        // Reads the count from the first column of the first row of the cursor that getCount
        // returns.
        WishDb db = new WishDb(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getCount();
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void addEditAndDeleteAWishListWine()
    {
        Wishlist list = start(Wishlist.class);
        // An empty list shows no count text.
        assertFalse(list.statView.getText().length() > 0);
        click(list, R.id.fab);
        WishEdit edit = next(list, WishEdit.class);
        type(edit, R.id.name, "Estate");
        type(edit, R.id.year, "2015");
        choose(edit, R.id.varietal, "Merlot");
        click(edit, R.id.confirm);
        // After adding, the editor stays open and shows a status, so the list is started again to
        // see the wine.
        assertEquals("Added to Wish List", text(edit, R.id.status));

        list = start(Wishlist.class);
        assertEquals("1 wine", list.statView.getText().toString());
        assertEquals(Collections.singletonList("2015 Estate Merlot"), rows(list));
        // Position 1 skips the list's header row, which rows() leaves out but item clicks still
        // count.
        tapRow(list, 1);
        edit = next(list, WishEdit.class);
        assertEquals("Edit Wish List Wine", text(edit, R.id.header));
        assertEquals("Estate", text(edit, R.id.name));
        type(edit, R.id.name, "Estate Grand");
        click(edit, R.id.confirm);
        next(edit, Wishlist.class);
        assertEquals(Collections.singletonList("2015 Estate Grand Merlot"), rows(start(Wishlist.class)));

        // The editor opened from the row carries the wine's _id, which a fresh editor reuses for
        // the delete.
        long id = edit.getIntent().getLongExtra("_id", 0);
        edit = start(WishEdit.class, new Intent(RuntimeEnvironment.getApplication(), WishEdit.class).putExtra("_id", id));
        click(edit, R.id.delete);
        // Delete asks first. confirm presses the positive button and runs its work, after which
        // the editor returns to the list.
        confirm();
        next(edit, Wishlist.class);
        assertEquals(0, wishCount());
    }

    @Test
    public void boughtMovesTheWineToTheCellar()
    {
        WishDb db = new WishDb(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote("Estate", "p1", varietal("Merlot"), 2015, 4, "Try it", "55555555", -1);
        db.close();
        WishEdit edit = start(WishEdit.class, new Intent(RuntimeEnvironment.getApplication(), WishEdit.class).putExtra("_id", id));
        click(edit, R.id.share);
        assertEquals("Confirm Bought", dialogTitle());
        confirm();
        // Buying ends on Main. The wish is removed, and its name, year, note and barcode are
        // copied into the cellar.
        next(edit, Main.class);
        assertEquals(0, wishCount());
        assertEquals(Arrays.asList("Estate"), wines("name"));
        assertEquals(Arrays.asList("2015"), wines("year"));
        assertEquals(Arrays.asList("Try it"), wines("note"));
        assertEquals(Arrays.asList("55555555"), wines("text3"));
    }
}
