/*
 * Runs the screen for adding or editing one wish-list wine, stored through WishDb, with barcode
 * lookup and a thumbnail fetched from the wine server. onCreate decides whether the entry is new
 * or existing, using saved state first and then intent extras. It prefills fields from the extras,
 * then lets populateFields overwrite them from the stored row. Network work runs on plain threads
 * that write shared fields (strReturn, bm) and then post a Runnable through a Handler made on the
 * UI thread, which reads those fields and updates views. Saving must run saveState before
 * adjustNew, because saveState assigns mRowId for a new row.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class WishEdit extends Activity {

    private TextView status;
    private EditText txtYear;
    private EditText txtName;
    private EditText txtNote;
    private RatingBar wine_ratingbar;
    private Spinner chcVarietal;  
    private ProgressDialog myProgressDialog = null;
    private String strName;
    private String strNote;
    private String strItem;
    private float fltRating;
    private int intYear;
    private int intVarietal;
    /**
     * Thumbnail number stored in the row's "int1" column; -1 means none, and only values above 0
     * trigger showThumbnail.
     */
    private int sku;
    /**
     * Row identifier passed to createNote: a random UUID for a new entry, or read from the stored
     * row by populateFields.
     */
    private String puid;
    /**
     * Written by the thumbnail thread and read by the Runnable it posts to the UI thread.
     */
    private Bitmap bm = null;
    private static final String TAG = WishEdit.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Database row id; null or 0 means the entry has not been saved yet.
     */
    private Long mRowId;
    private WishDb mDbHelper;
    private String Android_ID = "";
    /**
     * Holds the server response body, with each line followed by "\n", or the sentinel
     * "nonetwork"; written by worker threads and read by the posted Runnables.
     */
    private String strReturn;
    private String upc;
    private AlertDialog myAlertDialog = null;
    /**
     * True when the screen opened without a row id; it is never reset, so every later confirm on
     * this screen goes through the "Added" branch of adjustNew.
     */
    private boolean bNew = false;
    /**
     * Varietal names in resource order; the stored varietal value is an index into this array, not
     * a spinner position.
     */
    String [] categories = null;
    /**
     * The same names sorted alphabetically; spinner positions follow this order.
     */
    ArrayList<String> listCategories = null;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        upc = "";
        sku = -1;
        strReturn = "";
        mDbHelper = new WishDb(this); 
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString( "activity" , WishEdit.TAG );
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.wish_edit);
        RelativeLayout relativeLayout = findViewById(R.id.baselayout);
        App.getTheme(this,relativeLayout);
          	
        txtYear = findViewById(R.id.year);
        txtName = findViewById(R.id.name);
        txtNote = findViewById(R.id.note);
        wine_ratingbar =findViewById(R.id.wine_ratingbar);
        Button confirmButton = findViewById(R.id.confirm);
        Button delButton = findViewById(R.id.delete);
        Button shrButton = findViewById(R.id.share);
        ImageButton btnBarcode = findViewById(R.id.barcode);
        chcVarietal = findViewById(R.id.varietal);
        // Spinner positions and stored indices differ: with resource order [Merlot, Cabernet] the
        // sorted list is [Cabernet, Merlot], so stored index 0 (Merlot) is shown at position 1.
        categories = getResources().getStringArray(R.array.varietals);
        listCategories = new ArrayList<String>();
        for(int i = 0; i < categories.length; i++) {
            listCategories.add(categories[i]);
        }
        Collections.sort(listCategories);
        ArrayAdapter<String> chcVarietalArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        chcVarietalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < listCategories.size(); i++) {
            chcVarietalArrayAdapter.add(listCategories.get(i));
        }
        chcVarietal.setAdapter(chcVarietalArrayAdapter);
        // After recreation the id saved by onSaveInstanceState is used; a missing key reads as 0,
        // which falls through to the intent extras.
        mRowId = (savedInstanceState == null) ? null :
            Long.valueOf(savedInstanceState.getLong("_id"));
        if(mRowId == null || mRowId == 0L) {
            Bundle extras = getIntent().getExtras();
            // getLong returns 0 when the extra is absent, so 0 is treated like null, meaning a new
            // entry.
            mRowId = extras != null ? extras.getLong("_id")
                                          : null;
            if(mRowId == null || mRowId == 0L) {
            	bNew = true;
            	puid = UUID.randomUUID().toString();
            }
            if(extras != null) {
	  			if(extras.getString("year") != null) {
	  				// "-1" is the no-year sentinel, so the year field stays empty.
	  				if (!extras.getString("year").equals("-1")) {
	  					txtYear.setText(extras.getString("year"));
	  				}
	 			}
	  			if(extras.getString("name") != null) {
	  				txtName.setText(extras.getString("name"));
	 			}
	  			if(extras.getString("category") != null) {
	  				String strCategory = extras.getString("category");
	  				try {
	            		// The category extra is an index into the unsorted resource array; the
	            		// loop finds that name's position in the sorted spinner list.
	            		int intCategory = Integer.parseInt(strCategory.trim());
	            		for(int i = 0; i < listCategories.size(); i++) {
	    					if(categories[intCategory].equals(listCategories.get(i))){
		      	  	    		chcVarietal.setSelection(i);
		      	  	    	}
	    				}
	            	} catch(NumberFormatException e){
	            		Log.e(TAG, "NumberFormatException: " + e.getMessage());					
	            	}
	 			}
	  			if(extras.getString("sku") != null && !extras.getString("sku").equals("")) {
					try {
						// If parsing fails, the exception is swallowed and sku stays -1, so no
						// thumbnail is fetched.
						sku = Integer.parseInt(extras.getString("sku"));
						showThumbnail();
					} catch (Exception e) {
					}
	  			}
	  			if(extras.getString("description") != null && !extras.getString("description").equals("")) {
					txtNote.setText(extras.getString("description"));
	 			}
	  			if(extras.getString("upc") != null && !extras.getString("upc").equals("")) {
	  				upc = extras.getString("upc");
	 			}
			}
      	}
        // Runs after the extras prefill, so for an existing row the database values replace
        // anything the extras set.
        populateFields();
        btnBarcode.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				try {
			    	IntentIntegrator integrator = new IntentIntegrator(WishEdit.this);
			    	// The scan result comes back through onActivityResult.
			    	integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
			    	integrator.initiateScan();
				} catch (Exception e) {
					status  = findViewById(R.id.status);
					status.setText("There was a problem initiating the barcode scan");
					Log.e(TAG, "error:" + e.getMessage());
				}
			}
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		try {
	        		// saveState sets mRowId for a new row before adjustNew reads bNew. saveState
	        		// catches its own errors, so adjustNew still runs after a failed save.
	        		saveState();
	        		adjustNew();
	            } catch (Exception e) {
					status  = findViewById(R.id.status);
					status.setText("There was a problem saving this wine");
					Log.e(TAG, "error:" + e.getMessage());            	
	            }
            }
        });
    	delButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			confirmDelete();
        	}
    	});
    	shrButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Before the first save this button only returns to the wish list. For an existing
    			// row it offers to move the wine to the main list.
    			if (bNew) {
    				Intent i = new Intent(WishEdit.this, Wishlist.class);
        			i.putExtra("WithinApp", "true");
        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(i);
    			} else {
    				confirmBought();
    			}    			
        	}
    	});     	
    }
    /**
     * After a save, a new entry stays on screen with its buttons relabelled. An existing entry
     * closes and the wish list is reopened.
     */
    private void adjustNew() {
    	if (bNew) {
    		Button shrButton = findViewById(R.id.share);
    		shrButton.setVisibility(View.VISIBLE);
    		shrButton.setEnabled(true);
    		shrButton.setText("Done");
    		TextView statusTxt = findViewById(R.id.status);
    		// Swaps the status colour between green and blue on each save, so repeated saves show
    		// a visible change even though the text stays the same.
    		if(statusTxt.getCurrentTextColor() == getResources().getColor(R.color.green)){
    			statusTxt.setTextColor(getResources().getColor(R.color.blue));
    		}else{
    			statusTxt.setTextColor(getResources().getColor(R.color.green));
    		}
    		statusTxt.setText("Added to Wish List");
    		Button delButton = findViewById(R.id.delete);
    		delButton.setEnabled(true);
    		delButton.setText("Add Another");
    		// Replaces the delete listener, so on this screen the button now opens a blank entry
    		// instead of deleting.
    		delButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    				addAnother();
    			}
    		});
    	}else{
    		setResult(RESULT_OK); 
     		finish();
     		Intent i = new Intent(this, Wishlist.class);
     		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
     		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		startActivity(i);     		
    	}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  	// Only results from the barcode scanner request are handled, and a cancelled scan is
	  	// ignored.
	  	if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
	  		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	  		if (scanResult != null) {
	  			// The scanned code replaces any upc from the extras or the row; it is saved only
	  			// when the user confirms.
	  			upc = scanResult.getContents();
		      	myProgressDialog = new ProgressDialog(this);	
	            myProgressDialog.setIcon(R.drawable.barcode);
	            myProgressDialog.setTitle("Looking up barcode");
	            myProgressDialog.setMessage("Contacting wine server...");
	            try {
					myProgressDialog.show();
	            } catch (Exception e) {
	            }
	            try{
				    // The device id is sent as the guid parameter in both server requests; if it
				    // cannot be read, "ID_NOT_FOUND" is sent instead.
				    Android_ID = android.provider.Settings.Secure.getString(WishEdit.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);					
				} catch (Exception e){
					Android_ID = "ID_NOT_FOUND";
				}
        		// Created on the UI thread, so r, posted from the worker thread, runs where it may
        		// touch views.
        		final Handler handler = new Handler();
	        	final Runnable r = new Runnable() {
					public void run() {
						if (myProgressDialog != null) {
							if (myProgressDialog.isShowing()) {
								myProgressDialog.dismiss();
							}
						}	
					    TextView barcodeText = findViewById(R.id.msg_barcode);
		    			// The read loop appends "\n" after every line, so the trailing newline is
		    			// trimmed before the string is compared with the sentinels.
		    			strReturn = strReturn.trim();
					    // On "notfound" the add panel is shown, so the user can type a name and
					    // submit this barcode to the server.
					    if(strReturn.equals("notfound")) {
				    		barcodeText.setText("Barcode not found");
				    		final Button addbutton = findViewById(R.id.barcode_add);
				    		LinearLayout layout = findViewById(R.id.barcode_layout);
				    		layout.setVisibility(View.VISIBLE);
				    		addbutton.setVisibility(View.VISIBLE);
				    		addbutton.setOnClickListener(new View.OnClickListener(){
				    			public void onClick(View view) {
				    				txtName = findViewById(R.id.name);
				    				strItem = txtName.getText().toString().trim();
				    				// A barcode can only be submitted with a non-empty name;
				    				// otherwise an alert asks for one.
				    				if(strItem.equals("")) {
				    					showAlert();
				    				} else {
						            	myProgressDialog.setIcon(R.drawable.barcode);
						            	myProgressDialog.setTitle("Adding barcode");
						            	myProgressDialog.setMessage("Contacting Wine Server...");				            	
						            	myProgressDialog.show();
						            	final Handler handler = new Handler();
						            	final Runnable r = new Runnable() {
						            		public void run() {
						            			if(myProgressDialog.isShowing()) {
						            				myProgressDialog.dismiss();
						            			}
						        	    		TextView barcodeText = findViewById(R.id.msg_barcode);
						        	    		Button addbutton = findViewById(R.id.barcode_add);
						        	    		LinearLayout layout = findViewById(R.id.barcode_layout);
						        	    		// On a network failure the add panel stays visible,
						        	    		// so the user can press add again.
						        	    		if(strReturn.equals("nonetwork")) {
						        	    			barcodeText.setText("Unable to connect to server");
						        	    			return;
						        	    		}
						        	    		barcodeText.setText("Barcode added");
						       				    layout.setVisibility(View.GONE);						
						                		addbutton.setVisibility(View.GONE);				               			
						        			}
						            	};
						        		// Reuses the upc from the scan and the name captured in
						        		// strItem, and overwrites strReturn with the server's
						        		// reply to the add request.
						        		final Thread addThread = new Thread() { 
						        			public void run() {
						        				URL url = null;
						        			    BufferedReader in = null;
						        				try {
						        					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						        					String nickname = sp.getString("nickname", "");
						        					String strCode = upc;
						        					// If encoding throws, the values that were not yet
						        					// encoded are sent as they are.
						        					try {
						        			    		nickname = URLEncoder.encode(nickname,"UTF-8");
						        			    		strItem = URLEncoder.encode(strItem,"UTF-8");		        	    		
						        			    		strCode = URLEncoder.encode(upc,"UTF-8");
						        			    	} catch (Exception e) {
						        			    		Log.e("WishEdit","encoding error");
						        			    	}
													url = new URL(Main.SERVER_URL + "addBarcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + nickname + "&code=" + strCode + "&item=" + strItem +"&source=android");
						        				    in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
						        				    try {
    						        					String line = "";
    						    						// Cleared only after the connection opens, so a
    						    						// failed request keeps the earlier value unless the
    						    						// IOException branch sets "nonetwork".
    						    						strReturn = "";
    						        					while((line = in.readLine()) != null) {
    						        						strReturn += line + "\n";
    						        					}
						        				    } finally {
						        				        in.close();
						        				    }
						        				} catch (MalformedURLException mue) {
						        					Log.i("WishEdit","malformedexception=" + mue.getMessage());
						        				} catch (IOException ioe) {
						        					Log.i("WishEdit","ioexception=" + ioe.getMessage());		
						        					strReturn = "nonetwork";
						        				}
						        				// Posted on every outcome, so the progress dialog is
						        				// always dismissed.
						        				handler.post(r);	
						        			}
						        		};
					        		addThread.start();		       				    				
				    				}			           					    				
				    			}			    
				            });
				    	} else if(strReturn.equals("nonetwork")) {
				    		barcodeText.setText("Unable to connect to server");
				    	} else if(strReturn == null || strReturn.equals("null")) {
				    		barcodeText.setText("Wine not found");
				    	} else {
				    		barcodeText.setText("Barcode found");
				    		txtName = findViewById(R.id.name);
				    		// A multi-line reply holds the name, then the year, then a category
				    		// index. For example, "Syrah\n2015\n3" fills the name "Syrah" and the
				    		// year 2015, and selects the spinner position of categories[3]. A
				    		// single-line reply, which has no "\n" left after the trim, goes into
				    		// the name field as it is.
				    		if(strReturn.indexOf("\n") > 0) {
				    			try {
				    				String[] arrayNames = strReturn.split("\n");
	    							txtYear = findViewById(R.id.year);
	    							chcVarietal = findViewById(R.id.varietal);
									if(arrayNames != null) {
										if(arrayNames.length > 1) {
											if(arrayNames[0] != null) {
												txtName.setText(arrayNames[0]);
											}
											if(arrayNames[1] != null) {
												txtYear.setText(arrayNames[1]);
											}
										} else {
											txtName.setText(strReturn);
										}
										if(arrayNames.length > 2) {
					    					try {
												// Like the extras, the server's category is a
												// resource index, converted to a sorted position
												// with indexOf.
												int intCategory = Integer.parseInt(arrayNames[2].trim());
												chcVarietal.setSelection(listCategories.indexOf(categories[intCategory]));	
											} catch (NumberFormatException e) {
											}
										}
									}
				    			} catch (Exception e) {
									Log.e(TAG,"error=" + e.getMessage());					
								}
				    		} else {
				    			txtName.setText(strReturn);
				    		}
				    	}
					}	
				};
        		// Sends the scanned code to the lookup endpoint; the reply is handled by r above.
        		final Thread t = new Thread() {
        			public void run() {
        				URL url = null;
        			    BufferedReader in = null;
        				try {
        					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        					String nickname = sp.getString("nickname", "");
        					String strCode = upc;
        					try {
        			    		nickname = URLEncoder.encode(nickname,"UTF-8");		        	    		
        			    		strCode = URLEncoder.encode(upc,"UTF-8");
        			    	} catch (Exception e) {
        			    		Log.e(TAG, "decoding error" + nickname);
        			    	}
							url = new URL(Main.SERVER_URL + "barcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + nickname + "&code=" + strCode +"&source=android");
        				    in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
        				    try {
            					String line = "";
            					strReturn = "";
            					while ((line = in.readLine()) != null) {
            						strReturn += line + "\n";
            					}
        				    } finally {
        				        in.close();
        				    }
        				} catch (MalformedURLException mue) {
        					Log.i("WishEdit","malformedexception=" + mue.getMessage());
        				} catch (IOException ioe) {
        					Log.i("WishEdit","ioexception=" + ioe.getMessage());
        					// Only an IOException sets "nonetwork"; a malformed URL leaves
        					// strReturn as it was before the request.
        					strReturn = "nonetwork";
        				}
        				handler.post(r);
        			}
        		};
        		t.start();
	  		}			
        }
    }	  
    /**
     * Does nothing unless sku is positive. The image is fetched from the cache path named by the
     * sku and shown through a posted Runnable.
     */
    private void showThumbnail() {
    	if(sku > 0) {
    		final Handler handler = new Handler();
    		final Runnable r = new Runnable() {
    			public void run() {
    				try {
	    				ImageView iv = findViewById(R.id.thumbnail);
	                    iv.setVisibility(View.VISIBLE);
	    		        iv.setImageBitmap(bm);
    				} catch (Exception e) {
						Log.e(TAG, "error:" + e.getMessage());    			    		
    			    }
    			}
    		};
    		Thread t = new Thread() {
    			public void run() {
    				try {
    			    	URL aURL = new URL(Main.THUMBNAIL_URL + "cache/" + sku + ".jpg");
    					URLConnection conn = aURL.openConnection();
    			        conn.connect();
    			        InputStream is = conn.getInputStream();
    			        try {
        			        BufferedInputStream bis = new BufferedInputStream(is,8196);
        			        // BitmapFactory.decodeStream returns null for data it cannot decode,
        			        // and the view then shows no image.
        			        bm = BitmapFactory.decodeStream(bis);
        			        bis.close();
    			        } finally {
    			            is.close();
    			        }
    			    } catch (MalformedURLException mue) {
    			    	Log.e(TAG,"malformedexception=" + mue.getMessage());
    			    	Log.e(TAG, "error:" + mue.getMessage());    			    	
    			    } catch (IOException ioe) {
    			    	Log.e(TAG, "error:" + ioe.getMessage());
    			    } catch (Exception ioe) {
    			    	Log.e(TAG,"ioexception=" + ioe.getMessage());
    			    	Log.e(TAG, "error:" + ioe.getMessage());
    			    }
    			    // Posted even after a failure, so the thumbnail view becomes visible with
    			    // whatever bm holds.
    			    handler.post(r);    
    			}
    		};
    		t.start();
    	}      	
    }
    /**
     * Shown when the user tries to submit a barcode with an empty name; OK only closes the dialog.
     */
    private void showAlert() {
    	try{
	    	myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
	    	myAlertDialog.setTitle("Wine");
	    	myAlertDialog.setMessage("Please enter a wine name");
	        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {
	        		if(myAlertDialog.isShowing()) {
	        			myAlertDialog.dismiss();	
	        		}	
	        	}
	        });
	        myAlertDialog.show();
    	} catch (Exception e) {
    		Log.i("WishEdit",e.getMessage());
    	}
    }
    /**
     * Copies the entry into the main list through DbAdapter, then deletes it from the wish list.
     * It uses the field values last set by populateFields or saveState, so unsaved edits on screen
     * are not carried over.
     */
    private void confirmBought() {
    	try{
	    	myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
	    	myAlertDialog.setTitle("Confirm Bought");
	    	myAlertDialog.setMessage("Add this wine to your main list and delete from wish list?");
	        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {
		    		DbAdapter adapter = new DbAdapter(WishEdit.this);
		    		adapter.open(); 
		    		// DbAdapter columns with no wish-list counterpart get -1, -1.0F or empty
		    		// strings; the puid, upc and sku are carried over.
		    		adapter.createNote(strName, puid, intVarietal, intYear, fltRating, strNote, -1, -1.0F, "", "", "", "", upc, -1, sku);
		    		adapter.close();      	
		    		mDbHelper.open();
		    		// Deleted only after the insert call returns, so an exception during the
		    		// insert leaves the wish-list row in place.
		    		mDbHelper.deleteNote(mRowId);
		    		mDbHelper.close();
			    	Intent i = new Intent(WishEdit.this, Main.class);
	     			i.putExtra("WithinApp", "true");
	     			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(i);
	        		if(myAlertDialog.isShowing()) {
	        			myAlertDialog.dismiss();	
	        		}
	        	}
	        });
	        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {}
	        });
	        myAlertDialog.show();
    	} catch (Exception e) {
    		Log.i("WishEdit",e.getMessage());
    	}    	
    }
    /**
     * OK deletes the row for mRowId and returns to the wish list with any activity above it
     * cleared; Cancel does nothing.
     */
    private void confirmDelete() {
    	try{
	    	myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
	    	myAlertDialog.setTitle("Confirm Delete");
	    	myAlertDialog.setMessage("Are you sure you want to delete this wine from your wish list?");
	        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {
					mDbHelper.open();
    	    		mDbHelper.deleteNote(mRowId);
    	    		mDbHelper.close();
    	    		Intent i = new Intent(WishEdit.this, Wishlist.class);
    				i.putExtra("WithinApp", "true");
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);
	        		if(myAlertDialog.isShowing()) {
	        			myAlertDialog.dismiss();	
	        		}
	        	}
	        });
	        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {}
	        });
	        myAlertDialog.show();
    	} catch (Exception e) {
    		Log.i("WishEdit",e.getMessage());
    	}    	
    }
    /**
     * For an existing row this loads the stored values into both the fields and the views. For a
     * new entry it disables delete and share until adjustNew enables them after the first save.
     */
    private void populateFields() {
    	Cursor wine = null;
    	try {
	  	    if(mRowId != null && mRowId != 0L) {
	  	    	TextView hdrtxt = findViewById(R.id.header);
	  	    	hdrtxt.setText("Edit Wish List Wine");        
	  	    	Button delButton = findViewById(R.id.delete);
	  	    	delButton.setEnabled(true);
	  	    	mDbHelper.open();
	  	    	wine = mDbHelper.fetchNote(mRowId);
	  	    	// One row is expected; if there are more, each iteration overwrites the fields and
	  	    	// views, so the last row wins.
	  	    	if (wine.moveToFirst()) {
	  	    		do {
	  	    			intYear = wine.getInt(wine.getColumnIndexOrThrow("year"));
	  	    			strName = wine.getString(wine.getColumnIndexOrThrow("name"));
	  	    			puid = wine.getString(wine.getColumnIndexOrThrow("puid"));
	  	    			strNote = wine.getString(wine.getColumnIndexOrThrow("note"));
	  	    			intVarietal = wine.getInt(wine.getColumnIndexOrThrow("varietal"));
	  	    			fltRating = wine.getFloat(wine.getColumnIndexOrThrow("rating"));
	  	    			sku = wine.getInt(wine.getColumnIndexOrThrow("int1"));
	  	    			upc = wine.getString(wine.getColumnIndexOrThrow("upc"));
	  	    			// -1 is the no-year sentinel written by saveState.
	  	    			if(intYear == -1) {
	  	    				txtYear.setText("");
	  	    			} else {
	  	    				txtYear.setText(Integer.toString(intYear));
	  	    			}
	  	    			txtName.setText(strName);
	  	    			txtNote.setText(strNote);
	  	    			if(sku > 0) {
	  	    				showThumbnail();
	  	    			}
	  	    			for(int i = 0; i < listCategories.size(); i++) {
	  					// Maps the stored resource index to its sorted spinner position, as
	  					// onCreate does for extras.
	  					if(categories[intVarietal].equals(listCategories.get(i))){
	    	  	    			chcVarietal.setSelection(i);
	    	  	    		}
	  				}
	  	    			wine_ratingbar.setRating(fltRating);
	  	    		} while (wine.moveToNext());
			}
			wine.close();
	  	    	mDbHelper.close();
	  	    } else {
	  	    	Button delButton = findViewById(R.id.delete);
	  	    	delButton.setEnabled(false);
	  	    	Button shrButton = findViewById(R.id.share);
	  	    	shrButton.setEnabled(false);
	  		}
    	} catch (Exception e) {
			// Any failure here, including a database error, is only logged, and the screen stays
			// partly filled.
			Log.i("WishEdit",e.getMessage());
		}
    }
    /**
     * Starts a fresh instance with no extras, so it opens as a blank new entry; NO_HISTORY keeps
     * it off the back stack once left.
     */
    private void addAnother() {
        Intent i = new Intent(WishEdit.this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);    		
    }
    private void saveState() {

		try{
	    	mDbHelper.open();
	    	try {
	    			// An empty or non-numeric year is stored as -1.
	    			intYear = Integer.parseInt(txtYear.getText().toString());
	    	} catch (Exception e) {
	    			intYear = -1;
	    	}
	    	strName = txtName.getText().toString().trim();
	    	strNote = txtNote.getText().toString().trim();
	    	// The position refers to the sorted list, so it is replaced by the resource index of
	    	// the same name. With resource order [Merlot, Cabernet], choosing position 1 (Merlot)
	    	// stores 0.
	    	intVarietal = chcVarietal.getSelectedItemPosition();
	    	String strVarietal = chcVarietal.getSelectedItem().toString();
	    	for(int i = 0; i < categories.length; i++) {
	    		if(strVarietal.equals(categories[i])) {
	    			intVarietal = i;
	    		}
	    	}
	    	fltRating = wine_ratingbar.getRating();
	    	// An existing row is updated in place; otherwise a row is inserted with the puid made
	    	// in onCreate.
	    	if (mRowId != null && mRowId != 0L) { //Existing entry
	    		mDbHelper.updateNote(mRowId, strName, intVarietal, intYear, fltRating, strNote, upc, sku);
			} else { //New entry
	    		long id = mDbHelper.createNote(strName, puid, intVarietal, intYear, fltRating, strNote, upc, sku);
	    		// mRowId is set only when the insert returns a positive id; otherwise the next
	    		// confirm inserts again.
	    		if (id > 0) {
	    	   		mRowId = id;
	    		}					
			}
	    	mDbHelper.close();
		} catch (Exception e) {
			status  = findViewById(R.id.status);
			status.setText("There was a problem saving this wine");
			Log.e(TAG, "error:" + e.getMessage());
	    }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
        	if (mRowId != null) {
        		// Keeps the row id across recreation, so a saved new entry is not inserted a
        		// second time; a null id writes nothing and onCreate then reads 0.
        		outState.putLong("_id", mRowId);
        	}
        } catch (Exception e) {
			Log.e(TAG, "error:" + e.getMessage());
        }
    }
    /**
     * The item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0,0,0, "Home");
    	menu.add(0,1,0, "Settings");
    	menu.add(0,2,0, "Exit");
      	return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case 0: //Home
			Intent i = new Intent(this, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	startActivity(i);
	    	return true;
	    case 1: //Settings
    		Intent j = new Intent(this, Settings.class);
    		j.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(j);
	    	return true;
	    case 2: //Exit    
	  	 	// Exit goes to Main with mode "exit" and finishes this screen.
	  	 	Intent k = new Intent(this, Main.class);
	  	 	k.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	  	 	k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	 	k.putExtra("mode", "exit");
	  	 	startActivity(k);
	  	 	finish();
	        return true;        
	    }
	    return false;
    }
    /**
     * Dismisses any open dialog when the activity pauses, so no dialog window outlives it; the
     * later Runnables check isShowing before they dismiss.
     */
    protected void onPause() {
        super.onPause();
        if(myAlertDialog != null) {
			if(myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
		if(myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
	            try {
	            	myProgressDialog.dismiss();
	            } catch (Exception e) {
	            }
			}
        }
    }
    /**
     * Same dismissal as onPause, before the superclass tears the activity down.
     */
    public void onDestroy() {
		if(myAlertDialog != null) {
			if(myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
		if(myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
            }
		}
		super.onDestroy();
	}
}
