/*
 * Shows the user's wine wish list from WishDb, with a count line above the rows and controls for
 * adding, opening and navigating. fillData reads the database into four parallel lists (names,
 * notes, ratings, IDs) and binds a new IconicAdapter that draws each row by index from them. It
 * runs once in onCreate and again after any WishEdit screen returns through onActivityResult, so
 * edits appear on return. Taps on rows, the header image or the floating button open WishEdit.
 * Tabs and the options menu start the other screens.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Wishlist extends AppCompatActivity {

    private static final String TAG = Wishlist.class.getName();
    private ListView mListView;
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;
    /**
     * Passed to getItemsSorted as the sort choice; nothing in this class assigns it, so it stays
     * at 0.
     */
    int intSort;
    String strPassword;
    /**
     * Row IDs as strings, kept in step with matches, arrDetails and arrRatings by index; it stays
     * empty while the intro row is shown.
     */
    ArrayList<String> arrIDs;
    ArrayList<String> matches;
    ArrayList<String> arrDetails;
    ArrayList<String> arrCompleted;
    ArrayList<Float> arrRatings;
    /**
     * True only while the list holds the single intro placeholder row; the adapter then hides the
     * rating bar.
     */
    private boolean bIntro = false;
    TextView selection;
    TextView statView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags crash reports with this class name so they show which screen was open.
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

	    setContentView(R.layout.wishlist);

	    mListView = findViewById(R.id.listv);

	    // Set background according to theme
        RelativeLayout baseLayout = findViewById(R.id.baselayout);
	    App.getListTheme(this, baseLayout);

	    Bundle extras = getIntent().getExtras();
	    // A "mode" of "exit" closes this screen; finish() only schedules the close, so the setup
	    // below still runs.
	    if (extras != null && extras.getString("mode") != null) {
		    if (extras.getString("mode").equals("exit"))
			    finish();
	    }

        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();

        ImageView header = findViewById(R.id.header);

	    // The count text becomes list position 0, so every row's list position is one more than
	    // its index in the data lists.
	    statView = new TextView(this);
	    statView.setGravity(Gravity.CENTER);
	    statView.setTextColor(getResources().getColor(R.color.darkgray));
	    mListView.addHeaderView(statView);

	    fillData();

	    setListeners();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }
        });

        header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
	            createNote();
            }
        });

	    FloatingActionButton add = findViewById(R.id.fab);
	    add.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    createNote();
		    }
	    });

	    // Load the banner ad.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest ad = new AdRequest.Builder().build();
        mAdView.loadAd(ad);


    }

    private void fillData() {

        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        bIntro = false;

        arrIDs = new ArrayList<String>();

        WishDb mDbHelper = new WishDb(this);
        mDbHelper.open();

	    // Get the row count
	    Cursor cc = mDbHelper.getCount();
	    // Each cursor row overwrites the text, so the last row's count wins; only a count of
	    // exactly 1 gets the singular, for example "1 wine" but "3 wines".
	    if (cc.moveToFirst()) {
		    do {
				int nCount = cc.getInt(0);
			    if (nCount == 1)
				    statView.setText(nCount + " wine");
			    else
				    statView.setText(nCount + " wines");
		    } while (cc.moveToNext());
	    }
	    cc.close();

        Cursor cc2 = mDbHelper.getItemsSorted(intSort);

        if (cc2.moveToFirst()) {
            do {
                // Column indexes used here: 0 ID, 1 name, 3 varietal index, 4 year, 5 rating, 8
                // notes.
                String strName = cc2.getString(1);
	            int nVarietal = cc2.getInt(3);
	            int nYear = cc2.getInt(4);
	            String strNotes = cc2.getString(8);
                float fRating = cc2.getFloat(5);

                String[] arrVarietals = getResources().getStringArray(R.array.varietals);

		        // A year of -1 means none, giving "Name Varietal"; otherwise the year leads, for
		        // example 2015, "Estate" and a varietal index of 2 give "2015 Estate " followed by
		        // the third entry of R.array.varietals.
		        if (nYear == -1) {
			        strName = strName + " " + arrVarietals[nVarietal];
		        } else
			        strName = nYear + " " + strName + " " + arrVarietals[nVarietal];

                matches.add(strName);
                arrRatings.add(fRating);

                // Notes of 27 or more characters are cut to their first 25, trimmed and given
                // "..", so a 30-character note shows 25 characters or fewer plus ".."; a note of
                // exactly 26 characters is kept whole.
                if (strNotes.length() > 26) {
                    strNotes = strNotes.substring(0, 25);
                    strNotes = strNotes.trim() + "..";
                }

                arrDetails.add(strNotes);

                arrIDs.add(cc2.getString(0));
            } while (cc2.moveToNext());
        }
        cc2.close();
        mDbHelper.close();

        // With no wines, a single help row fills the list and arrIDs stays empty, which makes
        // onListItemClick open a new wine on any tap; the trailing newlines make the row tall.
        if (matches.size() == 0)
        {
            bIntro = true;
            matches.add("Keep track of your wish list of wines to buy or try.\n\nTap the Plus button to add a wine to your wish list.\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add(0f);
	        statView.setText("");
        }

        // A new adapter is bound on every refresh, backed by the same matches list that was just
        // rebuilt.
        mListView.setAdapter(new IconicAdapter(this));
    }

    private void createNote() {
        Intent i = new Intent(this, WishEdit.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The request code is not checked on return; onActivityResult reloads the list for any
        // result.
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

        // An empty arrIDs means the intro row is showing, so any tap, including one on the header,
        // starts a new wine.
        if (arrIDs.size() == 0)
            createNote();
        else if (position == 0)
            return;
        else {
            // Position 0 is the header view
            String strID = arrIDs.get(position-1);

            // An ID of a single space marks a row with no record, so it opens nothing.
            if (strID.equals(" "))
                return;

            long lngID = Long.parseLong(strID);
	        Intent i = new Intent(this, WishEdit.class);
            // Passing "_id" opens that existing wine in WishEdit, while createNote sends no ID.
            i.putExtra("_id", lngID);
            startActivityForResult(i, ACTIVITY_VIEW);
        }
    }

    private void setListeners() {

	    // Listen for the selected tab
	    TextView tab = findViewById(R.id.tab1);
	    tab.setOnClickListener(onClickListener);
	    tab = findViewById(R.id.tab2);
	    tab.setOnClickListener(onClickListener);
	    tab = findViewById(R.id.tab3);
	    tab.setOnClickListener(onClickListener);
	    tab = findViewById(R.id.tab4);
	    tab.setOnClickListener(onClickListener);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // The item IDs 0, 1 and 2 are the cases matched in onOptionsItemSelected.
	    menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        Intent i;
        switch (item.getItemId()) {
	        case 0:
		        i = new Intent(this, Main.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        // CLEAR_TOP returns to a Main already in the stack and removes the screens above
		        // it, this one included.
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        return true;
	        case 1:
                i = new Intent(this, Settings.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case 2:
                i = new Intent(this, Main.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives "mode" set to "exit", and this screen closes itself as well.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }

        return false;
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		fillData();
	}

    class IconicAdapter extends ArrayAdapter<String> {

        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row; convertView is not reused.
            View row = context.getLayoutInflater().inflate(R.layout.row, null);

            TextView label = row.findViewById(R.id.label);
            TextView details = row.findViewById(R.id.details);
            RatingBar rating = row.findViewById(R.id.list_ratingbar);
            ImageView icon = row.findViewById(R.id.icon);

            // For the intro row the rating bar is hidden whatever the stored rating.
            if (bIntro == true)
                rating.setVisibility(View.INVISIBLE);

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());

            // A stored rating of -1 means unrated and hides the bar.
            if (arrRatings.get(position) == -1)
                rating.setVisibility(View.INVISIBLE);
            else
                rating.setRating(arrRatings.get(position));

            // Position 0 gets no icon here and keeps the one set in the row layout.
            if (position > 0) {
                if (arrIDs.get(position).equals(" "))
                    icon.setImageResource(R.drawable.blank);
                else
                    icon.setImageResource(R.drawable.list);
            }

            return (row);
        }
    }

	/**
	 * Created as a field initialiser, so it exists before onCreate calls setListeners; a single
	 * listener handles all four tabs by view ID.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {

				case R.id.tab1:

					i = new Intent(Wishlist.this, Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					break;

				case R.id.tab2:

					i = new Intent(Wishlist.this, Search.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;

				case R.id.tab3:

					// Starts another instance of this same screen on top of the current one.
					i = new Intent(Wishlist.this, Wishlist.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;

				case R.id.tab4:
					i = new Intent(Wishlist.this, Dashboard.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;


			}
		}
	};
}
