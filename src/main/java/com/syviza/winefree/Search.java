/*
 * Collects a search text and category, or a scanned barcode, and starts MySearch with them.
 * onCreate fills the category spinner from a sorted copy of the varietals array and restores the
 * last text and spinner position from default shared preferences. The search button and the
 * keyboard's Go action both call clickSearch, which saves the inputs, maps the chosen label back
 * to its index in the unsorted array and then either shows a prompt or starts MySearch. The
 * barcode button starts a zxing scan whose result arrives in onActivityResult. Tabs and the
 * options menu move between screens.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;

public class Search extends Activity {
	private static final String TAG = Search.class.getName();

	protected static RadioGroup mRadioGroup;
	
	private Spinner chcCategory;
	private EditText txtSearch;

	private AlertDialog myAlertDialog = null;
	private SharedPreferences prefs;
	private AdView mAdView;
	private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * categories keeps the resource order, which defines the index sent to MySearch;
     * listCategories is the sorted order the spinner shows.
     */
    String[] categories = null;
    ArrayList<String> listCategories=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());

		// needed to trace crashes properly
		Crashlytics.setString("activity",TAG);

		//First instantiate the object. 
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.search);
		App.getTheme(this, this.findViewById(R.id.baselayout));

		setListeners();

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		Button btn = findViewById(R.id.btnSearch);
		ImageButton barcode = findViewById(R.id.barcode);

		txtSearch = findViewById(R.id.txtSearch);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default Go handling continue after the search
                // starts.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                	// Handle search 
                	clickSearch();
                }
                return false;
            }
        });
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearch();
			}
		});
						
		barcode.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	IntentIntegrator scanIntegrator = new IntentIntegrator(Search.this);
		    	// Limits the scan intent to the apps IntentIntegrator lists as barcode scanner
		    	// targets.
		    	scanIntegrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
		    	scanIntegrator.initiateScan();
		    } 
		});

        chcCategory = findViewById(R.id.category);
        categories = getResources().getStringArray(R.array.varietals); 
        listCategories = new ArrayList<String>();
        for (int i=0; i<categories.length; i++) {
        	listCategories.add(categories[i]);
        }
        Collections.sort(listCategories);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i=0 ; i<listCategories.size(); i++) {
            dataAdapter.add(listCategories.get(i));
        }
        chcCategory.setAdapter(dataAdapter);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
    	// Defaults are "" and position 0, so the first launch restores nothing.
    	String search=prefs.getString("searchText","");
    	int category=prefs.getInt("searchCategory",0);
    	try {
    		if (!search.equals("")) {
    			txtSearch.setText(search.trim());
    		}
    		if (category!=0) {
    			// This is a position in the sorted list, which matches what saveSearch stored
    			// because the list is sorted the same way each time.
    			chcCategory.setSelection(category);
    		}
    	} catch (Exception e) {
    		Log.e(TAG,"error setting previous search" + e.getMessage());
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled scans and other request codes are ignored; the scanned contents go to MySearch
		// as the "barcode" extra.
		if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				String contents = scanResult.getContents();

				Intent searchintent = new Intent(Search.this, MySearch.class);
				searchintent.putExtra("barcode", contents);
				startActivity(searchintent);
			}
		}
	}

	private void clickSearch() {
		// Inputs are saved before validation, so even an empty search is remembered.
		saveSearch();
		String search = txtSearch.getText().toString().trim();
		String category = chcCategory.getSelectedItem().toString();
		int category_index = 0;
		
		// Spinner labels are sorted, so the index is recovered by label. Example: resource order
		// ["Any", "Merlot", "Cabernet"] shows as ["Any", "Cabernet", "Merlot"]; choosing "Merlot"
		// at position 2 sends index 1. With duplicate labels the last match wins.
		for (int i=0; i<categories.length; i++) {
        	if (category.equals(categories[i])) {
        		category_index=i;
        	}
		}

		// A search is refused only when the text is empty and the chosen label is the first entry
		// of the resource array.
		if (search.equals("") && category_index==0) {
			myAlertDialog = new AlertDialog.Builder(Search.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Wines");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								myAlertDialog.dismiss();
							}
						}
					});
        	// show can throw if the activity's window is gone; the failure is ignored and no
        	// prompt appears.
        	try {
        		myAlertDialog.show();
        	} catch (Exception e) {
        		// ignore
        	}
		} else {
			Intent intent = new Intent(Search.this, MySearch.class);
			intent.putExtra("search", search);
			intent.putExtra("category", Integer.toString(category_index));
			startActivity(intent);
		}
	}

	private void saveSearch() {
		// commit to app preferences
		SharedPreferences.Editor keyValuesEditor = prefs.edit();
		keyValuesEditor.putString("searchText",txtSearch.getText().toString());
		keyValuesEditor.putInt("searchCategory", chcCategory.getSelectedItemPosition());		
		// commit writes synchronously, so the values are stored before MySearch starts.
		keyValuesEditor.commit();
	}	

	/**
	 * The Search tab has no case and falls to default, so tapping it on this screen does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) { // Get the current ID
			case R.id.tab1:
				// Create the intent
				Intent intent1 = new Intent(Search.this, Main.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Start our new intent
				startActivity(intent1);
				break;

			case R.id.tab3:
				// Create the intent
				Intent intent3 = new Intent(Search.this, Wishlist.class);
				intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// Start our new intent
				startActivity(intent3);
				break;

			case R.id.tab4:
				// Create the intent
				Intent intent4 = new Intent(Search.this, Dashboard.class);
				intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Start our new intent
				startActivity(intent4);
				break;
			default:
				break;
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
	 *
	 * Menu options when invoked.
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
        case 2:
    		intent = new Intent(this, Main.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("mode", "exit");
    		startActivity(intent);
    		finish();     		        
            return true;
        }
        return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		// Dismissing on pause keeps the dialog from outliving the activity's window; a failed
		// dismiss is ignored.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception ee) {
			}
		}
	}
}
