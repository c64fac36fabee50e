/*
 * Shows one wine record from the local database as a detail screen: populateFields reads the row
 * through DbAdapter, builds the title, body text and footer, and starts a thumbnail download when
 * the row's int2 column holds a positive value. getPrevNext walks the list in the user's saved
 * sort order to find the neighbouring row ids, which the arrow buttons and horizontal swipes open
 * as new instances of this activity. The plus and minus buttons write the quantity back and close
 * the screen, and a successful return from the edit screen reloads the row. populateFields creates
 * mDbHelper and sets qty and sku, so it must run before getPrevNext and before any quantity
 * update.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ItemView extends Activity {
	
	/**
	 * Id of the row on display, or null when neither the saved state nor the launching intent
	 * supplied one; populateFields does nothing while it is null.
	 */
	private Long mRowId;
	private RatingBar view_ratingbar;
	/**
	 * Quantity read from the current row by populateFields; the quantity buttons derive the new
	 * value from it, and the display treats -1 as no quantity recorded.
	 */
	private int qty = 0;
	/**
	 * Row ids of the neighbours in sorted order, filled by getPrevNext; 0 means not found yet, so
	 * a real row id of 0 cannot be told apart from absent.
	 */
	private long mPrev = 0;
	private long mNext = 0;
	
	String strReturn = "";
	String strTarget = "";
	/**
	 * Written by the download thread in showThumbnail and read by the runnable it posts to the UI
	 * thread.
	 */
	private Bitmap bm = null;	
	
    private static final String TAG = ItemView.class.getName();
    private static final int ACTIVITY_EDIT = 3;
	private DbAdapter mDbHelper;
	private AdView mAdView;
	private GestureDetector gestureDetector;
    private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Fabric.with(this, new Crashlytics());
    	Fabric.with(this, new Answers());
    	Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		
		setContentView(R.layout.item_view);	
		App.getTheme(ItemView.this, findViewById(R.id.baselayout));
        setListeners();
        
		view_ratingbar = findViewById(R.id.view_ratingbar);
		// An id saved by onSaveInstanceState takes priority over the launching intent's extra, so
		// a recreated screen reopens the same row.
		mRowId = (savedInstanceState == null) ? null :
            savedInstanceState.getLong("_id");
		
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id") 
									: null;
		}
		// Must precede getPrevNext, because it creates mDbHelper, which getPrevNext opens.
		populateFields();

		ImageView edit_button = findViewById(R.id.edit);
		ImageView plus_button = findViewById(R.id.plus);
		ImageView minus_button = findViewById(R.id.minus);
		TextView title = findViewById(R.id.view_title);
	    ImageView thumbnail = findViewById(R.id.thumbnail);
		
		edit_button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	editNote();
		        }
		    });		
		plus_button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	plusOne();       	
		        }
		    });		
		minus_button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	minusOne();
		        }
		    });		
		title.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	editNote();
		        }
		    });		
		thumbnail.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	editNote();
		        }
		    });
	
		// Previous / next navigation
		getPrevNext();
		
		ImageView left_arrow = findViewById(R.id.left_arrow);
		ImageView right_arrow = findViewById(R.id.right_arrow);
		
		// Each arrow starts a new ItemView on top of this one instead of reusing it, and turns off
		// the transition animation.
		left_arrow.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {		
		        	Intent i = new Intent();
		        	i.setClass(getBaseContext(), ItemView.class);
		        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        	i.putExtra("_id", mPrev);
		        	startActivity(i);
		        }
		    });		
		right_arrow.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {		
	        	Intent i = new Intent();
	        	i.setClass(getBaseContext(), ItemView.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);        	
	        	i.putExtra("_id", mNext);
	        	startActivity(i);
	        }
	    });	
		
		// Receives every touch through dispatchTouchEvent, so swipes can move between rows.
		gestureDetector = new GestureDetector(this, new MyGestureDetector());

        // display Google Ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
	}
	/**********
	 * minus one *
	 **********/
	private void minusOne(){
		try {
			if(qty > 0){
				mDbHelper.open();
				mDbHelper.updateQty(mRowId, (qty - 1));
				mDbHelper.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "minusOne error" + e.getMessage());
		}
		finish();
	}
		
	/*********
	 * plus one *
	 *********/
	private void plusOne(){
		try {
			if(qty == -1){
				qty = 0;
			}
			mDbHelper.open();
			mDbHelper.updateQty(mRowId, (qty + 1));
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(TAG, "plusOne error" + e.getMessage());
		}
		finish();
	}
	
	/**********************
	 * Previous and Next Row Ids *
	 **********************/
	private void getPrevNext(){
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	        // Uses the same "sort" preference key the list ordering reads, defaulting to 0, so the
	        // neighbours match the order the user sees.
	        int sort = preferences.getInt("sort", 0);  
			
			mDbHelper.open();
		    Cursor mCursor = mDbHelper.getItemsSorted(sort, 0);
		    long first_rowid = 0; 
		    long last_rowid = 0; 
		    long cur_rowid = 0;

		    if (mCursor.moveToFirst()) 
		    {
		        do 
		        {
		        	// The cursor's first column is read as the row id.
		        	cur_rowid = mCursor.getLong(0);	
		        	
		        	// find first
		        	if(first_rowid == 0){
		        		first_rowid = cur_rowid;
		        	}

		        	//find next
		        	if(mPrev != 0 && mNext == 0){
		        		mNext = cur_rowid;
		        	}
		        	// Covers the case where the current row is first, so mPrev is still 0 and the
		        	// check above cannot fire.
		        	if(last_rowid == mRowId && mNext == 0){
		        		mNext = cur_rowid;
		        	}
		        	// find current
		        	if(cur_rowid == mRowId){
		        		mPrev = last_rowid;
		        	}
		        	
		        	last_rowid = mCursor.getLong(0);
		        } 
		        while (mCursor.moveToNext());
		    }
	        if(mNext == 0){
	        	mNext = first_rowid;
	        }
	        if(mPrev == 0){
	        	// After the loop cur_rowid holds the last row, which becomes the previous row of
	        	// the first item.
	        	mPrev = cur_rowid;
	        }
		    mCursor.close();
		    mDbHelper.close();	
		}
	    catch(Exception e){}
	}
	
	/**********
	 * Thumbnail **
	 **********/
	private int sku = -1;
	/**
	 * The Handler is created on the calling UI thread, so the posted runnable runs there and can
	 * touch views. The download runs on a background thread into bm; the runnable is posted even
	 * when an IOException left bm unset, and it then shows the thumbnail view with whatever bm
	 * holds.
	 */
	private void showThumbnail(){
		if(sku > 0){
	        final Handler uiThreadCallback = new Handler();
	        final Runnable runInUIThread = new Runnable() {
	            @Override
	            public void run(){
	                try {
	                	ImageView thumbnail = findViewById(R.id.thumbnail);
	                	thumbnail.setVisibility(View.VISIBLE);
	                	thumbnail.setImageBitmap(bm);
	                } catch (Exception e) {
	                	Log.e(TAG, "error:" + e.getMessage());
	                }
	            }
	        };
	        
			Thread thread =  new Thread() {
			    @Override
			    public void run() {
					try {
				         // The image address is THUMBNAIL_URL followed by "cache/" and the sku
				         // with a ".jpg" suffix.
				         URL url = new URL(Main.THUMBNAIL_URL + "cache/" + sku + ".jpg");
				         URLConnection ucon = url.openConnection();
				         ucon.connect();

				         InputStream is = ucon.getInputStream();
				         // An 8 KB buffer wraps the network stream before decoding.
				         BufferedInputStream bis = new BufferedInputStream(is, 8192);
				         bm = BitmapFactory.decodeStream(bis);
				         bis.close();
				         is.close();
					} catch (MalformedURLException e) {Log.i(TAG, "malformedexception=" + e.getMessage());Log.e(TAG, "error:" + e.getMessage());
					} catch (IOException e) {/*ignore*/}
				    uiThreadCallback.post(runInUIThread);
			    }
			};
			thread.start();
		}
	}
	
	/**********
	 * Edit Note *
	 **********/
	private void editNote() {
        Intent i = new Intent(this, ItemEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("_id", mRowId);
        startActivityForResult(i, ACTIVITY_EDIT);
    }
	
    /**********
     * Populate Fields *
     **********/
    private void populateFields() {
    	
        if (mRowId != null) {
           int name_i, year_i, quantity_i, price_i, rating_i, varietal_i, note_i, region_i, country_i, text1_i, text2_i, int1_i, int2_i, last_update_i, date_created_i;
			long dateCreated = 0;
			long date_modified = 0;
			TextView title = findViewById(R.id.view_title);
			TextView main = findViewById(R.id.view_main);
			TextView footer = findViewById(R.id.view_footer);
			String[] varietalArray = getResources().getStringArray(R.array.varietals);
			mDbHelper = new DbAdapter(this);
			
			mDbHelper.open();
			Cursor mCursor = mDbHelper.fetchNote(mRowId);
			
			if (mCursor.moveToFirst())
			{
				String year_name = "";
				String main_text = ""; 
				do
				{
					year_i = mCursor.getColumnIndexOrThrow("year");
					int year = mCursor.getInt(year_i);
					name_i = mCursor.getColumnIndexOrThrow("name");
					String name = mCursor.getString(name_i);
					varietal_i = mCursor.getColumnIndexOrThrow("varietal");
					int varietal = mCursor.getInt(varietal_i);
					quantity_i = mCursor.getColumnIndexOrThrow("quantity");
					int quantity = mCursor.getInt(quantity_i);
					price_i = mCursor.getColumnIndexOrThrow("price");
					float price = mCursor.getFloat(price_i);
					rating_i = mCursor.getColumnIndexOrThrow("rating");
					float rating = mCursor.getFloat(rating_i);
					qty = quantity;
					note_i = mCursor.getColumnIndexOrThrow("note");
					String note = mCursor.getString(note_i);
					region_i = mCursor.getColumnIndexOrThrow("region");
					String region = mCursor.getString(region_i);
					country_i = mCursor.getColumnIndexOrThrow("country");
					String country = mCursor.getString(country_i);
					text1_i = mCursor.getColumnIndexOrThrow("text1");
					String text1 = mCursor.getString(text1_i);
					text2_i = mCursor.getColumnIndexOrThrow("text2");
					String text2 = mCursor.getString(text2_i);
					int1_i = mCursor.getColumnIndexOrThrow("int1");
					int int1 = mCursor.getInt(int1_i);
					int2_i = mCursor.getColumnIndexOrThrow("int2");
					sku = mCursor.getInt(int2_i);
					last_update_i = mCursor.getColumnIndexOrThrow("last_update");
					date_modified = mCursor.getInt(last_update_i);
					date_created_i = mCursor.getColumnIndexOrThrow("date_created");
					dateCreated = mCursor.getInt(date_created_i);
					
					String footer_text = "";
					String purchased = "";
					String location = "";
					String distributor = "";
					// A year of -1 means none was entered, so the title starts with the name.
					if (year != -1){
						year_name = year + " ";}
					try{
						// A varietal index outside the string array throws, and the title then
						// falls back to the name alone.
						year_name += (name + " " + varietalArray[varietal]);
					}
					catch (Exception e){
						year_name += name;
					}
					// Singular wording for 1, plural for other positive counts; 0 and -1 add no
					// line.
					if (quantity != -1){
						if(quantity == 1){
							main_text += "\n" + quantity + "  bottle in cellar";
						}
						else{
							if(quantity != 0){
								main_text += "\n" + quantity + " bottles in cellar";
							}
						}
					}
					if (!note.equals("")){
						main_text += "\n\n" + note + "\n";}
					// With this pattern 1234.5 formats as "1,234.50"; a value under one, such as
					// 0.5, formats as ".50".
					DecimalFormat df = new DecimalFormat("#,###.00");
					if (price > -1){
				        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
				        // Index into the currency string array chosen in settings, defaulting to
				        // the first entry.
				        int curPos = preferences.getInt("currency", 0);   
						String[] currency = getResources().getStringArray(R.array.currency);
						main_text += "\nPrice: " + currency[curPos] + df.format(price);

						// Example: price 12.5 with 3 bottles adds a combined value of 37.50.
						if(price > 0 && quantity > 0){
							main_text += "\nCombined Value: " + currency[curPos] + df.format((price * quantity));
						}
					}
					if (text1 != null){
						if (!text1.equals("")){
							main_text += "\n" + text1;}
					}
					if (text2 != null){
						if (!text2.equals("")){
							main_text += "\n" + text2;
						}
					}
					if (!region.equals("")){
					 main_text += "\nRegion: " + region;
					}
					// decipher country string
					String[] strArray = country.split("`",-1);
					if(strArray != null){
						if(strArray.length == 2){
							country = strArray[0];
							purchased = strArray[1];
						}
						else if(strArray.length == 3){
							country = strArray[0];
							purchased = strArray[1];
							distributor = strArray[2];
						}
						// country, purchased, distributor, location
						else if(strArray.length == 4){
							country = strArray[0];
							purchased = strArray[1];
							distributor = strArray[2];
							location = strArray[3];
						}
					}

					if (!country.equals("")){
						main_text += "\nState or Country: " + country;
					}
					if (!location.equals("")){
						main_text += "\nLocation: " + location;
					}
					if (int1 > 0){
						main_text += "\nDrink By: " + int1;
					}
					if (!purchased.equals("")){
						main_text += "\nPurchased from: " + purchased;
					}
					if (!distributor.equals("")){
						main_text += "\nDistributor/Importer: " + distributor;
					}
					
					footer_text += "_________________________________________\n";
					// Both timestamps are stored in seconds and multiplied by 1000 for Calendar; 0
					// or less leaves that line out.
					if(dateCreated > 0){
						SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US);
						Calendar calendar1 = Calendar.getInstance();
						calendar1.setTimeInMillis(dateCreated * 1000L);
						footer_text += "Created on " + formatter.format(calendar1.getTime());
					}
					if(date_modified > 0){
						SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US);
						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTimeInMillis(date_modified * 1000L);
						footer_text += "\nLast updated " + formatter.format(calendar2.getTime());
					}
					
					title.setText(year_name);
					view_ratingbar.setRating(rating);
					main.setText(main_text);
					// With no positive sku, the body background depends on orientation: portrait
					// and landscape use different drawables.
					if(sku > 0){
						showThumbnail();
					}
					else{
						LinearLayout item_view_main = findViewById(R.id.item_view_main);
						
						int orientation = getResources().getConfiguration().orientation;
						
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							item_view_main.setBackgroundResource(R.drawable.background);
						}
						else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							item_view_main.setBackgroundResource(R.drawable.blank);
						}
					}
					footer.setText(footer_text);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
			mDbHelper.close(); 
        }
    }
    
    /**
     * All four tabs share one listener, which chooses its target by the clicked view's id.
     */
    private void setListeners() {
		TextView tab1 = findViewById(R.id.tab1);
		TextView tab2 = findViewById(R.id.tab2);
		TextView tab3 = findViewById(R.id.tab3);
		TextView tab4 = findViewById(R.id.tab4);

		tab1.setOnClickListener(onClickListener);
		tab2.setOnClickListener(onClickListener);
		tab3.setOnClickListener(onClickListener);
		tab4.setOnClickListener(onClickListener);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");		
		return true;
	}
	
	/**
	 * Item ids match those given in onCreateOptionsMenu. Home and Exit both clear the stack down
	 * to Main; Exit also passes mode "exit" to Main and finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
			Intent i = new Intent(this, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 1:
			Intent j = new Intent(this, Settings.class);
			j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(j);
			return true;
		case 2:
			Intent k = new Intent(this, Main.class);
			k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			k.putExtra("mode", "exit");
			startActivity(k);
			finish();
			return true;
		}
		return false;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
        case ACTIVITY_EDIT:
	        if(resultCode == RESULT_OK) {
	        	populateFields();
	        }
	        break;
		default:
			break;
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
	        if (mRowId != null){
	            outState.putLong("_id", mRowId);
	        }
        } catch (Exception e) {}
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Swipes anywhere on the screen, the scrolling text included, open the next or previous wine.
		gestureDetector.onTouchEvent(event);
		// The detector sees the event first, and normal dispatch still runs, so buttons and
		// scrolling keep working.
		return super.dispatchTouchEvent(event);
	}

    /**
     * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
     * them.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	private int SWIPE_MIN_DISTANCE = 120;
    	private int SWIPE_THRESHOLD_VELOCITY = 200;
    	private int SWIPE_MAX_OFF_PATH = 200;
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
            try {
                // A fling that drifts more than 200 pixels vertically counts as a scroll, not a
                // swipe. Example: a 150-pixel leftward fling at 300 px/s with 50 pixels of
                // vertical drift opens the next row.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	Intent i = new Intent();
                	i.setClass(getBaseContext(), ItemView.class);
                	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	i.putExtra("_id", mNext);
                	startActivity(i);
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                  && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                	Intent i = new Intent();
                	i.setClass(getBaseContext(), ItemView.class);
                	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	i.putExtra("_id", mPrev);
                	startActivity(i);
                }
            } catch (Exception e) {}
            // Returning false never consumes the fling, so the event stays available to the views
            // underneath.
            return false;
        }
    }
    
	/**
	 * Tab 1 returns to Main with the stack above it cleared; the other tabs open Search, Wishlist
	 * or Dashboard on top of this screen.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
	        public void onClick(View view) {
	            Intent i;

	            switch (view.getId()) {
	        	case R.id.tab1:
	        		i = new Intent(ItemView.this, Main.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(i);
	        		break;
	        	case R.id.tab2:
	        		i = new Intent(ItemView.this, Search.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        		startActivity(i);
	        		break;
	        	case R.id.tab3:
	        		i = new Intent(ItemView.this, Wishlist.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        		startActivity(i);
	        		break;
	        	case R.id.tab4:
	        		i = new Intent(ItemView.this, Dashboard.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);        		
	        		startActivity(i);
	        		break;
	        	default:
	        		break;
	            }				
	        }
	    };	    
}
