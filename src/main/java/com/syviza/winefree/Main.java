/*
 * Shows the user's wine collection as a scrollable list, with a count-and-sort summary header
 * above it, a tab bar, a floating add button and a banner ad. fillData reads the sort and hide
 * preferences loaded in onCreate and rebuilds three parallel lists from the database: display
 * names, detail text and ratings. It also rebuilds a list of row ids, then installs a fresh
 * IconicAdapter that reads all of them by position. fillData runs once on creation and again
 * whenever an activity started for result returns, so edits made elsewhere appear. With no wines,
 * a single intro row is shown instead, and the tapped row position is saved so onResume can scroll
 * back to it.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Main extends AppCompatActivity
{
    private SharedPreferences prefs;
    /**
     * Display names, one per wine row, kept index-aligned with arrDetails and arrRatings; the
     * adapter is built directly on this list.
     */
    ArrayList<String> matches;
    /**
     * Row ids as strings, added in the same order as matches; it stays empty when only the intro
     * row is shown, which onListItemClick uses to detect the empty state.
     */
    ArrayList<String> arrIDs;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;
    ArrayList<String> arrCompleted;
    /**
     * List position restored in onResume from the "selectedmain" preference.
     */
    int intSelected;
    /**
     * Index into the sort_prefs string array from the "sort" preference; also passed to
     * getItemsSorted, and values 7, 8 and 9 add drink and bin lines to each row.
     */
    int intSort;
    /**
     * When 1, fillData uses the hide variants of the count and item queries.
     */
    int intHide;
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_VIEW=2;
    TextView statView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;
    /**
     * True while the list holds only the intro row; the adapter then hides the rating bar.
     */
    private boolean bIntro = false;

    private ListView mListView;
    private InterstitialAd interstitial;
    private InterstitialAd interstitialAd;
    TextView selection;
    /**
     * Taken from the wine.server system property, falling back to the built-in default when the
     * property is unset.
     */
    public static final String SERVER_URL = System.getProperty("wine.server", "http://wineapp.example/wine/a104/");
    public static final String THUMBNAIL_URL = System.getProperty("wine.thumbnails", "http://thumbs.example/wine/");

    String strWithinApp = null;
    String strPassword;
    /**
     * Set in onCreate from the installed package's versionName; keeps "notset" if that lookup
     * throws.
     */
    public static String VERSION = "notset";
    int randomInterstitial = 1;
    private boolean showAd = false;
    private boolean hasShown = false;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, after which window features can no longer be
        // changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try
        {
            // Any failure here is swallowed and VERSION keeps its default.
            VERSION=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(Exception e) {   }
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.main);
        this.mListView = findViewById(R.id.listv);
        RelativeLayout baseLayout = findViewById(R.id.baselayout);
        App.getListTheme(this, baseLayout);
        App.getListDivider(this, mListView);
        this.mListView.setDividerHeight(1);
        // The Exit menu item relaunches this activity with mode "exit" and CLEAR_TOP, which
        // removes the activities above it; finish() then closes this one too. The rest of onCreate
        // still runs, because finish() does not return.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String strType = extras.getString("mode");
            if (strType != null)
            {
                if (strType.equals("exit"))
                {
                    finish();
                }
            }
        }
        // Created before fillData, which only clears them.
        matches=new ArrayList<String>();
        arrDetails=new ArrayList<String>();
        arrRatings=new ArrayList<Float>();
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both default to 0 when never saved.
        intSort = prefs.getInt("sort", 0);
        intHide = prefs.getInt("hide", 0);
        ImageView header = findViewById(R.id.header);
        // Added as a list header, so ListView positions run one ahead of the matches and arrIDs
        // indexes; onListItemClick subtracts one to compensate.
        statView=new TextView(this);
        statView.setGravity(Gravity.CENTER);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        mListView.addHeaderView(statView);
        // Needs statView and the lists above to exist, since it writes into both.
        fillData();
        setListeners();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemClick(mListView, view, position, id);
            }
        });

        header.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                createNote();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                createNote();
            }
        });

        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Rebuilds every row list from the database and replaces the adapter; the count query fills
     * the header text and the item query fills the rows.
     */
    private void fillData()
    {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        bIntro = false;
        // Replaced rather than cleared, so the intro case leaves it empty.
        arrIDs=new ArrayList<String>();
        DbAdapter dbHelper = new DbAdapter(this);
        dbHelper.open();
        int intNumber = 0;
        String strNumber="";
        Cursor m_cursor;
        if (intHide == 1)
        {
            m_cursor = dbHelper.getCountHide();
        }
        else
        {
            m_cursor = dbHelper.getCount();
        }
        // If the count query returns several rows, the last one wins. A count of 1 gives "1 wine";
        // a count of 12 gives "12 wines".
        if (m_cursor.moveToFirst())
        {
            do
            {
                intNumber = m_cursor.getInt(0);
                if (intNumber == 1)
                {
                    strNumber = "1 wine";
                }
                else
                {
                    strNumber = intNumber + " wines";
                }
            } while (m_cursor.moveToNext());
        }
        m_cursor.close();
        // For example, "12 wines, sorted by " followed by the sort_prefs entry at intSort.
        strNumber += ", sorted by " + getResources().getStringArray(R.array.sort_prefs)[intSort];
        statView.setText(strNumber);
        m_cursor = dbHelper.getItemsSorted(intSort, intHide);
        if (m_cursor.moveToFirst())
        {
            do
            {
                // Columns are read by position, so the order of columns in the item query must
                // stay fixed.
                String strName = m_cursor.getString(1);
                int intVarietal=m_cursor.getInt(3);
                int intVintage=m_cursor.getInt(4);
                float rating=m_cursor.getFloat(5);
                String strNotes=m_cursor.getString(8);
                int intBottles = m_cursor.getInt(9);
                int intDrinkBy=m_cursor.getInt(16);
                float fltPrice=m_cursor.getFloat(10);
                String strLocation = m_cursor.getString(11);

                String strDisplay = "";
                String str = "";
                String[] values = getResources().getStringArray(R.array.varietals);
                // intVintage -1 = non vintage
                if (intVintage != -1)
                {
                    // Vintage 2015 with name "Reserve" becomes "2015 Reserve".
                    strName = intVintage + " " + strName;
                }
                // A stored varietal outside the varietals array, such as -1, throws here; the
                // catch leaves the name without a varietal.
                try
                {
                    strName = strName + " " + values[intVarietal];
                }
                catch (Exception e)
                {
                    // may be -1
                }
                matches.add(strName);

                arrRatings.add(rating);
                // A zero or negative drink-by year adds nothing.
                if (intDrinkBy > 0)
                {
                    strDisplay = "Drink By: " + intDrinkBy + ". ";
                }

                // Only sort modes 7, 8 and 9 add columns 13 and 12 and a bin value, each followed
                // by ". ".
                if ((intSort == 7) || (intSort == 8) || (intSort == 9))
                {
                    String strDrink = "";
                    if (! m_cursor.getString(13).equals(""))
                    {
                        strDrink = m_cursor.getString(13) + ". ";
                    }
                    if (! m_cursor.getString(12).equals(""))
                    {
                        strDrink += m_cursor.getString(12) + ". ";
                    }
                    // for bin#, find item in array
                    String strBin = m_cursor.getString(11);
                    // The limit of -1 keeps trailing empty fields, so "B4```" splits into four
                    // parts. For two to four parts, the bin is the first field; any other count
                    // leaves the whole string.
                    String[] strArray = strBin.split("`",-1);
                    if (strArray != null)
                    {
                        if (strArray.length == 2)
                        {
                            strBin = strArray[0];
                        }
                        else if (strArray.length == 3)
                        {
                            strBin = strArray[0];
                        }
                        else if (strArray.length == 4)
                        {
                            strBin = strArray[0];
                        }
                    }
                    if (! strBin.equals(""))
                    {
                        strDrink += strBin + ".";
                    }
                    // The extra line is added only when at least one of the three values was
                    // present.
                    if (! strDrink.trim().equals(""))
                    {
                        strDisplay = strDisplay + "\n" + strDrink;
                    }
                }

                try
                {
                    // The location is the fourth backtick field of the same column and is used
                    // only when there are exactly four fields; "B4```Garage" adds "Location:
                    // Garage. ". Any exception here is logged and the row still builds.
                    String[] strArray = strLocation.split("`",-1);
                    if (strArray != null)
                    {
                        if (strArray.length == 4)
                        {
                            if (! strArray[3].equals(""))
                            {
                                strDisplay = strDisplay + "\nLocation: " + strArray[3] + ". ";
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "error=" + e.getMessage());
                }

                // Values of -1 and 0 add nothing; 1 uses the singular and every other value uses
                // the plural.
                if (intBottles != -1)
                {
                    if (intBottles == 1)
                    {
                        strDisplay = strDisplay + "\n" + intBottles + " bottle in cellar. ";
                    }
                    else if (intBottles == 0)
                    {

                    }
                    else
                    {
                        strDisplay = strDisplay + "\n" + intBottles + " bottles in cellar. ";
                    }
                }
                // The index into the currency symbol array is read again for every row.
                int currency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("currency", 0);

                String[] values2 = getResources().getStringArray(R.array.currency);
                if (fltPrice>0)
                {
                    // The pattern gives 1234.5 as "1,234.50" and 0.5 as ".50", with no leading
                    // zero.
                    DecimalFormat df = new DecimalFormat("#,###.00");
                    strDisplay = strDisplay + values2[currency] + df.format(fltPrice);
                }

                // Notes longer than 27 characters are cut to the first 26, trimmed, and ".." is
                // appended; notes of exactly 27 characters are shown whole.
                if (strNotes.length() > 27)
                {
                    str = strDisplay + "\n" + strNotes.substring(0, 26).trim() + "..";
                }
                else
                {
                    str = strDisplay + "\n" + strNotes;
                }
                arrDetails.add(str);
                // Column 0 holds the row id that ItemView receives as "_id".
                arrIDs.add(m_cursor.getString(0));
            } while(m_cursor.moveToNext());
        }
        m_cursor.close();
        dbHelper.close();
        // Only the display lists get the intro entry; arrIDs stays empty and the header text is
        // cleared.
        if (matches.size() == 0)
        {
            // mark flag, force user to add new note
            bIntro = true;
            matches.add("Track your wine collection along with your personal ratings and notes.\n\nUse the Tools tab on the bottom to access the Stats, Bulk Scan, Backup and other features.\n\nTap the Plus button to add your first wine.\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add(0f);
            statView.setText("");
        }
        mListView.setAdapter(new IconicAdapter(this));
    }

    /**
     * Opens the editor for result, so onActivityResult refills the list when the editor returns.
     */
    private void createNote()
    {
        Intent i = new Intent(this, ItemEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    /**
     * Position 0 is the header row; the wine at matches index k is at position k+1. In the empty
     * state, any tap, including the header, opens the editor instead.
     */
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (arrIDs.size() == 0)
        {
            // force add note when empty
            createNote();
        }
        else if (position == 0)
        {
            // header row opens the stats
            startActivity(new Intent(this, Stats.class));
            return;
        }
        else
        {
            String strID = arrIDs.get(position - 1);
            SharedPreferences.Editor edit = prefs.edit();
            // The clicked position is saved before navigating, so onResume can scroll back to it.
            edit.putInt("selectedmain",  position);
            edit.commit();
            // A row whose id is a single space opens nothing.
            if (! strID.equals(" "))
            {
                long i = Long.parseLong(strID);
                Intent intent = new Intent(this, ItemView.class);
                intent.putExtra("_id", i);
                startActivityForResult(intent, ACTIVITY_VIEW);
                return;
            }
        }
    }

    /**
     * Builds each row from the parallel lists at the adapter position, which does not count the
     * list header.
     */
    class IconicAdapter extends ArrayAdapter<String>
    {
        Activity context;

        IconicAdapter(Activity context)
        {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.row, null);
            TextView label = row.findViewById(R.id.label);
            TextView details = row.findViewById(R.id.details);
            RatingBar ratingBar = row.findViewById(R.id.list_ratingbar);
            ImageView icon = row.findViewById(R.id.icon);
            if (bIntro)
            {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());
            // A stored rating of -1 hides the bar; any other value is drawn.
            if (arrRatings.get(position) == -1)
            {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                ratingBar.setRating(arrRatings.get(position));
            }
            // Position 0 keeps the layout's default icon; later rows get the list icon, or a blank
            // icon for a single-space id.
            if (position > 0)
            {
                if (arrIDs.get(position).equals(" "))
                {
                    icon.setImageResource(R.drawable.blank);
                } else
                {
                    icon.setImageResource(R.drawable.list);
                }
            }
            return (row);
        }
    }

    private void setListeners()
    {
        // tab1 has no case in the listener, so tapping it does nothing on this screen.
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
    }
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            Intent intent;
            switch (view.getId())
            {
                // tab1 is this page, no new screen
                case R.id.tab2:
                {
                    intent = new Intent(Main.this, Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }
                case R.id.tab3:
                {
                    intent = new Intent(Main.this, Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }

                case R.id.tab4:
                {
                    intent = new Intent(Main.this, Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    public void onBackPressed()
    {
        // Finishing before the default back handling closes this screen.
        finish();
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home is this screen, so the click is simply consumed.
            case 0:
                return true;
            case 1:
                Intent i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            // Clears the stack back to Main and passes mode "exit", which onCreate answers by
            // finishing.
            case 2:
                Intent j = new Intent(this, Main.class);
                j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                j.putExtra("mode", "exit");
                startActivity(j);
                finish();
                return true;
        }
        return false;
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refills for every request and result code, including a cancelled edit.
        fillData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume reapplies the divider and scrolls to the saved position. The count includes
        // the header row, and the check keeps the selection inside the list.
        if (mListView != null)
        {
            App.getListDivider(this, mListView);
            this.mListView.setDividerHeight(1);
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            intSelected = prefs.getInt("selectedmain", 0);
            if (intSelected < mListView.getCount())
            {
                mListView.setSelection(intSelected);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Tag used for the Crashlytics activity key and for log output.
     */
    private static final String TAG = Main.class.getName();

}
