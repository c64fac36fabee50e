/*
 * Shows the user's stored wines in a random order and picks one at random. onCreate reads every
 * row from DbAdapter into a label list and into maps keyed by row id, then fills three scrolling
 * rows, each from a fresh shuffle of the labels. Each tap on Pick reshuffles the id list and shows
 * the first id's label and thumbnail. The thumbnail's sku comes from the database and the image is
 * downloaded on a background thread, then handed to the UI thread through a Handler. Tapping the
 * title or thumbnail opens ItemView for whichever id is first at that moment.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.Collections;

public class PickRandom extends Activity  {
	private static final String TAG = PickRandom.class.getName();
	/**
	 * Display labels used only for the scrolling rows; they are shuffled in place, so their order
	 * has no link to ids.
	 */
	private ArrayList<String> items;
	/**
	 * Row ids. Each pick reshuffles this list, and index 0 is the current pick.
	 */
	private ArrayList<Integer> ids;
	/**
	 * Lookups keyed by row id: the label, the value of column 9 and the value of column 2 from the
	 * same cursor row.
	 */
	private SparseArray<String> ids_items, ids_barcodes, ids_puid;
	/**
	 * Holds the result of the latest getSku lookup; -1 until the first pick.
	 */
	int sku=-1;
	/**
	 * Written by the download thread and read by the UI runnable it posts.
	 */
	private Bitmap bm = null;
	private AdView mAdView;
	private FirebaseAnalytics mFirebaseAnalytics;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());

		// needed to trace crashes properly
		Crashlytics.setString("activity",TAG);

		//First instantiate the object. 
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.pick_random);
		App.getTheme(this, this.findViewById(R.id.baselayout));
		setListeners();
		
		items = new ArrayList<String>();
		ids = new ArrayList<Integer>();
		ids_items = new SparseArray<String>();
		ids_puid = new SparseArray<String>();
		ids_barcodes = new SparseArray<String>();
		
		DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();
        Cursor c = mDbHelper.getItems();
        String item;
    	// moveToFirst is false on an empty result, so every collection stays empty and the Pick
    	// button does nothing.
    	if (c.moveToFirst())
    	{
	    	do {
	    		if (c != null) {
	    			item = c.getString(1);
	    			// When column 4 is positive its number is prefixed to the column 1 text, e.g.
	    			// 2005 and "Merlot" give "2005 Merlot".
	    			if (c.getInt(4)>0) item=Integer.toString(c.getInt(4)) + " " + item;
	    			items.add(item);
	    			ids.add(c.getInt(0));
	    			ids_items.put(c.getInt(0), item);
	    			ids_puid.put(c.getInt(0), c.getString(2));
	    			ids_barcodes.put(c.getInt(0), c.getString(9));
	    		}
	    		
	    	} while (c.moveToNext());
    	}
    	c.close();
		mDbHelper.close();
		
        // Reshuffling before each row gives the three rows different orders; the same labels
        // appear in every row.
        Collections.shuffle(items);

		String results2 = "", results3="";
		
		// generate three rows.

		StringBuilder sb = new StringBuilder("");
		for (int j = 0; j < items.size(); j++) {
			// Each label is followed by the separator, including the last, so the text loops
			// cleanly when it scrolls.
			sb.append(items.get(j) + "   |   ");
		}
		
        Collections.shuffle(items);
		for (int j = 0; j < items.size(); j++) {
			results2=results2 + items.get(j) + "   |   ";
		}

        Collections.shuffle(items);
		for (int j = 0; j < items.size(); j++) {
			results3=results3 + items.get(j) + "   |   ";
		}

		// Fill and start the three marquee rows.
		TextView tv1 = findViewById(R.id.MarqueeText);
		tv1.setText(sb);
		TextView tv2 = findViewById(R.id.MarqueeText2);
		tv2.setText(results2);
		TextView tv3 = findViewById(R.id.MarqueeText3);
		tv3.setText(results3);
		// A marquee TextView scrolls only while selected, so each row is selected after its text
		// is set.
		tv1.setSelected(true);
		tv2.setSelected(true);
		tv3.setSelected(true);

        Button b = findViewById(R.id.pick);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// items and ids are filled together, so a non-empty items list guarantees
        		// ids.get(0) exists.
        		if (items.size()>0) {
        			
					// The first element after the shuffle is the pick, e.g. ids [4, 9, 2] shuffled
					// to [9, 2, 4] shows item 9.
					Collections.shuffle(ids);

            		Animation anim = AnimationUtils.loadAnimation(PickRandom.this, R.anim.fadein);
            		TextView ntitle = findViewById(R.id.title);
            		
            		ImageView thumbnail= PickRandom.this.findViewById(R.id.thumbnail);
            		// clear bitmap for new item.
            		thumbnail.setImageResource(R.drawable.blank);
            		showThumbnail(ids_puid.get(ids.get(0)),ids_barcodes.get(ids.get(0)));
            		
            		ntitle.setText(ids_items.get(ids.get(0)));
            		ntitle.startAnimation(anim);
            		thumbnail.startAnimation(anim);
            		
					// The listeners read ids.get(0) at tap time rather than capturing it, so they
					// always open the most recent pick; both are replaced on every pick.
					ntitle.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent viewintent = new Intent(PickRandom.this, ItemView.class);
							viewintent.putExtra("_id", new Long(ids.get(0)));
							startActivity(viewintent);
						}
					});
					thumbnail.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent viewintent = new Intent(PickRandom.this, ItemView.class);
							viewintent.putExtra("_id", new Long(ids.get(0)));
							startActivity(viewintent);
						}
					});
        		}
            }

        });

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        
	}

    /**
     * Looks up the sku for puid on the calling thread and, only when it is positive, starts the
     * download. With no positive sku the thumbnail stays blank.
     */
    private void showThumbnail(String puid, String barcode) {
		try {
		    DbAdapter mDbHelper = new DbAdapter(this);
		    mDbHelper.open();
		    sku=mDbHelper.getSku(puid);
		    mDbHelper.close();

		    if (sku>0) {
		    	// A Handler made without a Looper binds to the calling thread, here the UI thread,
		    	// so the posted runnable can touch views.
		    	final Handler uiThreadCallback = new Handler();
		    	final Runnable runInUIThread = new Runnable() {
		    	    @Override
		    	    public void run() {
		    			try {
			    	    	ImageView thumbnail= findViewById(R.id.thumbnail);
							thumbnail.setVisibility(View.VISIBLE);
							thumbnail.setImageBitmap(bm);
		    			} catch (Exception e) {
		    	    		Log.e(TAG,"error:"+e.getMessage());
		    			}
		    		}
		    	};
		    	// download the cached image off the UI thread, then show it on the UI thread
		    	final int pickSku = sku;
		    	Thread backgroundThread = new Thread() {
		    		@Override
		    	    public void run() {
		    			bm = null;
		    			try {
		    				// The URL uses the sku of this pick, even if another pick follows quickly.
		    				URL imageFile = new URL(Main.THUMBNAIL_URL + "cache/"+pickSku+".jpg");
		    				URLConnection ucon = imageFile.openConnection();
		    				ucon.connect();
		    				InputStream is = ucon.getInputStream();
		    				try {
			    				// Buffered in 8 KB reads for BitmapFactory, which returns null
			    				// rather than throwing when the data is not an image.
			    				BufferedInputStream bis = new BufferedInputStream(is, 8192);
				    			bm = BitmapFactory.decodeStream(bis);
			    				bis.close();
		    				} finally {
		    					// Closes the connection's stream even when reading or decoding
		    					// fails.
		    					is.close();
		    				}
		    			} catch (MalformedURLException e) {
                            Log.i(TAG, "malformedexception="+e.getMessage());
		    	    		Log.e(TAG,"error:"+e.getMessage());
		    			} catch (IOException e) {
                            Log.i(TAG, "ioexception="+e.getMessage());
		    	    		Log.e(TAG,"error:"+e.getMessage());
		    			}
		    			// Posted whether the download succeeded or not; after a failure bm is
		    			// null and the view shows no image.
		    			uiThreadCallback.post(runInUIThread);
		    	    }
		    	};

		    	backgroundThread.start();
		   }
		} catch (Exception e) {
			Log.e(TAG, "error:" + e.getMessage());
    	}
    }

	/**
	 * Bottom tab bar. Home clears activities above an existing Main instead of stacking a new one;
	 * the other tabs start a new screen without a transition.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		 public void onClick(View v) {
		  Intent viewintent;

		  switch (v.getId()) { // Get the current ID
		   case R.id.tab1:
			// Create the intent
			viewintent = new Intent(PickRandom.this,
			  Main.class);
			viewintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			viewintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Start our new intent
			startActivity(viewintent);
			break;
		    case R.id.tab2:
		     // Create the intent
		     viewintent = new Intent(PickRandom.this,
		       Search.class);
		     viewintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Start our new intent
		     startActivity(viewintent);
		     break;

		    case R.id.tab3:
		     // Create the intent
		     viewintent = new Intent(PickRandom.this,
		       Wishlist.class);
		     viewintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Start our new intent
		     startActivity(viewintent);
		     break;
		    case R.id.tab4:
		     // Create the intent
		     viewintent = new Intent(PickRandom.this,
		       Dashboard.class);
		     viewintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Start our new intent
		     startActivity(viewintent);
		     break;
		   default: break;
		  }
		 }
		};

		private void setListeners() {
		 TextView tab1 = findViewById(R.id.tab1);
		 tab1.setOnClickListener(onClickListener);

		 TextView tab2 = findViewById(R.id.tab2);
		 tab2.setOnClickListener(onClickListener);

		 TextView tab3 = findViewById(R.id.tab3);
		 tab3.setOnClickListener(onClickListener);

		 TextView tab4 = findViewById(R.id.tab4);
		 tab4.setOnClickListener(onClickListener);
		}

	/**
	 * Item ids 0 to 2 are the cases handled by onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Home and Settings menu items
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");

		// Quit menu item
		menu.add(0, 2, 0, "Exit");

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles option menu item presses
		int id = item.getItemId();
		Intent intent;
		switch (id) {
		case 0:
			// Create the intent
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Start our new intent
			startActivity(intent);
			return true;
        case 1:
    		intent = new Intent(this, Settings.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);          
            return true;
        // Exit returns to Main with a "mode" extra of "exit" and finishes this screen.
        case 2:
    		intent = new Intent(this, Main.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("mode", "exit");
    		startActivity(intent);
    		finish();
            return true;
        }
        // Unhandled ids return false so the default menu handling still runs.
        return false;

	}
    @Override
    protected void onResume() {
  	  super.onResume();
  	  
		try {
			// Only the first row is rebuilt on resume, from a new shuffle; the null check guards
			// use before onCreate has filled the list.
			if (items != null) {
		        Collections.shuffle(items);

				String results = "";
				for (int i = 0; i < items.size(); i++) {
					results=results + items.get(i) + "   |   ";
				}
				TextView tv1 = findViewById(R.id.MarqueeText);
				tv1.setText(results);
			}
		} catch (Exception e) {
			Log.e(TAG,"error in PickRandom"); 
		}
  	  }
}
