/*
 * Builds one text report of the wine collection in onCreate and shows it in lblStats, below a
 * banner ad. DbAdapter queries run in a fixed sequence, reusing one cursor variable: total count,
 * average rating, cellar list, cellar value, counts by varietal and bottles grouped by drink-by
 * year. A WishDb count is placed after the average. Each section appends to message, and empty
 * results add nothing. Any exception ends the report early: it shows what was built plus the error
 * and closes whatever is still open. Tabs and the options menu route to the other activities in
 * the same way as Settings.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class Stats extends Activity
    {
    /**
     * Used as the Crashlytics activity key and as the log tag.
     */
    private final static String     TAG = Stats.class.getName();
    private FirebaseAnalytics       mFirebaseAnalytics;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.stats);
        App.getTheme(Stats.this, findViewById(R.id.baselayout));
        setListeners();

        // The ads SDK is initialized before the banner loads its first request.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        @SuppressWarnings("UnusedAssignment")
        TextView tv = findViewById(R.id.lblStats);

        // These start as null outside the try, so the catch block can close whichever resources
        // were opened before a failure.
        @SuppressWarnings({"UnusedAssignment", "TryFinallyCanBeTryWithResources"})
        DbAdapter db = null;

        //wines added
        @SuppressWarnings("UnusedAssignment")
        Cursor cursor = null;

        //wish list
        @SuppressWarnings("UnusedAssignment")
        WishDb wishdb = null;

        @SuppressWarnings("UnusedAssignment")
        Cursor wishcursor = null;

        // Reused first for the wine count and then for the wish list count.
        int cnt = 0;

        // message collects the whole report; wishmessage is assigned inside the try before it is
        // appended.
        String message = "", wishmessage;

        try
            {
            db = new DbAdapter(Stats.this);
            db.open();
            // Each row's count is appended, so a one-row result gives "1 wine tracked" for 1 and
            // "3 wines tracked" for 3; an empty cursor adds nothing.
            cursor = db.getCount();

            if (cursor.moveToFirst())
                {
                do
                    {
                    cnt = cursor.getInt(0);
                    if (cnt == 1)
                        {
                        message += cnt + " wine tracked";
                        }
                    else
                        {
                        message += cnt + " wines tracked";
                        }
                    }

                while (cursor.moveToNext());
                }

            // Every query below reuses cursor, so each cursor must be closed before the next
            // assignment; the catch block can only reach the latest one.
            cursor.close();

            //average rating
            cursor = db.getAverage();
            if (cursor.moveToFirst())
                {
                float average = 0;

                do
                    {
                    average = cursor.getFloat(0);
                    // The pattern drops a leading zero and keeps two decimals: 3.456 gives 3.46,
                    // and 0.5 gives .50.
                    message += "\nAverage rating: " + new DecimalFormat("#.00").format(average) + " stars";
                    }

                while (cursor.moveToNext());
                }

            cursor.close();

            //wish list
            wishdb = new WishDb(Stats.this);
            wishdb.open();
            wishcursor = wishdb.getCount();

            // Reset to empty so that a zero wish count adds no wish list line.
            wishmessage = "";

            if (wishcursor.moveToFirst())
                {
                do
                    {
                    cnt = wishcursor.getInt(0);
                    if (cnt > 0)
                        {
                        if (cnt == 1)
                            {
                            wishmessage = "\n\n" + cnt + " wine in your wish list";
                            }
                        else
                            {
                            wishmessage = "\n\n" + cnt + " wines in your wish list";
                            }
                        }
                    }

                while (wishcursor.moveToNext());
                }

            message += wishmessage;

            //close the wish list
            wishcursor.close();
            // The wish database is needed for one query only; db stays open for the cellar queries
            // below.
            wishdb.close();

            // Stored varietal numbers index this array. A value of 0 means none and is not
            // printed, and an index past the end throws, which the catch turns into [Unknown].
            String[] varietals = getResources().getStringArray(R.array.varietals);
            String cellarmessage = "";
            int bottles = 0;

            int drinkBy = 0;

            cursor = db.getCellar();

            if (cursor.moveToFirst())
                {
                do
                    {
                    // Columns are read by position (name, varietal, count, year), so the
                    // query must return them in that order.
                    String cellarname = cursor.getString(0);
                    int cellarvarietal = cursor.getInt(1);
                    int cellarcnt = cursor.getInt(2);
                    int cellaryear = cursor.getInt(3);

                    // Rows without a positive count are skipped and add nothing to the bottle
                    // total.
                    if (cellarcnt > 0)
                        {
                        if (cellaryear > 0)
                            {
                            // A positive year is prefixed to the name, so 2015 with
                            // "Reserve" gives "2015 Reserve".
                            cellarname = cellaryear + " " + cellarname;
                            }

                        if (cellarcnt == 1)
                            {
                            cellarmessage += "\n  1 bottle of " + cellarname;
                            }
                        else
                            {
                            cellarmessage += "\n  " + cellarcnt + " bottles of " + cellarname;
                            }

                        if (cellarvarietal > 0)
                            {
                            try
                                {
                                cellarmessage += " " + varietals[cellarvarietal];

                                }
                            catch (Exception e)
                                {
                                cellarmessage += " [Unknown]";
                                }
                            }

                        // Only counted rows add to the total, so rows of 2 and 3 bottles give "5
                        // bottles in cellar total".
                        bottles += cellarcnt;
                        }
                    }

                while (cursor.moveToNext());
                }

            cursor.close();

            // The list is built apart from message so the total, known only after the loop, can be
            // printed above it; with no counted rows there is no cellar section.
            if (!cellarmessage.equals(""))
                {
                message += "\n\n" + bottles + " bottles in cellar total";
                message += cellarmessage;
                }

            //cellar total value
            cursor = db.getCellarValue();
            // Only the last row's value is kept.
            double cellarValue = 0;

            if (cursor.moveToFirst())
                {
                do
                    {
                    cellarValue = cursor.getFloat(0);
                    }

                while (cursor.moveToNext());
                }

            cursor.close();

            // A zero or negative value leaves this section out.
            if (cellarValue > 0)
                {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Reads the position that Settings saved under currency and uses it to index the
                // same currency array. The symbol is prefixed with no space, and 1234.5 formats as
                // 1,234.50.
                int intCurrency = prefs.getInt("currency", 0);
                String currency[] = getResources().getStringArray(R.array.currency);

                DecimalFormat formatter = new DecimalFormat("#,###.00");
                message += "\n\nTotal Value of Cellar: "+currency[intCurrency]+formatter.format(cellarValue);
                }

            varietals = getResources().getStringArray(R.array.varietals);
            String tracked = "", thisvarietal = "";

            // Rows hold a varietal number and then a count; 0 is labelled Uncategorized, and other
            // numbers are looked up in varietals.
            cursor = db.getTop();

            if (cursor.moveToFirst())
                {
                do
                    {
                    int tracksvarietal = cursor.getInt(0);
                    int trackscnt = cursor.getInt(1);

                    if (tracksvarietal == 0)
                        {
                        if (trackscnt == 1)
                            {
                            tracked += "\n       " + "Uncategorized" + ": " + trackscnt + " wine";
                            }
                        else
                            {
                            tracked += "\n       " + "Uncategorized" + ": " + trackscnt + " wines";
                            }
                        }
                    else
                        {
                        thisvarietal = "";
                        // A failed lookup jumps to the catch before anything is appended, so the
                        // row appears once, as [Unknown] with its count.
                        try
                            {
                            thisvarietal = varietals[tracksvarietal];

                            if (trackscnt == 1)
                                {
                                tracked += "\n       " + thisvarietal + ": " + trackscnt + " wine";
                                }
                            else
                                {
                                tracked += "\n       " + thisvarietal + ": " + trackscnt + " wines";
                                }
                            }
                        catch (Exception e)
                            {
                            tracked += "\n       " + "[Unknown]" + ": " + trackscnt + (trackscnt == 1 ? " wine" : " wines");
                            }
                        }
                    }

                while (cursor.moveToNext());
                }

            // The heading is added only when at least one row produced a line.
            if (!tracked.equals(""))
                {
                message += "\n\nWines Tracked by Varietal";
                message += tracked;
                }

            cursor.close();

            //drink-by
            cursor = db.getDrinkBy();
            // Reset so the cellar list built earlier is not repeated; rows from this query carry a
            // fifth column, the drink-by year.
            cellarmessage = "";
            int thisDrinkBy = 0;
            String theseBottles = "";

            if (cursor.moveToFirst())
                {
                do
                    {
                    String cellarname = cursor.getString(0);
                    int cellarvarietal = cursor.getInt(1);
                    int cellarcnt = cursor.getInt(2);
                    int cellaryear = cursor.getInt(3);
                    thisDrinkBy = cursor.getInt(4);

                    if (cellarcnt > 0)
                        {
                        // A heading is written whenever the year differs from the last counted
                        // row's year, so rows must arrive grouped by year: 2020, 2020, 2022 give
                        // headings before the first and third rows. drinkBy starts at 0, so a
                        // first group with year 0 gets no heading.
                        if (thisDrinkBy != drinkBy)
                            {
                            cellarmessage += "\n\nDrink by: " + thisDrinkBy;
                            }

                        if (cellaryear > 0)
                            {
                            cellarname = cellaryear + " " + cellarname;
                            }

                        theseBottles = "";

                        if (cellarcnt == 1)
                            {
                            theseBottles = "1 bottle";
                            }
                        else
                            {
                            theseBottles = cellarcnt + " bottles";
                            }

                        // Lines read like "2 bottles of 2015 Reserve", followed by the varietal
                        // name when one is set.
                        cellarmessage += "\n  " + theseBottles + " of " + cellarname;

                        if (cellarvarietal > 0)
                            {
                            try
                                {
                                cellarmessage += " " + varietals[cellarvarietal];
                                }
                            catch (Exception e)
                                {
                                cellarmessage += " [Unknown]";
                                }
                            }

                        // Updated only for counted rows, so skipped rows never start a new group.
                        drinkBy = thisDrinkBy;
                        }
                    }

                while (cursor.moveToNext());
                }

            cursor.close();

            // Appended without a section title, because each group carries its own Drink by
            // heading.
            if (!cellarmessage.equals(""))
                {
                message += cellarmessage;
                }

            //close database
            db.close();
            // The text is set only after every query succeeds; a failure goes to the catch
            // instead.
            tv.setText(message);

            }

        catch (Exception e)
            {
            // Shows the partial report with the exception text, logs the message, and closes what
            // is still open; cursor holds only the most recent query's cursor.
            tv.setText(message + "\n\nError loading stats: " + e.toString());
            Log.e(TAG, "error:" + e.getMessage());
            if (cursor != null) cursor.close();
            if (wishcursor != null) wishcursor.close();
            if (wishdb != null) wishdb.close();
            if (db != null) db.close();
            }
        }

    //the menu, similar to tabs at top of the page
    private void setListeners()
        {
        // All four tabs share one listener that switches on the view id; onCreate calls this after
        // the layout exists.
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
        }

    private View.OnClickListener onClickListener = new View.OnClickListener()
        {
        public void onClick(View v)
            {
            Intent intent;
            switch (v.getId())
                {
                case R.id.tab1:
                    intent = new Intent(Stats.this, Main.class);
                    // setFlags replaces all flags and addFlags adds to them, so this order keeps
                    // both NO_ANIMATION and CLEAR_TOP; only the home tab clears back to Main.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;

                case R.id.tab2:
                    intent = new Intent(Stats.this , Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;

                case R.id.tab3:
                    intent = new Intent(Stats.this , Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;

                case R.id.tab4:
                    intent = new Intent(Stats.this , Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }
            }
        };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        // Item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
        }

    // This method is called when a menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        Intent intent;

        switch (item.getItemId())
            {
            case 0:
                intent = new Intent(Stats.this , Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case 1:
                intent = new Intent(Stats.this , Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;

            case 2:
                // Exit returns to Main with CLEAR_TOP and the extra mode set to exit, then
                // finishes this activity.
                intent = new Intent(Stats.this , Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", "exit");
                startActivity(intent);
                finish();
                return true;
            }

        // Any other id returns false so the default handling runs.
        return false;
        }
    }
