/*
 * Lists the stored wines that match a search passed in the launching intent: a barcode if one is
 * given, otherwise search text, optionally narrowed by a category. fillData picks the query and
 * builds index-aligned name, detail, rating and id lists, which the adapter reads by position.
 * When nothing matches, a single "No matches found" row is shown instead. Tapping a match opens
 * its detail screen for result, and fillData runs again on return so changes show up. The tab bar
 * and the options menu move to the other screens.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MySearch extends AppCompatActivity
{
    /**
     * Display names, index-aligned with arrDetails, arrRatings and arrIDs; the adapter is built on
     * this list.
     */
    ArrayList<String> matches;
    ArrayList<String> arrIDs;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;
    ArrayList<String> arrCompleted;
    int intSort;
    private static final int ACTIVITY_VIEW=2;
    private FirebaseAnalytics mFirebaseAnalytics;

    private AdView mAdView;
    private boolean bIntro = false;
    TextView selection;
    private ListView mListView;
    /**
     * These default to an empty string, so fillData's equals checks never see null when an extra
     * is absent.
     */
    private String strSearch = "";
    private String strBarcode = "";
    private String strCategory = "";
    /**
     * Static, so it is shared by every instance; it is cleared in onPause.
     */
    static boolean bMatch = false;

    String strPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.mysearch);
        this.mListView = findViewById(R.id.listv);
        RelativeLayout baseLayout = findViewById(R.id.baselayout);
        App.getListTheme(this, baseLayout);
        matches=new ArrayList<String>();
        arrDetails=new ArrayList<String>();
        arrRatings=new ArrayList<Float>();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The search text is trimmed, passed through AdMediator.doCensor, and trimmed again
            // before it is queried.
            if (extras.getString("search")!=null)
            {
                strSearch = extras.getString("search");
                strSearch = AdMediator.doCensor(strSearch.trim()).trim();
            }
            // A barcode, when present, takes priority over the search text in fillData.
            if (extras.getString("barcode")!=null)
            {
                strBarcode = extras.getString("barcode");
            }
            if (extras.getString("category")!=null)
            {
                strCategory = extras.getString("category");
            }
        }

        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Runs after the extras are read, because the query choice depends on them.
        fillData();
        setListeners();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemClick(mListView, view, position, id);
            }
        });

    }
    /**
     * Chooses a query from the intent values, then rebuilds every row list and replaces the
     * adapter.
     */
    private void fillData()
    {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIDs = new ArrayList<String>();
        DbAdapter dbHelper = new DbAdapter(this);
        dbHelper.open();
        Cursor m_cursor;
        // A non-empty barcode uses getItemsBarcode. Otherwise, a category of "" or "0" runs the
        // plain search; for example, category "3" with "merlot" calls
        // getItemsSearchCategory("merlot", "3").
        if (strBarcode.equals(""))
        {
            if (strCategory.equals("") || strCategory.equals("0"))
            {
                m_cursor = dbHelper.getItemsSearch(strSearch);
            }
            else
            {
                m_cursor = dbHelper.getItemsSearchCategory(strSearch, strCategory);
            }
        }
        else
        {
            m_cursor = dbHelper.getItemsBarcode(strBarcode);
        }
        if (m_cursor.moveToFirst())
        {
            do
            {
                // Columns are read by position, the same layout Main relies on.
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
                    // Vintage 2015 with name "Reserve" becomes "2015 Reserve"; -1 leaves the name
                    // unchanged.
                    strName = intVintage + " " + strName;
                }
                // Indexes the varietals array directly with the stored varietal.
                strName = strName + " " + values[intVarietal];
                matches.add(strName);

                arrRatings.add(rating);
                if (intDrinkBy > 0)
                {
                    strDisplay = "Drink By: " + intDrinkBy + ". ";
                }

                try
                {
                    // With the limit of -1, "B4```Garage" keeps all four fields and adds
                    // "Location: Garage. "; any exception is logged and the row still builds.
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

                // Values of -1 and 0 add nothing; 1 uses the singular and larger counts use the
                // plural.
                if (intBottles != -1)
                {
                    if (intBottles == 1)
                    {
                        strDisplay = strDisplay + intBottles + " bottle in cellar. ";
                    }
                    else if (intBottles == 0)
                    {

                    }
                    else
                    {
                        strDisplay = strDisplay + intBottles + " bottles in cellar. ";
                    }
                }
                int currency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("currency", 0);

                String[] values2 = getResources().getStringArray(R.array.currency);
                if (fltPrice>0)
                {
                    // For example, 1234.5 is shown as "1,234.50" after the chosen currency symbol.
                    DecimalFormat df = new DecimalFormat("#,###.00");
                    strDisplay = strDisplay + values2[currency] + df.format(fltPrice);
                }

                // Notes longer than 27 characters are cut to 26, trimmed, and followed by "..".
                if (strNotes.length() > 27)
                {
                    str = strDisplay + "\n" + strNotes.substring(0, 26).trim() + "..";
                }
                else
                {
                    str = strDisplay + "\n" + strNotes;
                }
                arrDetails.add(str);
                // Column 0 is the row id later parsed and sent to ItemView.
                arrIDs.add(m_cursor.getString(0));
                } while(m_cursor.moveToNext());
        }
        m_cursor.close();
        dbHelper.close();
        // With no matches, only the display lists get a row; arrIDs stays empty, so taps on the
        // message do nothing.
        if (matches.size() == 0)
        {
            bIntro = true;
            matches.add("No matches found.  Please try a different search.");
            arrDetails.add("");
            arrRatings.add(0f);
        }
        mListView.setAdapter(new IconicAdapter(this));
    }

    /**
     * This list has no header view, so the position indexes arrIDs directly.
     */
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // no wines, no action
        if (arrIDs.size() != 0)
        {
            String strID = arrIDs.get(position);
            // A single-space id opens nothing.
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
     * Builds each row by reading the parallel lists at the given position, inflating a new view on
     * every call.
     */
    class IconicAdapter extends ArrayAdapter<String>
    {
        Activity context;

        IconicAdapter(Activity context)
        {
            super(context, R.layout.row, matches);
            this.context=context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater=context.getLayoutInflater();
            View row=inflater.inflate(R.layout.row, null);
            TextView label = row.findViewById(R.id.label);
            TextView details= row.findViewById(R.id.details);
            RatingBar ratingBar = row.findViewById(R.id.list_ratingbar);
            ImageView icon=row.findViewById(R.id.icon);
            // Hides the bar on the no-match row, whose rating is 0.
            if (bIntro)
            {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            label.setText(matches.get(position));
            details.setText(arrDetails.get(position));
            ratingBar.setRating(arrRatings.get(position));
            // Position 0 keeps the layout's default icon; later rows get the blank icon when no
            // ids were loaded, otherwise the list icon.
            if (position > 0)
            {
                if (arrIDs.size() == 0)
                {
                    icon.setImageResource(R.drawable.blank);
                }
                else
                {
                    icon.setImageResource(R.drawable.list);
                }
            }
            return(row);
        }
    }

    private void setListeners()
    {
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
                // Returns to Main with CLEAR_TOP, removing the screens stacked above an existing
                // Main.
                case R.id.tab1:
                {
                    intent = new Intent(MySearch.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }

                case R.id.tab2:
                {
                    intent = new Intent(MySearch.this, Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }
                case R.id.tab3:
                {
                    intent = new Intent(MySearch.this, Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }

                case R.id.tab4:
                {
                    intent = new Intent(MySearch.this, Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        switch (item.getItemId())
        {
            // Home behaves like tab1.
            case 0:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            // Sends Main the "exit" mode, so Main finishes after the stack above it is cleared.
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
        // Reruns the same query on every return, so a wine edited or removed in ItemView shows its
        // new state.
        fillData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Resets the shared flag whenever this screen leaves the foreground.
        bMatch = false;
    }

    private static final String TAG = MySearch.class.getName();

}
