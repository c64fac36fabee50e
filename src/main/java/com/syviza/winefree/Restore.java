/*
 * Lets the user find server-side backups of their wine list and wish list by nickname and email,
 * then restore or delete one of them. startImport checks the two text boxes, saves the pair to the
 * default preferences and calls fetchBackups, which fills the list with one row per backup. Each
 * row button carries its backup id in its tag, and mButtonListener sends it to restoreBackup or,
 * after a confirmation, to deleteBackup, which then refetches the list. A restore downloads
 * delimited text on a worker thread, merges each record into DbAdapter and WishDb by puid and
 * modification stamp, and posts a summary back to the UI thread through a Handler.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Restore extends Activity {
	private static final String TAG = Restore.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;
	private SharedPreferences prefs;
	private EditText txtName, txtEmail;
	String strBody;
	/**
	 * Shared by two flows. In startImport it marks that validation passed. In restoreBackup it is
	 * reset to true and set false only when the download throws, and that choice picks the summary
	 * toast.
	 */
	boolean bSuccess = false;
	ProgressDialog myProgressDialog;
	DbAdapter db = new DbAdapter(this);
	private AlertDialog myAlertDialog = null;
	private ProgressBar progress;
	/**
	 * Copied from the text boxes on every startImport call, even when validation then fails.
	 * Restore, delete and the refetch after a delete all use these fields rather than the boxes'
	 * current text.
	 */
	private String mName, mEmail;
	/**
	 * Overwritten by each server call with the device's secure ANDROID_ID, or with the fixed
	 * fallback text when that lookup throws. It is sent as the key query parameter.
	 */
	private String Android_ID = "";
	private final Context mContext = this;
    private TextView txtNote;
    /**
     * Wines and wish list entries created or updated by the latest restore. They are reset in
     * restoreBackup, incremented on the worker thread and read by the summary Runnable.
     */
    private int intCount = 0, intCountWish = 0;
    private DbAdapter mDbHelper;
    private static final int PERMISSION_REQUEST_CODE = 10;
    /**
     * Raw response body of the latest restore, built up line by line on the worker thread.
     */
    private String strPassed = "";
    private boolean bClicked = false;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.restore);
		App.getTheme(this, findViewById(R.id.baselayout));
		mDbHelper = new DbAdapter(this);
		txtName = findViewById(R.id.import_name);
		txtEmail = findViewById(R.id.import_email);
		progress = findViewById(R.id.progressBar1);
		txtNote = findViewById(R.id.note);
		// Prefills the boxes from the pair saved by the last successful validation in startImport,
		// so a returning user can send straight away.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    String strEmail = prefs.getString("email", "");
	    String strName = prefs.getString("nickname", "");
	    txtName.setText(strName);
	    txtEmail.setText(strEmail);
		
		Button btnReview = findViewById(R.id.import_send);
		btnReview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startImport();
			}
		});
		setListeners();
	}

	/**
	 * Checks the name first, then the email, and shows at most one alert: the email check is
	 * guarded by bSuccess, so when both are empty only the name prompt appears. Only when both are
	 * non-empty is the pair saved and the backup list fetched.
	 */
	private void startImport() {
		mName = txtName.getText().toString();
		mEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		if (mName.equals("")) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(this).create();
		        myAlertDialog.setIcon(R.drawable.dialog);
		        myAlertDialog.setTitle("Restore Wines");
		        myAlertDialog.setMessage("Please enter a Name");
		        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (myAlertDialog.isShowing())
							myAlertDialog.dismiss();
					}
				});
				myAlertDialog.show();
	        } catch (Exception e1) {
				Log.e(TAG, e1.getMessage());
			}
		}
		if (bSuccess && mEmail.equals("")) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(this).create();
		        myAlertDialog.setIcon(R.drawable.dialog);
		        myAlertDialog.setTitle("Restore Wines");
		        myAlertDialog.setMessage("Please enter the email address you specified when exporting");
		        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (myAlertDialog.isShowing()) {
							try {
								myAlertDialog.dismiss();
							} catch (Exception e) {}
						}
					}
				});
				myAlertDialog.show();
			} catch (Exception e) {
		    	Log.i(TAG, e.getMessage());
		    }
		}
		if (bSuccess) {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("nickname", mName);
	        editor.putString("email", mEmail);
	        // commit writes synchronously, so the pair is stored before the network request
	        // starts.
	        editor.commit();
	        // Hides any earlier no-backups or error note; fetchBackups shows it again if needed.
	        txtNote.setVisibility(View.GONE);
	    	try {
	        	hideKeyboard(this);
	    	} catch (Exception e) {}
	        fetchBackups(txtName.getText().toString(), txtEmail.getText().toString());
		}
		
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Bottom tab bar. All four tabs share onClickListener, which dispatches on the clicked view's
	 * id.
	 */
	private void setListeners() {
		findViewById(R.id.tab1)
				.setOnClickListener(onClickListener);
		findViewById(R.id.tab2)
				.setOnClickListener(onClickListener);
		findViewById(R.id.tab3)
				.setOnClickListener(onClickListener);
		findViewById(R.id.tab4)
				.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent iLaunch;
			switch (v.getId()) {
			case R.id.tab1:
				iLaunch = new Intent(Restore.this, 
						Main.class);
				// Going home clears the activities stacked above Main instead of adding another
				// copy of it.
				iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				iLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(iLaunch);
				break;
			case R.id.tab2:
				iLaunch = new Intent(Restore.this, Search.class);
				iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(iLaunch);
				break;
			case R.id.tab3:
				iLaunch = new Intent(Restore.this, Wishlist.class);
				iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(iLaunch);
				break;
			case R.id.tab4:
				iLaunch = new Intent(Restore.this, Dashboard.class);
				iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(iLaunch);
				break;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 2 are the cases matched in onOptionsItemSelected, so changing an id here
		// means changing it there too.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent iLaunch;
		switch(item.getItemId()) {
		case 0:
			iLaunch = new Intent(Restore.this, Main.class);
			iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			iLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iLaunch);
			return true;
		case 1:
			iLaunch = new Intent(Restore.this, Settings.class);
			iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(iLaunch);
			return true;
		case 2:
			// Exit reuses Main with a mode extra of exit and finishes this screen so it is not
			// left on the back stack.
			iLaunch = new Intent(Restore.this, Main.class);
			iLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			iLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iLaunch.putExtra("mode", "exit");
			startActivity(iLaunch);
			finish();
			return true;
		}
		return false;
	}
	
	protected void onPause() {
		super.onPause();
		// Dismisses an alert that is still showing so it does not outlive the activity's window.
		// Dismiss errors are ignored.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
		    		myAlertDialog.dismiss();				
				}catch (Exception e) {}
			}
		}
	}
	
	public void onDestroy() {
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
		    		myAlertDialog.dismiss();				
				} catch (Exception e) {}
			}
		}
		super.onDestroy();
	}

	/**
	 * Asynchronous GET through the app's shared Volley queue. The response is expected to be a
	 * JSON array of objects with id, date_created, count and wishcount keys. Volley delivers both
	 * callbacks on the main thread, so the views are changed directly.
	 */
	private void fetchBackups(final String finalName, final String finalEmail) {
	    String url;
	    progress.setVisibility(View.VISIBLE);
	    ListView list = findViewById(R.id.listv);
	    // Clearing the adapter first keeps a stale list from showing while a new search is
	    // pending, including the refetch after a delete.
	    list.setAdapter(null);
		try {
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e1) {
			Android_ID = "id_not_found";
		}
		try {
			// Name and email are UTF-8 form-encoded, so a nickname of Ann Lee becomes Ann+Lee. If
			// encoding throws, the raw text is used instead.
			url = Main.SERVER_URL + "restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + URLEncoder.encode(finalName, "utf-8") + "&email=" + URLEncoder.encode(finalEmail, "utf-8");
		} catch (Exception e) {
			url = Main.SERVER_URL + "restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + finalName + "&email=" + finalEmail;
		}
	    Log.e(TAG, " url=" + url);
		StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	progress.setVisibility(View.GONE);
        		try {
                    JSONArray jArray = new JSONArray(response);
                    JSONObject e;
                    int id, wine_count, wishlist_count;
                    String date;
                    ArrayList<String> mRestoreIDs = new ArrayList<String>();
                    ArrayList<String> mRestoreDetails = new ArrayList<String>();
                    // An empty array is not treated as an error; it shows the no-backups note
                    // naming the searched pair.
                    if (jArray.length() == 0) {
						txtNote.setVisibility(View.VISIBLE);
						txtNote.setText("No backups found with name=" + finalName + " and email=" + finalEmail);
					} else {
						for (int i=0; i<jArray.length(); i++) {
							e = jArray.getJSONObject(i);
							id = e.getInt("id");
							date = e.getString("date_created");
                            wine_count = e.getInt("count");
                            wishlist_count = e.getInt("wishcount");
							// Both lists are filled in the same order, so index i of the ids
							// matches row i of the details. For example, id 7 with count 12 and
							// wishcount 1 gives the id string 7 and a row reading 12 wines and 1
							// wishlist wines backed up on the date.
							mRestoreIDs.add(Integer.toString(id));
                            mRestoreDetails.add(wine_count + " wines and " + wishlist_count + " wishlist wines backed up on " + date);
						}
						// mButtonListener is passed in here; it reads each button's tag as the
						// backup id string from mRestoreIDs.
						RestoreAdapter adapter = new RestoreAdapter(mContext, mRestoreIDs, mRestoreDetails, mButtonListener);
						ListView list = findViewById(R.id.listv);
				    	list.setAdapter(adapter);
				    }
                } catch (Exception e1) {
                	// A missing key or malformed JSON only logs here. The progress bar is already
                	// hidden and the list stays empty.
                	Log.e(TAG, "problem parsing json from get backups" + e1.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				// A network or server failure hides the progress bar and shows a retry message.
				Log.e(TAG, "error getting profile" + error.getMessage());
                VolleyLog.e(TAG, "Error: " + error.getMessage());
                progress.setVisibility(View.GONE);
                txtNote.setVisibility(View.VISIBLE);
                txtNote.setText("Unable to get backups. Please try again.");
            }
        });
        App.getInstance().addToRequestQueue(jsObjRequest, "fetch_backups");
	}

	/**
	 * Unlike fetch and delete, this download uses a plain URL stream on its own thread instead of
	 * Volley. Results come back through a Handler created here on the calling thread, which is the
	 * UI thread because this method is only reached from mButtonListener.
	 */
	private void restoreBackup(String finalName, String email, String restoreId) {
		final String url;
		progress.setVisibility(View.VISIBLE);
		try {
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e1) {
			Android_ID = "id_not_found";
		}
		try {
			// If encoding throws, the catch leaves the raw values in place.
			finalName = URLEncoder.encode(finalName, "utf-8");
			email = URLEncoder.encode(email, "utf-8");
		} catch (Exception e) {}
		url = Main.SERVER_URL + "restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + finalName + "&email=" + email + "&mode=restore&restore_id=" + restoreId;
		// Per-restore state is reset before the thread starts, so counts and the outcome never
		// carry over from an earlier restore.
		strPassed = "";
		bClicked = false;
		bSuccess = true;
		intCount = intCountWish = 0;
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			// Runs on the UI thread through handler.post. For example, 1 wine and 3 wish list
			// entries give Imported 1 wine, then 3 wish list wines on the next line. After a
			// success it returns to Main and clears the activities above it.
			public void run() {
				progress.setVisibility(View.GONE);
				// False only when the download itself threw. Parse errors in single records are
				// logged and still count as a success.
				if (bSuccess) {
					String msg = "Imported " + intCount;
					if (intCount == 1)
						msg += " wine\n";
					else
						msg += " wines\n";
					if (intCountWish == 1)
						msg += intCountWish + " wish list wine\n";
					else
						msg += intCountWish + " wish list wines\n";
					Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
					toast.show();
					Intent iLaunch = new Intent(mContext, Main.class);
					iLaunch.putExtra("WithinApp", "true");
					iLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(iLaunch);
				} else {
					Toast toast = Toast.makeText(mContext, "Unable to import.\nPlease email info@winecellar.example for assistance.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		};
		Thread import_wine = new Thread() {
			@Override
			public void run() {
		        // Reads every line and joins them without line breaks, so the record and field
		        // delimiters cannot rely on newlines.
		        String decoded = "";
				try {
					URL x = new URL(url);
					BufferedReader in = new BufferedReader(new InputStreamReader(x.openStream()), 4096);
					try {
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							strPassed += inputLine;
						}
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "error:" + e.toString());
					bSuccess = false;
				}
		        try {
		        	// The whole body is URL-decoded once, after joining. If decoding throws, the
		        	// undecoded text is used as is.
		        	decoded = URLDecoder.decode(strPassed, "UTF-8");
		        } catch (Exception u) {
		        	Log.e("ImportWeb", "decoding error" + "");
		        	decoded = strPassed;
		        }
		        if (!bClicked) {
			        // Limit -1 keeps trailing empty parts. The text before the separator is the
			        // wine list and the text after it is the wish list; with no separator, only
			        // wines are imported.
			        String arrWines[] = decoded.split("<==================>", -1);
			        try {
				        /*
			    		 * Save wines
			    		 */
					    String arrTemp[], arrLines[] = arrWines[0].split("\\|");
				        // Opened once for the whole wine loop and closed after it.
				        mDbHelper.open();
				        for (int i=0; i<arrLines.length; i++) {
				        	arrTemp = arrLines[i].split("~", -1);
				        
				        	// A record needs at least nine fields, indexes 0 to 8. For example,
				        	// a~b~c splits into three fields and is skipped. Index 0 is never
				        	// read.
				        	if (arrTemp.length < 9)
				        		continue;
				        	// Field layout: 1 name, 2 puid, 3 varietal, 4 year, 5 rating, 6
				        	// created, 7 modified, 8 note, 9 quantity, 10 price, 11 to 15 country,
				        	// region, producer, contact and barcode, 16 drink-by and 17 sku.
				        	int varietal, year;
				        	float rating;
				        	int datecreated, datemodified;
				        	int quantity;
				        	float price;
				        	int drinkby = -1;
				        	int sku = -1;
				        	String name, puid, note, country, region, producer, contact, barcode;
				        	// A numeric field that is blank, unparsable or past the end of the
				        	// record falls back to -1 instead of dropping the record. With exactly
				        	// nine fields, quantity and price both read past the end and become
				        	// -1.
				        	try {
					        	try {
					        		varietal = Integer.parseInt(arrTemp[3].trim());
					            } catch (Exception e) {
					            	Log.i("createNote varietal", e.toString());
					            	varietal = -1;
					            }
					        	try {
					        		year = Integer.parseInt(arrTemp[4].trim());
					            } catch (Exception e) {
					            	Log.i("createNote year", e.toString());
					            	year = -1;
					            }
					        	try {
					        		rating = Float.parseFloat(arrTemp[5].trim());
					            } catch (Exception e) {
					            	Log.i("createNote rating", e.toString());
					            	rating = -1;
					            }
					        	try {
					        		datecreated = Integer.parseInt(arrTemp[6].trim());
					            } catch (Exception e) {
					            	Log.i("createNote date_created", e.toString());
					            	datecreated = -1;
					            }
					        	try {
					        		datemodified = Integer.parseInt(arrTemp[7].trim());
					            } catch (Exception e) {
					            	Log.i("createNote last_update", e.toString());
					            	datemodified = -1;
					            }
					        	try {
					        		quantity = Integer.parseInt(arrTemp[9].trim());
					            } catch (Exception e) {
					            	Log.e("createNote quantity", e.toString());
					            	quantity = -1;
					            }
					        	try {
					        		price = Float.parseFloat(arrTemp[10].trim());
					            } catch (Exception e) {
					            	Log.e("createNote price", e.toString());
					            	price = -1;
					            }
				        		name = arrTemp[1] != null ? arrTemp[1] : "";
				        		puid = arrTemp[2] != null ? arrTemp[2] : "";
				        		note = arrTemp[8] != null ? arrTemp[8].trim() : "";
				        		// The trailing text fields are optional and default to empty when
				        		// the record is shorter.
				        		country = arrTemp.length >= 12 && arrTemp[11] != null ? arrTemp[11].trim() : "";
				        		region = arrTemp.length >= 13 && arrTemp[12] != null ? arrTemp[12].trim() : "";
				        		producer = arrTemp.length >= 14 && arrTemp[13] != null ? arrTemp[13].trim() : "";
				        		contact = arrTemp.length >= 15 && arrTemp[14] != null ? arrTemp[14].trim() : "";
				        		barcode = arrTemp.length >= 16 && arrTemp[15] != null ? arrTemp[15].trim() : "";
				        		if (arrTemp.length >= 17 && arrTemp[16] != null) {
					        		try {
						        		drinkby = Integer.parseInt(arrTemp[16].trim());
						            } catch (Exception e) {
						            	Log.e("createNote drinkby", arrTemp[16].trim() + " " + e.toString());
						            	drinkby = -1;
						            }
					        	}
				        		if (arrTemp.length >= 18 && arrTemp[17] != null) {
				        			try {
						        		sku = Integer.parseInt(arrTemp[17].trim());
						            } catch (Exception e) {
						            	Log.e("createNote sku", arrTemp[17].trim() + " " + e.toString());
						            	sku = -1;
						            }
				        		}
				        		// Merge rule keyed on puid: a stamp of 0 from lastUpdated is
				        		// treated as absent, so the wine is created. Otherwise it is
				        		// updated only when the backup's modified stamp is strictly newer:
				        		// 500 over a local 400 updates, while 400 over 400 is left alone.
				        		// Only created or updated records are counted.
				        		int lastUpdated = mDbHelper.lastUpdated(puid);
							    if (lastUpdated == 0) {
							        mDbHelper.createNote(name, puid, varietal,  
									    year, rating, datecreated, datemodified, note, 
									    quantity, price, country, region, producer, contact, barcode, drinkby, sku);
						        	intCount += 1;
								} else {
									if (datemodified > lastUpdated) {
								        mDbHelper.updateNote(puid, datemodified, name, 
										    varietal, year, rating, note, 
										    quantity, price, country, region, producer, contact, barcode, drinkby, sku);
							        	intCount += 1;
									}
								}
				        	} catch (Exception e) {
				        		Log.i("ImportWeb", e.toString());
				        	}
				        }
				        mDbHelper.close();
					    // The wish list part uses the same delimiters but a shorter layout. Fields
					    // 3 to 7 match the wines, followed by 8 note, 9 barcode and 10 sku.
					    if (arrWines.length > 1) {
					        /*
						     * save the wishlist
						     */
				        	int datecreated, datemodified;
				        	int year;
				        	int varietal;
				        	float rating;
				        	int sku;
				        	String name, puid, note, barcode;
					        WishDb dbWish = new WishDb(Restore.this);
					        dbWish.open();
					        arrLines = arrWines[1].split("\\|");
					        for (int i=0; i<arrLines.length; i++) {
					        	arrTemp = arrLines[i].split("~", -1);
					        	// Only records shorter than four fields are skipped here. A record
					        	// that lacks index 8 or 9 throws in the inner try, is logged and
					        	// is not saved.
					        	if (arrTemp.length < 4)
					        		continue;
					        	try {
						        	try {
						        		varietal = Integer.parseInt(arrTemp[3].trim());
						            } catch (Exception e) {
						            	Log.i("createNote varietal", e.toString());
						            	varietal = -1;
						            }
						        	try {
						        		year = Integer.parseInt(arrTemp[4].trim());
						            } catch (Exception e) {
						            	Log.i("createNote year", e.toString());
						            	year = -1;
						            }
						        	try {
						        		rating = Float.parseFloat(arrTemp[5].trim());
						            } catch (Exception e) {
						            	Log.i("createNote rating", e.toString());
						            	rating = -1;
						            }
						        	try {
						        		datecreated = Integer.parseInt(arrTemp[6].trim());
						            } catch (Exception e) {
						            	Log.i("createNote date_created", e.toString());
						            	datecreated = -1;
						            }
						        	try {
						        		datemodified = Integer.parseInt(arrTemp[7].trim());
						            } catch (Exception e) {
						            	Log.i("createNote last_update", e.toString());
						            	datemodified = -1;
						            }
						        	try {
						        		sku = Integer.parseInt(arrTemp[10].trim());
						            } catch (Exception e) {
						            	Log.i("createNote sku", e.toString());
						            	sku = -1;
						            }
						        	try {
						        		name = arrTemp[1] != null ? arrTemp[1] : "";
						        		puid = arrTemp[2] != null ? arrTemp[2] : "";
						        		note = arrTemp[8] != null ? arrTemp[8].trim() : "";
					        			barcode = arrTemp[9] != null ? arrTemp[9].trim() : "";
						        		// Same merge rule as for wines, counted in intCountWish.
						        		int lastUpdated = dbWish.lastUpdated(puid);
									    if (lastUpdated == 0) {
									    	dbWish.createNote(name, puid, varietal, year, rating, datecreated, datemodified, note, barcode, sku);
								        	intCountWish += 1;
										} else {
											if (datemodified > lastUpdated) {
												dbWish.updateNote(puid, datemodified, name, varietal, year, rating, note, barcode, sku);
									        	intCountWish += 1;
											}
										}
						        	} catch (Exception e) {
						        		Log.i("ImportWeb", e.toString());
						        	}
					        	} catch (Exception h) {
					        		Log.i("ImportWeb", h.toString());
					        	}
					        }
					        dbWish.close();
					    }
			        } catch (Exception e) {
			        	Log.i("ImportWeb", e.toString());
			        }
			        
			        bClicked = true;
		        }
				// Posted whether or not the download or the parsing succeeded, so the progress bar
				// is always hidden and a toast is always shown.
				handler.post(r);
			}
		};
		import_wine.start();	
	}

    /**
     * Asks the server to remove one backup, picked by the row's id, for the same name, email and
     * device key. On success it shows a note and refetches the list with mName and mEmail.
     */
    private void deleteBackup(String finalName, String email, String deleteId) {
        String url;
        progress.setVisibility(View.VISIBLE);
        try {
            Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e1) {
            Android_ID = "id_not_found";
        }
        try {
            finalName = URLEncoder.encode(finalName, "utf-8");
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {}
        url = Main.SERVER_URL + "restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + finalName + "&email=" + email + "&mode=delete&delete_id=" + deleteId;
        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                try {
                    progress.setVisibility(View.GONE);
                    // The deleted note stays visible during the refetch, because fetchBackups only
                    // changes txtNote when no backups remain or the request fails.
                    txtNote.setText("Backup has been deleted");
                    txtNote.setVisibility(View.VISIBLE);
                    fetchBackups(mName, mEmail);
                } catch (Exception e1) {
                    Log.e(TAG, "problem deleting a backup " + e1.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error getting profile" + error.getMessage());
                VolleyLog.e(TAG, "Error: " + error.getMessage());
                progress.setVisibility(View.GONE);
                txtNote.setVisibility(View.VISIBLE);
                txtNote.setText("Unable to delete the backup. Please try again.");
            }
        });
        App.getInstance().addToRequestQueue(jsObjRequest, "delete_backup");
    }

    /**
     * Only OK calls deleteBackup; Cancel just lets the dialog close. The alert is kept in
     * myAlertDialog so onPause and onDestroy can dismiss it.
     */
    private void confirmDelete(final String finalTag) {
        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this backup?");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    deleteBackup(mName, mEmail, finalTag);
                }
            });
            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    return;
                }
            });
            myAlertDialog.show();
        } catch (Exception e1) {
            Log.e(TAG, e1.getMessage());
        }
    }

    /**
     * Shared by every row: the button's tag carries the backup id and the view id picks the
     * action. Restore starts at once, while delete asks for confirmation first.
     */
    private Button.OnClickListener mButtonListener = new Button.OnClickListener() {
		public void onClick(View v) {
			String ID = v.getTag().toString();
			if (v.getId() == R.id.restore) {
                restoreBackup(mName, mEmail, ID);
			} else if (v.getId() == R.id.delete) {
                confirmDelete(ID);
            }
		}
	};
	

	/**
	 * Both request codes rerun startImport once permission is granted, which repeats the
	 * validation and the backup fetch.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
	    	case 2:
	            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            startImport();
	            }
	            break;
    		case PERMISSION_REQUEST_CODE:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            startImport();
	            }
	            break;
    	}
    }

	/**
	 * Static so it works for any activity. startImport calls it inside a try that ignores
	 * failures.
	 */
	public static void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = activity.getCurrentFocus();
	    //If no view currently has focus, create a new one, just so we can grab a window token from it
	    if (view == null) {
	        view = new View(activity);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
