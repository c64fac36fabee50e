/*
 * Checks the wine detail screen under Robolectric: what it shows for a stored wine, how its plus
 * and minus buttons change the stored bottle count, and how the arrows and a swipe move to a
 * neighbouring wine. Each test writes wines straight to the database with the shared Screens
 * helpers, then starts a fresh screen for one wine's _id. Moving to another wine is checked only
 * through the intent the screen starts, by reading that intent's _id extra.
 */
package com.syviza.winefree;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest
{
    private static ItemView view(long id)
    {
        return start(ItemView.class, new Intent(RuntimeEnvironment.getApplication(), ItemView.class).putExtra("_id", id));
    }

    /**
     * Clicks an arrow and returns the _id carried by the intent the screen started, or 0 when the
     * extra is absent; getNextStartedActivity also removes that intent from the queue.
     */
    private static long opened(ItemView from, int arrow)
    {
        click(from, arrow);
        return shadowOf(from).getNextStartedActivity().getLongExtra("_id", 0);
    }

    @Test
    public void showsTheWineWithItsValueAndDates()
    {
        // Quantity 3 at price 12.5 gives the combined value 3 × 12.50 = 37.50 checked below, and
        // the title joins year, name and varietal.
        ItemView view = view(addWine("Estate", varietal("Merlot"), 2015, 3.5f, 3, 12.5f));
        assertEquals("2015 Estate Merlot", text(view, R.id.view_title));
        assertEquals(3.5f, ((android.widget.RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);
        String main = text(view, R.id.view_main);
        assertTrue(main, main.contains("3 bottles in cellar"));
        assertTrue(main, main.contains("Price: $12.50\nCombined Value: $37.50"));
        String footer = text(view, R.id.view_footer);
        assertTrue(footer, footer.contains("Created on ") && footer.contains("Last updated "));
        click(view, R.id.edit);
        // The default here is -2, unlike the 0 default on the other side, so a missing extra on
        // either intent can't make the two match.
        assertEquals(view.getIntent().getLongExtra("_id", 0), next(view, ItemEdit.class).getIntent().getLongExtra("_id", -2));
    }

    @Test
    public void plusAndMinusChangeTheBottles()
    {
        // Quantity starts at -1. One plus gives 1 and two minuses leave 0, so the count doesn't go
        // below zero.
        long id = addWine("Estate", 0, -1, -1, -1, -1);
        // A new screen is started for each click, so each click reads the quantity the previous
        // click saved.
        click(view(id), R.id.plus);
        assertEquals(Arrays.asList("1"), wines("quantity"));
        click(view(id), R.id.minus);
        click(view(id), R.id.minus);
        assertEquals(Arrays.asList("0"), wines("quantity"));
    }

    @Test
    public void arrowsWrapAroundTheSortedList()
    {
        // The wines are inserted out of name order, so _id order and name order differ. The arrows
        // follow names and wrap at both ends, so left from Alpha reaches Charlie.
        long b = addWine("Bravo", 0, -1, -1, 1, -1);
        long c = addWine("Charlie", 0, -1, -1, 1, -1);
        long a = addWine("Alpha", 0, -1, -1, 1, -1);
        assertEquals(b, opened(view(a), R.id.right_arrow));
        assertEquals(c, opened(view(a), R.id.left_arrow));
        assertEquals(a, opened(view(b), R.id.left_arrow));
        assertEquals(c, opened(view(b), R.id.right_arrow));
        assertEquals(a, opened(view(c), R.id.right_arrow));
        assertEquals(b, opened(view(c), R.id.left_arrow));
    }

    @Test
    public void aSwipeFromRightToLeftOpensTheNextWine()
    {
        long a = addWine("Alpha", 0, -1, -1, 1, -1);
        long b = addWine("Bravo", 0, -1, -1, 1, -1);
        ItemView view = view(a);
        // All three events share one down time. The finger moves from x 400 to x 100 at the same
        // height within 100 ms, a 300-pixel move to the left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(b, shadowOf(view).getNextStartedActivity().getLongExtra("_id", 0));
    }
}
