/*
 * Lets the user send every wine and wish-list row to the export.php script on Main.SERVER_URL,
 * tagged with a name and email that are saved in the default shared preferences. startExport
 * checks both text boxes, saves them, shows a progress dialog and starts a worker thread. The
 * worker reads DbAdapter and then WishDb, joins the rows into '~'/'|' text, and posts it as a
 * UTF-8 form with the device ID, the version and the row counts. It then posts a Runnable back
 * through a Handler on the UI thread. That Runnable reads the fields the worker filled (bExported,
 * strError, intCount, intCountWish), shows the result and turns the send button into one that
 * closes the screen. Four tab views and an options menu lead to the app's other screens.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExportServer extends Activity {
	private static final String TAG = ExportServer.class.getName();	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	private SharedPreferences prefs;
	private EditText txtName;
    private EditText txtEmail;
    /**
     * Set from the text boxes only in startExport; strBody collects the wine rows on the worker
     * thread.
     */
    String strName,strEmail,strBody;
    /**
     * Starts true on each export attempt and is cleared by the first failed check, so later checks
     * and the export are skipped.
     */
    private boolean bSuccess = false;
    /**
     * Written by the worker thread and read only by the Runnable that the worker posts once it
     * finishes.
     */
    private boolean bExported = false;
    /**
     * Holds "ID_NOT_FOUND" when the secure setting cannot be read.
     */
    private String Android_ID = "";
    ProgressDialog myProgressDialog;
    /**
     * Built when the field is set up, but opened and closed only inside the worker thread.
     */
    DbAdapter db = new DbAdapter(this);
    /**
     * Counts wine rows that made it into strBody; it is sent as "count" and reset to 0 at the
     * start of each export.
     */
    private int intCount = 0;
    private int intCountWish = 0;
    private AlertDialog myAlertDialog = null;
    /**
     * Filled only on a failed export, with the kind of error and its message or the HTTP status
     * line.
     */
    private String strError = "";    
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags crash reports with this class name under the key "activity".
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.exportserver);
        RelativeLayout baselayout = findViewById(R.id.baselayout);
        App.getTheme(this,baselayout);

        txtName = findViewById(R.id.export_name);
        txtEmail = findViewById(R.id.export_email);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // These locals hide the fields of the same name; the fields are filled only when an export
        // starts.
        String strName=prefs.getString("nickname","");
        String strEmail=prefs.getString("email","");

        // Fills the boxes with the last saved values, or leaves them empty the first time.
        txtName.setText(strName);
        txtEmail.setText(strEmail);
        
        final Button button = findViewById(R.id.export_send); 
        button.setOnClickListener(new View.OnClickListener() {             
            public void onClick(View v) { 
            	startExport();
            } 
        });
        
        setListeners();
    }
    
    /**
     * Runs on the UI thread. At most one of the two warning dialogs can appear, because the email
     * is checked only after the name has passed.
     */
    private void startExport() {
		bSuccess=true;
		intCount=0;
		strName= txtName.getText().toString();
    	strEmail= txtEmail.getText().toString();
    	strBody ="";
    	// Only an empty name fails, so a name made only of spaces is accepted.
    	if (strName.equals("")) {
    		bSuccess = false;
        	try {
				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();		                
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Backup Wines");
				myAlertDialog.setMessage("Please enter a Name");
				myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				    	 
			            // Close dialog
						if (myAlertDialog.isShowing())
							try{
				            myAlertDialog.dismiss();
							} catch(Exception e){};
					}
				});	     
				myAlertDialog.show();
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
    	}
    	if (bSuccess) {
        	// A check like the name check, for the email box; any non-empty text passes.
        	if (strEmail.equals("")) {
        		bSuccess = false;
            	try {
    				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();		                
    				myAlertDialog.setIcon(R.drawable.dialog);
    				myAlertDialog.setTitle("Wine");
    				myAlertDialog.setMessage("Please enter an Email Address or something unique");
    				myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {				    	 
    			            // Close dialog
    						if (myAlertDialog.isShowing())
    							try{
    				            myAlertDialog.dismiss();
    							} catch(Exception e){};
    					}
    				});	     
    				try{
    					myAlertDialog.show();
    				} catch (Exception e) {}
    			} catch (Exception e) {
    				Log.i(TAG, e.getMessage());
    			}
        	}     		
    	}
    	    		
    	if (bSuccess) {           		
			//store name and address globally
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("nickname",txtName.getText().toString());
			editor.putString("email",txtEmail.getText().toString());						
			// commit writes synchronously, so the values are on disk before the worker starts.
			editor.commit();
						
			myProgressDialog = new ProgressDialog(ExportServer.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Wine");               	
			myProgressDialog.setMessage("Exporting Wines...");                    	
			try{
				myProgressDialog.show();
		   	} catch  (Exception e) {}
				            	
				// Created here on the UI thread, so runnables posted to it from the worker run on
				// the UI thread.
				final Handler uiThreadCallback = new Handler();
				
				// Runs after the worker ends, whether the export succeeded or failed, and swaps
				// the progress dialog for a status text.
				final Runnable runInUIThread = new Runnable() {
	                public void run() {	    
	                	if (myProgressDialog.isShowing())
	                		try{
	        				myProgressDialog.dismiss();
	                		} catch(Exception e){};
	                
	                	TextView status = findViewById(R.id.status);	                    	
	                	// For example, 3 wine rows and 1 wish row give "3 wines successfully
	                	// exported" and "1 wish list wines exported" on two lines.
	                	if (bExported)
	                		status.setText(intCount +  " wines successfully exported\n"+intCountWish+" wish list wines exported");
	                	else
	                		status.setText("Unable to export:\n"+strError);
	                    	                	                    	
	                	Button button = findViewById(R.id.export_send); 
	                	button.setText("Back to Tools");
	                    // Replaces the startExport listener, so a second tap finishes the activity
	                    // instead of exporting again.
	                    button.setOnClickListener(new View.OnClickListener() {             
	                        public void onClick(View v) { 	     
	                           //go back
	                        	finish();
	                        } 
	                    });	                    	
	                }
				};
				
				// The network call runs here because Android does not allow network access on the
				// main thread.
				Thread background = new Thread() {
					public void run() {
					    HttpClient httpclient = new DefaultHttpClient();
					    HttpPost httppost = new HttpPost(Main.SERVER_URL + "export.php");
					    try {
					    	// The 2 is only a starting capacity; nine pairs are added in all.
					    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    	db.open();
					    	Cursor cursor = db.getItemsAsc();
					    	// rows are separated by '|', fields by '~'
					    	if (cursor.moveToFirst()) {
					    		do {
					    			// A wine row that throws is skipped and left out of intCount.
					    			// strBody stays unchanged, because the whole string is built
					    			// before it is assigned.
					    			try{ 
						    			String name=   field(cursor.getString(1));
					    			    // A null text column is sent as a single space, except
					    			    // column 15, which is sent as "".
					    			    String col8= " ";
					    			    if (cursor.getString(8) != null) col8=field(cursor.getString(8));
						    			// Numeric columns are written as-is; they cannot contain
						    			// '~' or '|'.
						    			String col9=  (cursor.getInt(9))+"";
						    			String col10=  cursor.getFloat(10)+"";
						    			String col11= " ";
						    			if (cursor.getString(11) != null) col11=field(cursor.getString(11));
						    			String col12= " "; 
						    			if (cursor.getString(12) != null) col12=field(cursor.getString(12));
						    			String col13= " ";
						    			if (cursor.getString(13) != null) col13=field(cursor.getString(13));
						    			String col14= " ";
						    			if (cursor.getString(14) != null) col14=field(cursor.getString(14));
						    			String col15= "";
						    			if (cursor.getString(15) != null) col15=field(cursor.getString(15));
					    				String col16=  (cursor.getInt(16))+"";
					    				String col17=  (cursor.getInt(17))+"";		
					    		    	// Each wine row becomes 18 '~'-separated fields followed
					    		    	// by '|'. For example, id 5 named "A~B|C" starts
					    		    	// "5~A^B^C~", and two rows end as "...|...|". The name
					    		    	// and the text columns are rewritten with '^', so their
					    		    	// text cannot split a row or field.
					    		    	strBody += cursor.getInt(0)+"~"+name+"~"+cursor.getString(2)+"~"
					    		    		+ cursor.getInt(3)+"~"+cursor.getInt(4)+"~"+cursor.getFloat(5)+"~"
					    		    		+ cursor.getInt(6)+"~"+cursor.getInt(7)+"~"+col8+"~"
					    		    		+ col9+"~"+col10+"~"+col11+"~"+col12+"~"+col13+"~"+col14+"~"
					    		    		+ col15+"~"+col16+"~"+col17;
					    		    	strBody +="|";				    		    		
					    		    	intCount++;
					    			} catch (Exception e) {
					    				Log.e(TAG,"error:"+e.getMessage());
					    			}
					    		} while (cursor.moveToNext());
					    	}
					    	cursor.close();
					    	db.close();

							// The wine text is added first; the remaining pairs follow once the
							// wish rows are read.
							nameValuePairs.add(new BasicNameValuePair("export", strBody));
							
							//get Hardware ID
							try{
								Android_ID = Secure.getString(getContentResolver(),   		
										Secure.ANDROID_ID);
							} catch (Exception e) {
								Android_ID = "ID_NOT_FOUND";
							}
		    				// Each wish row gives 11 '~'-separated fields and a trailing '|'. For
		    				// example, id 2 named "X" starts "2~X~".
		    				String wishBody = "";
		    				WishDb dbw = new WishDb(ExportServer.this);
		    				dbw.open();
				    		Cursor cursorw = dbw.getItemsAsc();
				    		if (cursorw.moveToFirst()) {
				    			// Wish rows get no per-row catch. One failing row aborts the whole
				    			// export through the outer catch, and nothing is posted. Text
				    			// fields are rewritten as in the wine rows, with null sent as "".
				    			do {
				    				String name = field(cursorw.getString(1));
						    		wishBody += cursorw.getInt(0)+"~"+name+"~";
						    		wishBody += field(cursorw.getString(2))+"~"+cursorw.getInt(3)+"~";
						    		wishBody += cursorw.getInt(4)+"~"+cursorw.getFloat(5)+"~";
						    		wishBody += cursorw.getInt(6)+"~"+cursorw.getInt(7)+"~";
						    		wishBody += field(cursorw.getString(8))+"~"+field(cursorw.getString(9))+"~";
						    		wishBody += cursorw.getInt(10)+"";				    				
					    			wishBody +="|";
						    		intCountWish++;
				    			} while (cursorw.moveToNext());
				    		}
				    		cursorw.close();
				    		dbw.close();
							
							
			    			// guid carries the ANDROID_ID value read above, or the fallback.
			    			nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
			    			nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
			    			nameValuePairs.add(new BasicNameValuePair("source", "android"));
			    			nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
			    			nameValuePairs.add(new BasicNameValuePair("nickname", strName));
			    			nameValuePairs.add(new BasicNameValuePair("email", strEmail));
			    			nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
			    			nameValuePairs.add(new BasicNameValuePair("wishexport", wishBody));
			    			// The form entity percent-encodes each value in UTF-8, so the '~' and
			    			// '|' separators reach the server intact inside the fields.
			    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					    	HttpResponse response = httpclient.execute(httppost);
					    	// Only a 200 reply marks the export as done; any other status means
					    	// the server stored nothing.
					    	bExported = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
					    	// For example, a 500 reply stores a status line such as "HTTP/1.1 500
					    	// Internal Server Error".
					    	if (!bExported) strError = response.getStatusLine().toString();
					    } catch (ClientProtocolException e) {
					    	bExported = false;
					    	strError = "ClientProtocolException - " + e.getMessage();
					    	Log.e(TAG,"error:"+e.getMessage());
					    } catch (IOException e) {
					    	// IOException covers network failures, and unlike the other two cases
					    	// it is not logged.
					    	bExported = false;
					    	strError = "IOException - " + e.getMessage();
					    } catch (Exception e) {
					    	bExported = false;
					    	strError = "Exception - " + e.getMessage();
					    	Log.e(TAG,"error:"+e.getMessage());
					    } finally {
					    	// Releases the client's connections whether the request succeeded,
					    	// failed or was never sent.
					    	httpclient.getConnectionManager().shutdown();
					    }
					    // Reached after the reply or after any caught exception, so the progress
					    // dialog is always replaced by a result.
					    uiThreadCallback.post(runInUIThread);
					}
				};               	
					// start returns at once; the progress dialog stays up until the posted
					// Runnable dismisses it.
					background.start();
				}
    	}

	// A text field of the export: '~' and '|' become '^' so they cannot split a field or a row,
	// and null is sent as "".
	private static String field(String text) {
		// For example, "a|b~c" becomes "a^b^c".
		return text == null ? "" : text.replace('~','^').replace('|','^');
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * One listener for all four tabs, chosen by view id. Only the Main tab adds CLEAR_TOP; no tab
	 * finishes this activity.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		 public void onClick(View v) {			
			 switch (v.getId()) {
			 	 case R.id.tab1:
			 		Intent intentMain = new Intent(ExportServer.this, Main.class);
					intentMain.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentMain);
			 		break;
			 	 case R.id.tab2:		
			 		Intent intent2 = new Intent(ExportServer.this, Search.class);
				    intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    startActivity(intent2);
			 		 break;
			 	case R.id.tab3:
			 		Intent intent3 = new Intent(ExportServer.this, Wishlist.class);
			 		intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent3);
			 		 break;
			 	case R.id.tab4:					
			 		Intent intent4 = new Intent(ExportServer.this, Dashboard.class);
			 		intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);					
					startActivity(intent4);
			 }
		 }
	};	
	
	/**
	 * Connects the four tab views from the layout to the shared listener; onCreate calls it after
	 * setContentView.
	 */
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
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_HOME = 0;
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_EXIT = 2;
    /* Creates the menu items */
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {    		
 		// All items go in group 0 with order 0, so they appear in the order they are added.
 		menu.add(0, MENU_HOME, 0, "Home");
 		menu.add(0, MENU_SETTINGS, 0, "Settings");
 		menu.add(0, MENU_EXIT, 0, "Exit");
 		return true;
 	}
 	
 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Ids not listed here return false, so the platform handles them.
	    switch (item.getItemId()) {
	    case MENU_HOME:
	    	Intent intent = new Intent(this, Main.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	        return true;		            
        case MENU_SETTINGS:
        	Intent intentSet = new Intent(this, Settings.class);
        	intentSet.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(intentSet);
            return true;
        case MENU_EXIT:
       	    // Goes back to Main like Home, but adds mode=exit to the intent and finishes this
       	    // activity as well.
       	    intent = new Intent(this, Main.class);
       	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
       	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	   	intent.putExtra("mode", "exit");
     	   	startActivity(intent);
	    	this.finish();
            return true;    	
	    }
	    return false;
	}
	
	/**
	 * Closes any dialog still showing when the screen is left. The worker keeps running, and its
	 * Runnable checks isShowing before it dismisses.
	 */
	@Override
	protected void onPause() { 
		super.onPause();
		if (myAlertDialog != null)
			if (myAlertDialog.isShowing())
				try{myAlertDialog.dismiss();} catch(Exception e) {}
    	
    	if (myProgressDialog != null)
			if (myProgressDialog.isShowing())
				try{myProgressDialog.dismiss();} catch(Exception e) {}
	};
	
	/**
	 * Dismisses the dialogs before super.onDestroy, so none is left attached to a destroyed
	 * window.
	 */
	@Override
	public void onDestroy() {		
		if (myAlertDialog != null)
			if (myAlertDialog.isShowing())
				try{myAlertDialog.dismiss();} catch(Exception e) {}
    	
    	if (myProgressDialog != null)
			if (myProgressDialog.isShowing())
				try{myProgressDialog.dismiss();} catch(Exception e) {}	
		super.onDestroy();
	}
	
}
