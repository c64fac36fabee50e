/*
 * Gives the tests one vocabulary for moving through the app: start a screen, act on its views by
 * id, follow the intent it started to the next screen, answer its dialog, and wait for background
 * work. A started screen isn't run until next() reads its intent and builds it, so a test moves
 * screen by screen in the order a user would. Test data is written and read straight through
 * DbAdapter, which opens and closes a connection on every call.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app's screens the way a user moves between them. */
final class Screens
{
    private Screens()
    {
    }

    static <T extends Activity> T start(Class<T> screen)
    {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent)
    {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and listeners are ready on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that from started last, which must be of the given class, now started. */
    static <T extends Activity> T next(Activity from, Class<T> screen)
    {
        // Reading the intent removes it from the queue, so each started screen can be followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static void click(Activity screen, int id)
    {
        // performClick returns false when the view has no click listener, so this also fails when
        // a button isn't wired.
        assertTrue(screen.findViewById(id).performClick());
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events or focus changes.
     */
    static void type(Activity screen, int id, String text)
    {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void choose(Activity screen, int id, String entry)
    {
        Spinner spinner = screen.findViewById(id);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        // getPosition gives the index of the first equal entry, or -1 when there is none.
        spinner.setSelection(adapter.getPosition(entry));
    }

    /** The rows' first lines, as the list shows them (header rows left out). */
    static List<String> rows(Activity screen)
    {
        ListView list = screen.findViewById(R.id.listv);
        List<String> rows = new ArrayList<>();
        // Starting at the header count skips the header rows, so index 0 of the result is the
        // first data row. Positions passed to tapRow still count the headers.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
        {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    static void tapRow(Activity screen, int position)
    {
        ListView list = screen.findViewById(R.id.listv);
        // Passes no row view and id 0, so the screen's item listener gets only the position.
        list.performItemClick(null, position, 0);
    }

    static AlertDialog dialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String dialogTitle()
    {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void confirm()
    {
        // Idling the main looper runs whatever the button's handler posted before the test goes
        // on.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds; background work gets 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Uses a wall-clock deadline of 10 s. The main looper is drained before every check, so
        // results that background threads post are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 20 ms pause lets background threads make progress between polls.
            Thread.sleep(20);
        }
    }

    static long addWine(String name, int varietal, int year, float rating, int quantity, float price)
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // A random UUID fills the second column so no two rows share that value. Empty strings and
        // -1 fill the fields the tests leave unset.
        long id = db.createNote(name, java.util.UUID.randomUUID().toString(), varietal, year, rating, "", quantity,
                price, "", "", "", "", "", -1, -1);
        db.close();
        return id;
    }

    /** One column of every wine, in _id order. */
    static List<String> wines(String column)
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getItemsAsc();
        List<String> values = new ArrayList<>();
        while (c.moveToNext())
        {
            values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        c.close();
        db.close();
        return values;
    }

    static int varietal(String name)
    {
        String[] varietals = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.varietals);
        // Returns the index in the varietals array, or -1 when the name isn't in it. Tests pass
        // index 0 for a wine with no varietal.
        return java.util.Arrays.asList(varietals).indexOf(name);
    }
}
