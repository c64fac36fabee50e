/*
 * Adds or edits one wine in the local collection. onCreate wires the widgets and fills them from
 * intent extras; populateFields then overwrites them from the stored row whenever a row id is
 * known. saveState copies the widget text back into the fields and either updates that row or
 * creates a new one, keeping the new id so later saves update it. Barcode scans and typed codes go
 * to lookupBarcode, which queries the server on a worker thread and hands the reply to the UI
 * thread through a Handler. Sharing and thumbnail loading use the same worker-then-post pattern,
 * passing results through the strReturn, strError and bm fields.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ItemEdit extends Activity {
	private static final String TAG = ItemEdit.class.getName();	
	/**
	 * Working copy of one row's values. populateFields fills these from the cursor and saveState
	 * refills them from the widgets; shareThis and confirmWish read them after a saveState. A
	 * value of -1 in year, quantity, drink-by or price means the widget was blank or could not be
	 * parsed.
	 */
	private int intVarietal;
	private int intYear;
	private int intQty;
	private int intDrinkBy;
	private float fltPrice;
	private float fltRating;
	private String strName;
	private String strItem;
	private String strNote;
	private String strRegion;
	private String strCountry;
	private String strProducer;
	private String strContact;
	private String strPurchased;
	private String strDistributor;
	private String strLocation;
	/**
	 * Null or 0 means the wine has no database row yet. onCreate takes it from saved state or the
	 * "_id" extra, and saveState sets it from the id returned by createNote.
	 */
	private Long mRowId;
	private LinearLayout layoutBarcode;
	private TextView status;
	private TextView txtStatus;
	private TextView txtStatus2;
	private TextView txtBarcode;
	private EditText txtYear;
	private EditText txtName;
	private EditText txtNote;
	private Spinner chcVarietal;
	private EditText txtRegion;
	private EditText txtCountry;
	private EditText txtProducer;
	private EditText txtContact;
	private EditText txtPurchased;
	private EditText txtDistributor;
	private EditText txtLocation;
	private EditText txtPrice;
	private TextView txtPriceLabel;
	private EditText txtDrinkBy;
	private EditText txtQty;
	private RatingBar wine_ratingbar;
	private ScrollView scroller;
	/**
	 * A random UUID is made for each new wine and passed to createNote; for a stored wine it is
	 * read from the row. It is also sent as the puid parameter when sharing.
	 */
	private String puid;
	/**
	 * Stays -1 unless an extra or the row supplies a value; a thumbnail is requested only when it
	 * is greater than 0.
	 */
	private int sku = -1;
	private ProgressDialog myProgressDialog = null;
	/**
	 * Filled just before each server request, with "ID_NOT_FOUND" used if the secure setting
	 * cannot be read.
	 */
	private String Android_ID = "";
	/**
	 * Set once a share finishes, after which the share button acts as a Home button.
	 */
	private boolean bShared = false;
	/**
	 * Barcode text from a scan, the manual entry field or the stored row; saved into the row's
	 * text3 column and sent as the code parameter.
	 */
	private String upc = "";
	/**
	 * Response body written by a worker thread and read by the runnable it posts. Each line read
	 * is appended with a trailing "\n", so readers trim it first.
	 */
	private String strReturn = "";
	private AlertDialog myAlertDialog = null;
	private DbAdapter mDbHelper; 
	/**
	 * True while this screen holds a wine that was not loaded from a row. It decides whether a
	 * save keeps the screen open (adjustNew) and whether scans check for duplicates.
	 */
	private boolean bNew = false;
	/**
	 * Stays empty unless the share request throws; the share result runnable shows it in place of
	 * the success message.
	 */
	private String strError = "";
	/**
	 * categories keeps resource order, and the stored varietal number is an index into it.
	 * listCategories is the sorted copy whose positions match the spinner. Code converts between
	 * the two by comparing strings.
	 */
	String[] categories = null;
	ArrayList<String> listCategories = null;
	/**
	 * Decoded thumbnail, written by the download thread and shown by the runnable it posts; it
	 * stays null if the download or decode fails.
	 */
	private Bitmap bm = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mDbHelper = new DbAdapter(this);
    	this.getWindow().setFormat(PixelFormat.RGBA_8888);     
    	
        // Crash reporting and analytics start before the layout is built, so failures during setup
        // are captured.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        
		// Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    
        
        // Sets the content
    	setContentView(R.layout.item_edit);
    	
        RelativeLayout baselayout = findViewById(R.id.baselayout);
    	App.getTheme(this, baselayout);
    	
        // display the data editing controls
        txtYear = findViewById(R.id.year);
        txtName = findViewById(R.id.name);
        txtNote = findViewById(R.id.note);
        txtRegion = findViewById(R.id.region);
        txtCountry = findViewById(R.id.country);
        txtProducer = findViewById(R.id.producer);
        txtContact = findViewById(R.id.contact);
        txtDrinkBy = findViewById(R.id.drinkby);
        txtLocation = findViewById(R.id.location);
        txtPrice = findViewById(R.id.price);
        txtQty = findViewById(R.id.qty);
        wine_ratingbar = findViewById(R.id.wine_ratingbar);
        txtPurchased = findViewById(R.id.purchased);
        txtDistributor = findViewById(R.id.distributor);
        txtStatus = findViewById(R.id.status);
        txtStatus2 = findViewById(R.id.status2);
        layoutBarcode = findViewById(R.id.layout_barcode);
        txtBarcode = findViewById(R.id.txt_barcode); 
        scroller = findViewById(R.id.scroll);

		// assign the controls
		Button buttonConfirm = findViewById(R.id.confirm);
		Button buttonConfirm2 = findViewById(R.id.confirm2);
		Button buttonDelete = findViewById(R.id.delete);
		Button buttonHome = findViewById(R.id.home);
		Button buttonDrank = findViewById(R.id.drank);
		Button buttonBought = findViewById(R.id.bought);
		ImageButton buttonBarcode = findViewById(R.id.barcode);
		ImageButton buttonBarcodeBulk = findViewById(R.id.barcode_bulk);
		ImageButton buttonPhoto = findViewById(R.id.camera2);
		ImageButton buttonKeypad = findViewById(R.id.keypad);
		Button buttonWish = findViewById(R.id.copywish);  
		Button buttonCopy = findViewById(R.id.copyitem);  

		// controls
		chcVarietal = findViewById(R.id.varietal);
		// The spinner shows the varietals in alphabetical order. A spinner position is therefore
		// not the stored varietal number, and every read or write of the selection must go through
		// a string match.
		categories = getResources().getStringArray(R.array.varietals);
		listCategories = new ArrayList<String>();
		for (int i=0; i<categories.length; i++) {
			listCategories.add(categories[i]);
		}
		Collections.sort(listCategories);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i=0; i<listCategories.size(); i++) {
			adapter.add(listCategories.get(i));
		}
		chcVarietal.setAdapter(adapter);
		
		// set the row to use to populate the data
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");
		if (mRowId == null || mRowId == 0) {
			Bundle extras = getIntent().getExtras(); 
			mRowId = extras != null ? extras.getLong("_id"): null;
			// With no usable id anywhere, this is a new wine. It gets a fresh puid, and only new
			// wines see the bulk-barcode button.
			if (mRowId == null || mRowId == 0) {
				bNew = true;
				puid = UUID.randomUUID().toString();
				buttonBarcodeBulk.setVisibility(View.VISIBLE);
			} else {
				buttonBarcodeBulk.setVisibility(View.INVISIBLE);
			}
			
	        // check if values were sent
			if (extras != null) {
		        // The string "-1" is the blank-year marker and is not shown.
		        if (extras.getString("year") != null && !extras.getString("year").equals("-1")) {
		        	txtYear.setText(extras.getString("year"));
		        }
		        if (extras.getString("name") != null) {
		        	txtName.setText(extras.getString("name"));
		        }
		        // The "category" extra is an index into the unsorted categories array. The loop
		        // finds its sorted position; for example, resources ordered [X, A] with category
		        // "0" give listCategories [A, X] and selection 1. Non-numeric text is logged and
		        // the selection stays unchanged.
		        if (extras.getString("category") != null) {
		        	String strCategory = extras.getString("category");
		        	try {
			        	int intCategory = Integer.parseInt(strCategory.trim());
						for (int i=0; i<listCategories.size(); i++) {
							if (categories[intCategory].equals(listCategories.get(i))) {
								chcVarietal.setSelection(i);
							} 
						}
		        	} catch (NumberFormatException e) {
		        		Log.e(TAG, "NumberFormatException: "+e.getMessage());
		        	}
		        }
		        
		        // If the sku extra does not parse, the exception is swallowed and sku stays -1, so
		        // no thumbnail is fetched.
		        if (extras.getString("sku") != null && !extras.getString("sku").equals("")) {
		        	try {
		        		sku = Integer.parseInt(extras.getString("sku")); 
		        		showThumbnail();
		        	} catch (Exception e) {}
		        }
		        // The "state" extra is put into the country field.
		        if (extras.getString("state") != null && !extras.getString("state").equals("")) {
		        	txtCountry.setText(extras.getString("state"));
		        }
		        if (extras.getString("region") != null && !extras.getString("region").equals("")) {
		        	txtRegion.setText(extras.getString("region"));
		        }
		        if (extras.getString("price") != null && !extras.getString("price").equals("")) {
		        	try {
		        		txtPrice.setText(extras.getString("price")); 
		        	} catch (Exception e) {}
		        }
		        if (extras.getString("description") != null && !extras.getString("description").equals("")) {
		        	txtNote.setText(extras.getString("description")); 
		        }
			}
			
			// hide those action buttons
			buttonDrank.setVisibility(Button.INVISIBLE);
			buttonBought.setVisibility(Button.INVISIBLE);
		}
		
		SharedPreferences prefs = 
 	    	    PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The currency preference is an index into the currency string array, defaulting to 0, the
		// first entry.
		int currency = prefs.getInt("currency",0);
		String[] theCurrency = getResources().getStringArray(R.array.currency);
	    txtPriceLabel = findViewById(R.id.lblPrice);
		txtPriceLabel.setText("Price ("+theCurrency[currency]+"):");
		
		// This runs after the extras are applied, so a stored row's values replace anything the
		// extras put in the same widgets.
		populateFields();
		
        // In this build the photo button only opens an explanatory dialog. Its negative button
        // opens the listing URI through ACTION_VIEW.
        buttonPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
         		myAlertDialog.setIcon(R.drawable.dialog);
         		myAlertDialog.setTitle("Not Available in Free Version");
         		myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\n" +
         				"Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n" +
         				"Note: If you buy the full version, you don't need to re-enter your wines. Just backup your wines from the free version and restore them in the paid version.");
         		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
             		public void onClick(DialogInterface di, int i) {
             			if (myAlertDialog.isShowing()) {
             				myAlertDialog.dismiss(); 
             			}
             		}}); 
         		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
             		public void onClick(DialogInterface di, int i) {
        		        Intent intent = new Intent(Intent.ACTION_VIEW);
        		        intent.setData(Uri.parse("market://details?id=com.syviza.wine"));
        		        startActivity(intent);
             		}}); 
         		myAlertDialog.show();
            }
        });
		
		buttonDrank.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lowers the quantity by one but does nothing for empty text or "0"; "3" becomes
				// "2". Text that is not a number is logged and left as is.
				if (!txtQty.getText().toString().equals("") && !txtQty.getText().toString().equals("0")) {
					try {
						txtQty = findViewById(R.id.qty);
						int q = Integer.parseInt(txtQty.getText().toString())-1;	
						txtQty.setText(Integer.toString(q));
					} catch (Exception e) {
						Log.i(TAG, e.toString());
					}
				}
			}
		});
		
		buttonBought.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty quantity becomes "1"; otherwise the number goes up by one, e.g. "4"
				// becomes "5".
				if (txtQty.getText().toString().equals("")) {
					txtQty.setText("1");
				} else {
					try {
						txtQty = findViewById(R.id.qty);
						int q = Integer.parseInt(txtQty.getText().toString())+1;	
						txtQty.setText(Integer.toString(q));
					} catch (Exception e) {
						Log.i("ItemEdit", e.toString());
					}
				}
			}
		});
		
		// The scanner replies through onActivityResult, which then calls lookupBarcode.
		buttonBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this); 
					integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
			    } catch (Exception e) {
			    	status = findViewById(R.id.status);
			    	status.setText("There was a problem initiating the barcode scan"); 
			    	Log.e(TAG, "error:" +e.getMessage());
			    }
			}
		});
		
        // keypad
		buttonKeypad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switches the manual barcode row between shown and gone, and focuses it and
				// raises the soft keyboard when showing it.
				if (layoutBarcode.getVisibility() == LinearLayout.GONE) {
					layoutBarcode.setVisibility(LinearLayout.VISIBLE);
					txtBarcode.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(txtBarcode, InputMethodManager.SHOW_IMPLICIT);
				} else {
					layoutBarcode.setVisibility(LinearLayout.GONE);
				}
			}
		});
		
		txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// A lookup starts when the field loses focus, using the trimmed text.
				// lookupBarcode ignores codes of four characters or fewer.
				if (!hasFocus) {
					upc = txtBarcode.getText().toString().trim();
					lookupBarcode();
				}
			}
		});
		
		// process the save to database
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			// saveState catches its own errors, so adjustNew still runs after a failed save. This
			// catch covers failures in adjustNew.
			public void onClick(View v) {
		    	try {
		    		saveState();
		    		adjustNew();
		    	} catch (Exception e) {
		    		status = findViewById(R.id.status);
		    		status.setText("There was a problem saving this wine"); 
		    		Log.e(TAG, "error:" +e.getMessage());
		    	}
			}
		});

		// process the save to database
		buttonConfirm2.setOnClickListener(new View.OnClickListener() {
			// Does the same as the first confirm button: save, then either stay for a new wine or
			// return to Main.
			public void onClick(View v) {
		    	try {
		    		saveState();
		    		adjustNew();
		    	} catch (Exception e) {
		    		status = findViewById(R.id.status);
		    		status.setText("There was a problem saving this wine"); 
		    		Log.e(TAG, "error:" +e.getMessage());
		    	}
			}
		});

		// process the delete from database
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			// adjustNew and the share result later replace this listener with Add Another for new
			// wines. That is why the button is disabled until a row exists.
			public void onClick(View v) {
				confirmDelete();
			}
		});
		  
		// move to home screen
		buttonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing Main and drops the activities
				// above it.
				Intent i = new Intent(ItemEdit.this,Main.class);
			    i.putExtra("WithinApp", "true");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		buttonWish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The wish list entry is created only after the user confirms in the dialog.
				confirmWish();
			}
		});
		
		buttonCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving first writes the current wine, updating its row or creating one. Clearing
				// mRowId and making a new puid then makes the next Save create a separate row. For
				// example, editing row 7 and tapping Copy updates row 7, and Save later inserts a
				// new row with a new id.
				saveState();
				mRowId = null;
				puid = UUID.randomUUID().toString();
				bNew = true;
				findViewById(R.id.delete).setEnabled(false);
				txtStatus.setText("Wine copied. Tap Save to save your new wine.");
				txtStatus2.setText("Wine copied. Tap Save to save your new wine.");
				scrollUp();
			}
		});

		buttonBarcodeBulk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bulk screen is started on top of this one, which stays underneath.
				startActivity(new Intent(ItemEdit.this, Bulk.class));
			}
		});

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once shared, the button reads Home and goes there.
				if (bShared) {
					Intent i = new Intent(ItemEdit.this, Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					shareThis();
				}
			}
		});

		findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends whatever the widgets show now; nothing is saved first.
				sendEmail();
			}
		});

		findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends whatever the widgets show now; nothing is saved first.
				sendTweet();
			}
		});
    }
    
    /**
     * Posting defers the scroll until the queued layout work, such as the new status text, has
     * been handled.
     */
    void scrollUp() {
        scroller.post(new Runnable() { 
            public void run() {
        		scroller.fullScroll(View.FOCUS_UP);
            } 
        });
    } 

	private void sendEmail() {
		// The message is the year, name, varietal and rating, then the note after a blank line.
		// For example, year 2015, name "Estate" and rating 1.0 give "\n2015 Estate <varietal>\n1.0
		// star". A rating of 0 adds no rating line.
		String strReview = "\n"+txtYear.getText().toString().trim();
		if (!txtName.getText().toString().trim().equals("")) {
			strReview += " "+txtName.getText().toString().trim();
		}
		// A spinner position indexes the sorted listCategories, the same order the adapter was
		// filled in; a failed lookup just leaves the varietal out.
		int varietal = chcVarietal.getSelectedItemPosition();
		try {
			strReview += " "+listCategories.get(varietal);
		} catch (Exception e) {}
		fltRating = wine_ratingbar.getRating();
		if (fltRating > 0) {
			if (fltRating == 1) {
				strReview += "\n"+fltRating+" star";
			} else {
				strReview += "\n"+fltRating+" stars";
			}
		}
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")) {
			strReview += "\n\n"+strNote+"\n";
		}
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The chooser lists the apps that accept this ACTION_SEND intent with the given type.
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wine Review");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strReview);
		this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	private void sendTweet() {
		// Builds the same text as sendEmail, but without the leading newline, and puts the note on
		// the next line instead of after a blank line.
		String strReview = ""+txtYear.getText().toString().trim();
		if (!txtName.getText().toString().trim().equals("")) {
			strReview += " "+txtName.getText().toString().trim();
		}
		int varietal = chcVarietal.getSelectedItemPosition();
		try {
			strReview += " "+listCategories.get(varietal);
		} catch (Exception e) {}
		fltRating = wine_ratingbar.getRating();
		if (fltRating > 0) {
			if (fltRating == 1) {
				strReview += "\n"+fltRating+" star";
			} else {
				strReview += "\n"+fltRating+" stars";
			}
		}
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")) {
			strReview += "\n"+strNote;
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		PackageManager pm = getPackageManager();
		// Lists the installed activities that accept plain-text ACTION_SEND and launches the one
		// whose class name equals the string compared below, using an explicit component. Once one
		// launches, bTwitter stops further attempts.
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		boolean bTwitter = false;
		for (int i = 0; i < activityList.size() ; i++) {
			if (!bTwitter) {
				ResolveInfo app = activityList.get(i);
				String activityName = app.activityInfo.name;
				if (activityName.equals("com.twitter.android.PostActivity")) {
					try {
		                ActivityInfo ai = app.activityInfo;
		                ComponentName name = new ComponentName(ai.applicationInfo.packageName, ai.name);
		                Intent i1 = new Intent(Intent.ACTION_SEND);
		                i1.addCategory(Intent.CATEGORY_LAUNCHER);
		                // The explicit intent carries NEW_TASK and RESET_TASK_IF_NEEDED, so the
		                // target opens in its own task.
		                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		                i1.setComponent(name);
		                i1.putExtra(android.content.Intent.EXTRA_TEXT, strReview);
		                startActivity(i1);
		                bTwitter = true;
		            }
		            catch (Exception e) { 

		            }
				}
			}
		}

		// The fallback custom actions are tried in order, and each runs only if nothing has
		// launched yet. If none exist, the ActivityNotFoundException is swallowed and nothing
		// visible happens.
		if (!bTwitter) {
			// Try Twidroid
			Intent twidroid = new Intent("com.twidroidpro.SendTweet"); 
	  	  	twidroid.putExtra("com.twidroidpro.extra.MESSAGE", strReview); 
	  	  	twidroid.setType("application/twitter"); 
	  	  	try { 
	  	    	// Request code 1 is not checked in onActivityResult, which only handles the
	  	    	// scanner's request code.
	  	    	startActivityForResult(twidroid, 1); 
	  	    	bTwitter = true;
	  	  	} catch (ActivityNotFoundException e) { 
	  	  	} 
		}
		
		if (!bTwitter) {
			// Try Old Free Twidroid
			Intent twidroidOld = new Intent("com.twidroid.SendTweet"); 
			twidroidOld.putExtra("com.twidroid.extra.MESSAGE", strReview); 
			twidroidOld.setType("application/twitter"); 
			try { 
				startActivityForResult(twidroidOld, 1); 
			} catch (ActivityNotFoundException e) { 
			}
		}
	}

    private void lookupBarcode() {
        // Codes of four characters or fewer are ignored without showing anything. Longer codes
        // show a progress dialog and are written back into the manual field.
        if (upc.length() > 4) {
    		myProgressDialog = new ProgressDialog(this);
    		myProgressDialog.setIcon(R.drawable.barcode);
    		myProgressDialog.setTitle("Looking up barcode");
    		myProgressDialog.setMessage("Contacting wine server...");
    		myProgressDialog.show();
    		txtBarcode.setText(upc);
    		try {
    			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), Secure.ANDROID_ID); 
    		} catch (Exception e) {
    			Android_ID = "ID_NOT_FOUND";
    		}
    		// Create runnable for posting
    		final Handler uiThreadCallback = new Handler();
    		final Runnable runInUIThread = new Runnable() {
    			public void run() {
    				if (myProgressDialog != null && myProgressDialog.isShowing()) {
    					myProgressDialog.dismiss(); 
    				}
    				TextView msg_barcode = findViewById(R.id.msg_barcode);
    				LinearLayout btnMsg = findViewById(R.id.layout_msg_barcode);
    				btnMsg.setVisibility(LinearLayout.VISIBLE);
    				// Trimming removes the trailing newline added to every line read; a body of
    				// "notfound\n" becomes "notfound".
    				strReturn = strReturn.trim();
    				// The reply means the server has no entry for the code. The runnable shows an
    				// add button that sends the current wine name for this code.
    				if (strReturn.equals("notfound")) {
    					msg_barcode.setText("Barcode not found");
    					Button theButton = findViewById(R.id.barcode_add);
    					LinearLayout barcodeAdd = findViewById(R.id.barcode_layout);
    					barcodeAdd.setVisibility(LinearLayout.VISIBLE);
    					theButton.setVisibility(Button.VISIBLE);
    					theButton.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    							txtName = findViewById(R.id.name);	
    							strItem = txtName.getText().toString().trim();
    							// Adding a barcode needs a name, so an empty name only opens the
    							// alert.
    							if (strItem.equals("")) {
    								showAlert();
    							} else {
    								// This reuses the progress dialog created by the enclosing
    								// lookup, which the result runnable dismissed earlier.
    								myProgressDialog.setIcon(R.drawable.barcode);
    								myProgressDialog.setTitle("Adding barcode");
    								myProgressDialog.setMessage("Contacting Wine Server...");
    								myProgressDialog.show();
    								// Create runnable for posting
    								final Handler uiThreadCallback = new Handler();
    								final Runnable runInUIThreadAdd = new Runnable() {
    									public void run() {
    										if (myProgressDialog.isShowing()) {
    											myProgressDialog.dismiss(); 
    										}
    										TextView msg_barcode = findViewById(R.id.msg_barcode);
    										Button theButton = findViewById(R.id.barcode_add);
    										LinearLayout barcodeAdd = findViewById(R.id.barcode_layout);
    										// "nonetwork" is set only when an IOException occurs;
    										// any other reply, including an empty one, is reported
    										// as a successful add.
    										if (strReturn.equals("nonetwork")) {
    											msg_barcode.setText("Unable to connect to server");
    											return;
    										}
    										msg_barcode.setText("Barcode added");
    										barcodeAdd.setVisibility(LinearLayout.GONE);
    										theButton.setVisibility(Button.GONE);
    									}
    								};
    								Thread thread = new Thread() {
    									@Override public void run() {
    										try {
    											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    											String nickname = prefs.getString("nickname","");
    											String code = upc;
    											try {
    												nickname = URLEncoder.encode(nickname, "UTF-8");
    												// strItem is replaced by its URL-encoded form, so
    												// after this it holds encoded text.
    												strItem = URLEncoder.encode(strItem, "UTF-8");
    												code = URLEncoder.encode(upc, "UTF-8");
    											} catch (Exception e) {
    												Log.e("ItemEdit", "decoding error"+nickname+" "+strItem);
    											}
    											// Defined URL  where to send data
    											URL url = new URL(Main.SERVER_URL + "addBarcode?guid="+Android_ID+"&v="+Main.VERSION+"&nickname="+nickname+"&code="+code+"&item="+strItem+"&source=android"); 
    											BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
    											try {
	    											// The body is read only after the stream opened; a
	    											// failure to open goes straight to the catch.
	    											strReturn = "";
	    											String inputLine;
	    											while ((inputLine = in.readLine()) != null) {
	    												strReturn += inputLine+"\n";
	    											}
    											} finally {
    												in.close();
    											}
    										} catch (MalformedURLException e) {
    											Log.i("ItemEdit","malformedexception="+e.getMessage());
    										} catch (IOException e) {
    											Log.i("ItemEdit","ioexception="+e.getMessage());
    											strReturn = "nonetwork";
    										}
    										// Return results to the UI Thread
    										uiThreadCallback.post(runInUIThreadAdd);
    									}
    								}; 
    								thread.start();
    							}
    						}
    					});
    				} else if (strReturn.equals("nonetwork")) {
    					msg_barcode.setText("Unable to connect to server");
    				} else if (strReturn == null || strReturn.equals("null")) {
    					msg_barcode.setText("Wine not found");
    				} else {
    					// Any other reply is taken as a match. The first line is the name, the
    					// second the year and the optional third the varietal number.
    					msg_barcode.setText("Barcode found");
    					txtName = findViewById(R.id.name);
    					// After the trim, a one-line reply has no newline and becomes the name as
    					// a whole. "Ridge\n2012\n3" sets name Ridge, year 2012 and the varietal
    					// whose unsorted index is 3.
    					if (strReturn.indexOf("\n")>0) {
    						String[] strResponse = strReturn.split("\n");
    						txtYear = findViewById(R.id.year);
    						chcVarietal = findViewById(R.id.varietal);
    						if (strResponse != null) {
    							if (strResponse.length>1) {
    								if (strResponse[0] != null) {
    									txtName.setText(strResponse[0]);
    								}
    								if (strResponse[1] != null) {
    									txtYear.setText(strResponse[1]);
    								}
    							} else {
    								txtName.setText(strReturn);
    							}
    							if (strResponse.length>2) {
    								try {
    									int intCategory = Integer.parseInt(strResponse[2].trim());
    									// indexOf turns the unsorted index into the spinner's
    									// sorted position. A non-numeric third line is ignored.
    									chcVarietal.setSelection(listCategories.indexOf(categories[intCategory]));
    								} catch (NumberFormatException e) {
    								}
    							}
    						}
    					} else {
    						txtName.setText(strReturn);
    					}
    				}
    			}
    		};
            // The network request runs off the UI thread. The runnable is posted whether the
            // request succeeded or not, so the progress dialog is always dismissed.
            Thread thread = new Thread() {
    			@Override public void run() {
    				try {
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    					String nickname = prefs.getString("nickname","");
    					String code = upc;
    					try {
    						nickname = URLEncoder.encode(nickname, "UTF-8");
    						code = URLEncoder.encode(upc, "UTF-8");
    					} catch (Exception e) {
    						Log.e("ItemEdit", "encoding error"+nickname);
    					}
    					// Defined URL  where to send data
    					URL url = new URL(Main.SERVER_URL + "barcode?guid="+Android_ID+"&v="+Main.VERSION+"&nickname="+nickname+"&code="+code+"&source=android"); 
    					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
    					try {
	    					strReturn = "";
	    					String inputLine;
	    					while ((inputLine = in.readLine()) != null) {
	    						strReturn += inputLine+"\n";
	    					}
    					} finally {
    						in.close();
    					}
    				} catch (MalformedURLException e) {
    					Log.i("ItemEdit","malformedexception="+e.getMessage());
    				} catch (IOException e) {
    					Log.i("ItemEdit","ioexception="+e.getMessage());
    					// The "nonetwork" marker is what the result runnable looks for to report a
    					// connection failure.
    					strReturn = "nonetwork";
    				}
    				// Return results to the UI Thread
    				uiThreadCallback.post(runInUIThread);
    			}
    		}; 
    		thread.start();
        }
    }
    
    /**
     * A new wine stays on screen after saving, so the user sees confirmation and can add another.
     * An existing wine returns OK, finishes and brings Main to the front.
     */
    private void adjustNew() {
    	if (bNew) {
    		TextView myStatus = findViewById(R.id.status);
    		// The status colour switches between green and blue on every save, so saving again
    		// changes the colour even though the text stays the same.
    		if(myStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
    			myStatus.setTextColor(getResources().getColor(R.color.blue));
    			txtStatus2.setTextColor(getResources().getColor(R.color.blue));
    		} else {
    			myStatus.setTextColor(getResources().getColor(R.color.green));
    			txtStatus2.setTextColor(getResources().getColor(R.color.green));
    		}
    		myStatus.setText("Your wine has been saved");
    		txtStatus2.setText("Your wine has been saved");

			// The delete button gets a new label and listener; it now starts a blank edit screen
			// instead of deleting.
			Button theButton = findViewById(R.id.delete);
			theButton.setEnabled(true);
			theButton.setText("Add Another");
			theButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		addAnother();
				}
			});
    	} else {
			setResult(RESULT_OK);
	    	finish();
	    	Intent i = new Intent(this,Main.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the scanner's request code is handled, and a cancelled scan is ignored.
		// parseActivityResult can still return null, which is checked next.
		if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) { 
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) { 
		    	upc = scanResult.getContents();
				// The duplicate check is done only for new wines: getCountBarcode's first column
				// above 0 means the code is already stored. The user is warned, but the save is
				// not blocked.
				if (bNew) {
					mDbHelper.open();
					Cursor c = mDbHelper.getCountBarcode(upc);
				    if (c.moveToFirst()) {
				        do {
				    		if (c.getInt(0) > 0) {
				    	    	txtStatus.setText("This wine is already in your collection\nSaving will add a duplicate");
				    		}
				        } while (c.moveToNext());
				    }
				    c.close();
				    mDbHelper.close();
				}
				
				// lookupBarcode still applies its more-than-four-characters rule to the scanned
				// code.
				lookupBarcode();
			}
		}
	}
    
    private void showThumbnail() {
    	// The image URL is built from Main.THUMBNAIL_URL plus cache/<sku>.jpg; the download and
    	// decode run on a worker thread.
    	if (sku > 0) {
    		final Handler uiThreadCallback = new Handler();
    		final Runnable runInUIThread = new Runnable() {
    			public void run() {
    				try {
        		        ImageView thumb = findViewById(R.id.thumbnail);
        		        thumb.setVisibility(ImageView.VISIBLE); 
        		        thumb.setImageBitmap(bm);
    				} catch (Exception e) {
       		    		Log.e(TAG, "error:" +e.getMessage());
    				}
    			}
    		};
    		Thread thread = new Thread() {
    			@Override public void run() {
    				try {
    					URL url = new URL(Main.THUMBNAIL_URL + "cache/"+sku+".jpg");
    					URLConnection conn = url.openConnection();
    					conn.connect();
    					InputStream is = conn.getInputStream();
    					try {
	    					BufferedInputStream bis = new BufferedInputStream(is,8196);
	    					// decodeStream returns null for data it cannot decode, leaving bm
	    					// null.
	    					bm = BitmapFactory.decodeStream(bis);
	    					bis.close();
    					} finally {
    						is.close();
    					}
    				} catch (MalformedURLException e) {
    					Log.e(TAG,"malformedexception="+e.getMessage());
    		    		Log.e(TAG, "error:" +e.getMessage());
    				} catch (IOException e) {
    		    		Log.e(TAG, "error:" +e.getMessage());
    				} catch (Exception e) {
    		    		Log.e(TAG,"ioexception="+e.getMessage());
    		    		Log.e(TAG, "error:" +e.getMessage());
    				}
    				// The runnable is posted even after a failure, so the thumbnail view becomes
    				// visible with whatever bm holds.
    				uiThreadCallback.post(runInUIThread);
    			}
    		}; 
    		thread.start();
        }
    }

    /**
     * Shown when Add Barcode is tapped with no wine name.
     */
    private void showAlert() {
		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Wine");
			myAlertDialog.setMessage("Please enter a wine name");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					if (myAlertDialog.isShowing()) {
						myAlertDialog.dismiss(); 
					}
				}}); 
			myAlertDialog.show();
		} catch (Exception e) {
			Log.i("ItemEdit",e.getMessage());
		}
	}

    private void confirmDelete() {
		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Delete");
			myAlertDialog.setMessage("Are you sure you want to delete this wine?");
			
			// Deletes the row with mRowId and returns to Main with CLEAR_TOP. The button is
			// enabled only once an id exists, so a row id is expected here.
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					mDbHelper.open();
					mDbHelper.deleteNote(mRowId);
					mDbHelper.close();
					Intent i1 = new Intent(ItemEdit.this,Main.class);
					i1.putExtra("WithinApp", "true");
					i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i1);
					if (myAlertDialog.isShowing()) {
						try {
							myAlertDialog.dismiss(); 
						} catch (Exception e) {}
					}
				}}); 
			
			myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
				}}); 
			
			myAlertDialog.show();
		} catch (Exception e) {
			Log.i("ItemEdit",e.getMessage());
		}
	}

    private void confirmWish() {
		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Wish List");
			myAlertDialog.setMessage("Copy this wine to your wish list?");
			
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					// saveState runs first so the copied name, varietal, year, rating, note, code
					// and sku match the widgets. The wish entry gets its own random UUID rather
					// than this wine's puid.
					saveState();
					WishDb mDbWish = new WishDb(ItemEdit.this);
					mDbWish.open();
					mDbWish.createNote(strName, UUID.randomUUID().toString(), intVarietal, intYear, fltRating, strNote, upc, sku);
					mDbWish.close();

					Intent i1 = new Intent(ItemEdit.this,Wishlist.class);
					i1.putExtra("WithinApp", "true");
					i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i1);
					if (myAlertDialog.isShowing()) {
						myAlertDialog.dismiss(); 
					}
				}}); 
			
			myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
				}}); 
			
			myAlertDialog.show();
		} catch (Exception e) {
			Log.i("ItemEdit",e.getMessage());
		}
	}

    /**
     * Runs only when there is a row id. It switches the screen to edit mode, loads that row into
     * the fields and widgets, and then starts the thumbnail download if the sku is positive.
     */
    private void populateFields() {
    	try {
	        if (mRowId != null && mRowId != 0) {
				TextView theTextView = findViewById(R.id.header);
				theTextView.setText("Edit Wine");
				
				Button theButton = findViewById(R.id.delete);
		    	theButton.setEnabled(true);

		    	Button theButton2 = findViewById(R.id.drank);
		    	theButton2.setVisibility(Button.VISIBLE);
		    	Button theButton3 = findViewById(R.id.bought);
		    	theButton3.setVisibility(Button.VISIBLE);

    	        mDbHelper.open();
    	        Cursor note = mDbHelper.fetchNote(mRowId);
    	        if (note.moveToFirst()) {
    	            do {
    	                // Producer, contact and barcode are stored in text1, text2 and text3,
    	                // drink-by in int1 and sku in int2.
    	                intYear = note.getInt(note.getColumnIndexOrThrow("year"));
    	                strName = note.getString(note.getColumnIndexOrThrow("name")); 
    	                puid = note.getString(note.getColumnIndexOrThrow("puid")); 
    	                strNote = note.getString(note.getColumnIndexOrThrow("note"));
    	                strRegion = note.getString(note.getColumnIndexOrThrow("region"));
    	                strCountry = note.getString(note.getColumnIndexOrThrow("country"));
    	                fltPrice = note.getFloat(note.getColumnIndexOrThrow("price"));
    	                intQty = note.getInt(note.getColumnIndexOrThrow("quantity"));
    	                intVarietal = note.getInt(note.getColumnIndexOrThrow("varietal"));
    	                fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
    	                strProducer = note.getString(note.getColumnIndexOrThrow("text1")); 
    	                strContact = note.getString(note.getColumnIndexOrThrow("text2")); 
    	                upc = note.getString(note.getColumnIndexOrThrow("text3"));
    	                sku = note.getInt(note.getColumnIndexOrThrow("int2"));
    	                intDrinkBy = note.getInt(note.getColumnIndexOrThrow("int1"));
    	                
    	                if (upc != null && !upc.equals("")) { 
    	                	txtBarcode.setText(upc);
    	                }
    	                
    	                // -1 is the blank-year marker written by saveState.
    	                if (intYear == -1) {
    		                txtYear.setText("");
    	                } else {
    		                txtYear.setText(Integer.toString(intYear));
    	                }
    	                txtName.setText(strName); 
    	                txtNote.setText(strNote);
    	                txtRegion.setText(strRegion); 
    	                txtCountry.setText(strCountry); 
    	                txtProducer.setText(strProducer); 
    	                txtContact.setText(strContact);
    					// The stored varietal is an index into the unsorted categories array; the
    					// loop selects its position in the sorted spinner.
    					for (int i=0; i<listCategories.size(); i++) {
    						if (categories[intVarietal].equals(listCategories.get(i))) {
    							chcVarietal.setSelection(i);
    						} 
    					}
    	                
    	                if (fltPrice > -1) {
    		                // Prices of -1 or less show as blank. The "#.00" pattern gives two
    		                // decimals, and replacing commas keeps a dot in locales that format
    		                // with a comma. For example, 12.5 becomes "12.50".
    		                String price = new DecimalFormat("#.00").format(fltPrice).replace(",", ".");
    		                txtPrice.setText(price); 
    	                } else {
    		                txtPrice.setText("");
    	                }
    	                
    	                if (intQty == -1) {
    		                txtQty.setText(""); 
    	                } else {
    		                txtQty.setText(Integer.toString(intQty)); 
    	                }
    	                
    	                // Drink-by is shown only when positive; saveState writes -1 for blank.
    	                if (intDrinkBy > 0) {
    		                txtDrinkBy.setText(Integer.toString(intDrinkBy));
    	                }
    	                
    	                // The country column holds country, purchased, distributor and location
    	                // separated by backticks. The -1 limit keeps trailing empty parts, so
    	                // "France```" splits into four parts. A value with no backtick gives one
    	                // part and is shown as it is.
    	                String[] data = strCountry.split("`",-1);
    	                if (data != null) {
    	                	if (data.length == 2) {
    	                		strCountry = data[0];
    	                		strPurchased = data[1];
    	                		txtCountry.setText(strCountry);
    	                		txtPurchased.setText(strPurchased);
    	                	} else if (data.length == 3) {
    	                		strCountry = data[0];
    	                		strPurchased = data[1];
    	                		strDistributor = data[2];
    	                		txtCountry.setText(strCountry);
    	                		txtPurchased.setText(strPurchased);
    	                		txtDistributor.setText(strDistributor);
    	                	} else if (data.length == 4) {
    	                		strCountry = data[0];
    	                		strPurchased = data[1];
    	                		strDistributor = data[2];
    	                		strLocation = data[3];
    	                		txtCountry.setText(strCountry);
    	                		txtPurchased.setText(strPurchased);
    	                		txtDistributor.setText(strDistributor);
    	                		txtLocation.setText(strLocation);
    	                	} else {
    	                		txtCountry.setText(strCountry); 
    	                	}
    	                } else {
    	                	txtCountry.setText(strCountry); 
    	                }
    	                
    	                // The do-while handles every row returned, so the widgets end up with the
    	                // values of the last one.
    	                wine_ratingbar.setRating(fltRating);
    	            } while (note.moveToNext());
    	        }
    	        note.close();
    	        mDbHelper.close();
    	        
    	        // The thumbnail download starts after the cursor and database are closed.
    	        if (sku > 0) {
    	        	showThumbnail();
    	        }
    		} else {
		    	// A new wine has no row to delete yet.
		    	Button theButton = findViewById(R.id.delete);
		    	theButton.setEnabled(false);
    		}
        } catch (Exception e) {
			// Any failure while loading is only logged, so the widgets keep whatever was set
			// before it.
			Log.i("ItemEdit",e.getMessage());
        }
    }

    private void shareThis() {
	    // Nothing happens when the name is empty. Otherwise the wine is saved first, so a new wine
	    // gets a row before it is shared.
	    strName = txtName.getText().toString(); 
	    if (!strName.equals("")) {
	    	saveState();
	    	
	    	myProgressDialog = new ProgressDialog(this);
	    	myProgressDialog.setIcon(R.drawable.dialog);
	    	myProgressDialog.setTitle("Sharing Wine");
			myProgressDialog.setMessage("Contacting wine server...");
			// show is wrapped so a failure to display the dialog does not stop the share.
			try {
				myProgressDialog.show();
			} catch (Exception e) {
			}
	    	try {
    	        Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), Secure.ANDROID_ID); 
    	    } catch (Exception e) {
    	    	Android_ID = "ID_NOT_FOUND";
    		}
	    	
	    	// Create runnable for posting
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
	            public void run() {
				    if (myProgressDialog.isShowing()) {
				    	try {
				    		myProgressDialog.dismiss();
				    	} catch (Exception e) {
				    	}
				    }
                	TextView myStatus = findViewById(R.id.status);

					// The colour switches between green and blue each time, so a repeated result
					// is visibly new.
					if(myStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) 
					{
						myStatus.setTextColor(getResources().getColor(R.color.blue));
					} 
					else 
					{
						myStatus.setTextColor(getResources().getColor(R.color.green));
					}
					
					if (strError.equals("")) {
						myStatus.setText("Your rating & note have been shared");
					} else {
						myStatus.setText(strError);
					}
					
					// Once shared, the share button's listener goes to Main instead of sharing
					// again.
					bShared = true;
					Button theButton = findViewById(R.id.share);
					theButton.setText("Home");
					
					if (bNew) {
						theButton = findViewById(R.id.delete);
						theButton.setEnabled(true);
						theButton.setText("Add Another");
						theButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
					    		addAnother();
							}
						});
					}
	            }
	        };
	        
	        // The varietal text is added to the name after saveState, so the stored name is not
	        // affected.
	        String tmpCategory = chcVarietal.getSelectedItem().toString();
	        if (!tmpCategory.trim().equals("")) {
	        	strName += " " + tmpCategory;
	        }
	        
	        // Create thread for posting action
		    Thread thread = new Thread() {
	            @Override public void run() {
	               	try {
	            		try {
	            			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            			String nickname = prefs.getString("nickname","");
	            			String code = upc;
	            			try {
	            				nickname = URLEncoder.encode(nickname, "UTF-8");
	            				// strName and strNote are replaced by their URL-encoded forms, and
	            				// they keep that form until the next saveState.
	            				strName = URLEncoder.encode(strName, "UTF-8");
	            				strNote = URLEncoder.encode(strNote, "UTF-8");
	            				code = URLEncoder.encode(upc, "UTF-8");
	            			} catch (Exception e) {
	            				Log.e("ItemEdit", "decoding error"+nickname+" "+strName+" "+strNote);
	            			}
	            			// Defined URL  where to send data
	            			URL url = new URL(Main.SERVER_URL + "share?guid="+Android_ID+"&puid="+puid+"&source=android&v="+Main.VERSION+"&author="+nickname+"&name="+strName+"&year="+intYear+"&varietal="+intVarietal+"&rating="+fltRating+"&note="+strNote+"&photo=0&code="+code); 
    		        		URLConnection conn = url.openConnection();
    		        		try {
        						// Before connecting, getRequestProperty returns only explicitly
        						// set values, so it is usually null. A "notset
        						// (BRAND/PRODUCT/DEVICE/MODEL)" agent is then built from the
        						// non-null Build fields.
        						String strUserAgent = conn.getRequestProperty("User-Agent");
        						if (strUserAgent == null) {
        							strUserAgent = "";
        							if (Build.BRAND != null) strUserAgent += Build.BRAND;
        							if (Build.PRODUCT != null) strUserAgent += "/"+Build.PRODUCT;
        							if (Build.DEVICE != null) strUserAgent += "/"+Build.DEVICE;
        							if (Build.MODEL != null) strUserAgent += "/"+Build.MODEL;
        							strUserAgent = "notset (" + strUserAgent + ")";
        							conn.setRequestProperty("User-Agent", strUserAgent);
        						}
        					} catch (Exception e) {
        					}
    		        		// Opening the input stream sends the request; the reply body is not
    		        		// read.
    		        		conn.getInputStream(); 
						} catch (MalformedURLException e) {
							strError = "There was a problem sharing this wine";
							Log.e(TAG, "error:" +e.getMessage());
						} catch (IOException e) {
							strError = "There was a problem sharing this wine";
						}
	            	} catch (Exception e) {
	            		// This outer catch covers failures outside the IO catches, such as reading
	            		// preferences, so strError is still set and the UI is told.
	            		strError = "There was a problem sharing this wine";
	            		Log.e(TAG, "error:" +e.getMessage());
	    			}
	            	
					// Return results to the UI Thread
					uiThreadCallback.post(runInUIThread);
		        }
	        }; 
	        thread.start();
	    }
    }

    /**
     * The new instance gets no extras, so its onCreate treats it as a new wine.
     */
    private void addAnother() {
		Intent intent = new Intent(ItemEdit.this, ItemEdit.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
    }
    
    private void saveState() {
    	try {
	        mDbHelper.open();
	        // A blank or non-numeric year becomes -1, and populateFields shows that as blank.
	        try {intYear = Integer.parseInt(txtYear.getText().toString());} catch (Exception e) {intYear = -1;}
	        strName = txtName.getText().toString().trim();
	        strNote = txtNote.getText().toString().trim();
	        strRegion = txtRegion.getText().toString().trim();
	        strCountry = txtCountry.getText().toString().trim();
	        strProducer = txtProducer.getText().toString().trim();
	        strContact = txtContact.getText().toString().trim();
	        strPurchased = txtPurchased.getText().toString().trim();
	        strDistributor = txtDistributor.getText().toString().trim();
	        strLocation = txtLocation.getText().toString().trim();
	        // Country, purchased, distributor and location are joined with backticks into one
	        // column, and populateFields splits them again. For example "France", "", "Shop", ""
	        // becomes "France``Shop`".
	        String strCountryData = strCountry+"`"+strPurchased+"`"+strDistributor+"`"+strLocation;
	        try {
	        	// A comma is accepted as the decimal mark: "12,5" becomes 12.5. Blank or invalid
	        	// text becomes -1.
	        	fltPrice = Float.parseFloat(txtPrice.getText().toString().trim().replace(',', '.'));
			} catch (Exception e) {
				fltPrice = -1;
			}
	        try {intQty = Integer.parseInt(txtQty.getText().toString());} catch (Exception e) {intQty = -1;}
	        try {intDrinkBy = Integer.parseInt(txtDrinkBy.getText().toString());}catch (Exception e){intDrinkBy = -1;}
	        
			String tmpCategory = chcVarietal.getSelectedItem().toString();
			// The spinner text is matched back to its unsorted index, which is the number stored.
			// If nothing matches, intVarietal keeps its previous value.
			for (int i=0; i<categories.length; i++) {
				if(tmpCategory.equals(categories[i])) {
					intVarietal = i;
				} 
			}
	        fltRating = wine_ratingbar.getRating();
	
	        // An existing row is updated in place. Otherwise a row is created with puid, and its
	        // id is kept only when positive, so later saves update that row instead of adding
	        // duplicates.
	        if (mRowId != null && mRowId != 0) {
	           	mDbHelper.updateNote(mRowId, strName, intVarietal, intYear, fltRating, strNote, intQty, fltPrice, strCountryData, strRegion, strProducer, strContact, upc, intDrinkBy, sku);
	        } else {
	        	long id = mDbHelper.createNote(strName, puid, intVarietal, intYear, fltRating, strNote, intQty, fltPrice, strCountryData, strRegion, strProducer, strContact, upc, intDrinkBy, sku);
	            if (id > 0) {
	                mRowId = id;
	            }
	        }
	        mDbHelper.close();
    	} catch (Exception e) {
    		// Any failure is shown in the status line and logged; callers carry on without knowing
    		// the save failed.
    		status = findViewById(R.id.status);
    		status.setText("There was a problem saving this wine"); 
    		Log.e(TAG, "error:" +e.getMessage());
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	try {
    		// Only the row id is saved; onCreate reads it back and populateFields reloads the
    		// row's values.
    		if (mRowId != null) {
    			outState.putLong("_id", mRowId);
    		}
        } catch (Exception e) {
        	Log.i("ItemEdit",e.getMessage());
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, "Home");
		menu.add(Menu.NONE, 1, 0, "Settings");
		menu.add(Menu.NONE, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case 0:
				i = new Intent(ItemEdit.this,Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				return true;
			case 1:
				i = new Intent(ItemEdit.this, Settings.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				return true;
			case 2:
				i = new Intent(ItemEdit.this, Main.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	// Exit brings back Main with a mode of "exit" and also finishes this activity.
		    	i.putExtra("mode","exit");
				startActivity(i);
				finish();
				return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs shown from this activity are closed when it leaves the foreground, so none
		// remain attached to its window; exceptions from dismiss are ignored.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// The same dismissal runs again before destruction, in case a dialog was shown after
		// onPause.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
