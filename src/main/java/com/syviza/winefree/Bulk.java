/*
 * Runs a scan-and-add loop for wine barcodes. A scan button starts the ZXing barcode scanner;
 * onActivityResult keeps the code in upc, shows a progress dialog, and starts a thread that
 * fetches the server's reply into strReturn, then posts runInUIThread back through a Handler. That
 * runnable reads strReturn: a known wine is added unless its barcode is already stored, 'notfound'
 * reveals a name field whose Add button saves the typed name with upc, and network or URL failures
 * are only logged. Each outcome rebinds btnScan and updates the added and skipped counters in the
 * header.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Bulk extends Activity {
    Button btnAdd;
    TextView txtHeader;
    Button btnDone;
    Button btnScan;
    ScrollView scroller;
    TextView txtLog;
    TextView lblName;
    EditText txtName;
    private static final String TAG = Bulk.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
    DbAdapter mDbHelper;
    /**
     * Barcode of the latest scan; the lookup thread, the duplicate check and the Add button all
     * read this one field, so a new scan replaces what a pending Add would save.
     */
    private String upc = "";
    private ProgressDialog myProgressDialog = null;
    /**
     * Handoff between the lookup thread and runInUIThread: either the raw reply with each line
     * ending in a newline, or the marker 'error' or 'nonetwork' set when the request fails.
     */
    private String strReturn = "";
    /**
     * Running totals for this activity instance, shown in txtHeader after every add or skip.
     */
    private int intAdded = 0;
    private int intSkipped = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must precede setContentView, because requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags crash reports with this activity's class name.
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.bulk);

        RelativeLayout layout = findViewById(R.id.baselayout);
        App.getTheme(this, layout);

        mDbHelper = new DbAdapter(this);
        btnScan = findViewById(R.id.btn_scan);
        btnDone = findViewById(R.id.btn_done);
        btnAdd = findViewById(R.id.btn_add);
        txtLog = findViewById(R.id.txt_log);
        txtHeader = findViewById(R.id.header);
        scroller = findViewById(R.id.scroll);
        lblName = findViewById(R.id.lbl_name);
        txtName = findViewById(R.id.txt_name);

        // Used only after a 'notfound' reply: saves the typed name as a new row with a fresh UUID,
        // the scanned upc, varietal 0 and the fixed values below for the other fields, then hides
        // the entry controls again.
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                String strNewEntry = txtName.getText().toString();
                // The adapter is opened just for this insert and closed right after, the same
                // open/close bracket used around every database step in this class.
                mDbHelper.open();
                String strRandom = UUID.randomUUID().toString();
                mDbHelper.createNote(strNewEntry, strRandom, 0, -1, 0f, "", -1, -1f, "", "", "", "", upc, -1, -1);
                mDbHelper.close();
                txtLog.append("\nSuccessfully added: " + strNewEntry + "\n");
                intAdded++;
                txtHeader.setText("Wine added: " + intAdded + "  Wine skipped: " + intSkipped);
                scrollDown(200);
                btnAdd.setVisibility(View.INVISIBLE);
                lblName.setVisibility(View.INVISIBLE);
                txtName.setVisibility(View.INVISIBLE);
                txtName.setText("");
                btnScan.setText("Scan Another");
                // Replaces the 'Skip & Scan New' listener, so a later press starts a scan without
                // counting a skip.
                btnScan.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        try {
                            IntentIntegrator integrator = new IntentIntegrator( Bulk.this );
                            // Limits the scan intent to the barcode scanner app; any exception
                            // from these calls is caught, logged and shown as a centred toast.
                            integrator.setTargetApplications(IntentIntegrator. TARGET_BARCODE_SCANNER_ONLY);
                            integrator.initiateScan();
                        } catch (  Exception e ) {
                            Toast t =  Toast. makeText( Bulk.this , "Error loading Barcode Scanner" , Toast.LENGTH_LONG);
                            t.setGravity( Gravity. CENTER , t.getXOffset()/2 , t.getYOffset()/2 );
                            t.show();
                            Log.e(TAG, "error:" + e.getMessage());
                        }
                    }
                });
            }
        });

        // Initial scan listener; later results swap other listeners onto the same button.
        btnScan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try {
                    IntentIntegrator integrator = new IntentIntegrator( Bulk.this );
                    integrator.setTargetApplications(IntentIntegrator. TARGET_BARCODE_SCANNER_ONLY);
                    integrator.initiateScan();
                } catch (  Exception e ) {
                    Toast t =  Toast. makeText( Bulk.this , "Error loading Barcode Scanner" , Toast.LENGTH_LONG);
                    t.setGravity( Gravity. CENTER , t.getXOffset()/2 , t.getYOffset()/2 );
                    t.show();
                    Log.e(TAG, "error:" + e.getMessage());
                }
            }
        });

        // If Main is already in the task, CLEAR_TOP removes the activities above it, this one
        // included.
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
        {
            Intent myIntent = new Intent(Bulk.this, Main.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans and results for other request codes are ignored; a null parse result
        // also returns here before any state changes.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult == null) { return; }
            // getContents may return null; String.valueOf then sends the text 'null' as the code,
            // and the log line after thread.start skips it.
            upc = scanningResult.getContents();

            myProgressDialog = new ProgressDialog(Bulk.this);
            myProgressDialog.setIcon(R.drawable.barcode);
            myProgressDialog.setTitle("Looking up barcode");
            myProgressDialog.setMessage("Contacting Wine Server...");
            // Any failure to show the dialog is swallowed so the lookup still runs; runInUIThread
            // checks isShowing before it dismisses.
            try {
                myProgressDialog.show();
            } catch (Exception e) {
                // NOP
            }

            // Created on the UI thread, so it is bound to that thread's looper and post() runs
            // runInUIThread where the views may be touched.
            final Handler uiThreadCallback = new Handler();
            final Runnable runInUIThread = new Runnable() {
                public void run()
                {
                    if ( myProgressDialog != null && myProgressDialog.isShowing() ) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception e) {
                            // NOP
                        }
                    }

                    // Trimming removes the newline the reader adds after each line, so a reply
                    // read as 'notfound\n' matches 'notfound'; a server reply of 'error' or
                    // 'nonetwork' is handled the same as the thread's own markers.
                    strReturn = strReturn.trim();
                    if ( strReturn.equals("notfound") ) {
                        txtLog.append("\nWine not found");
                        scrollDown(150);
                        btnAdd.setVisibility(View.VISIBLE);
                        lblName.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        btnScan.setText("Skip & Scan New");
                        // In the not-found state the scan button means skip: it counts the skip,
                        // clears and hides the name entry, and starts the next scan directly.
                        btnScan.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                txtLog.append("\nSkipped\n");
                                scrollDown(100);
                                intSkipped++;
                                txtHeader.setText("Wines added: " + intAdded + "  Wines skipped: " + intSkipped);
                                btnAdd.setVisibility(View.INVISIBLE);
                                lblName.setVisibility(View.INVISIBLE);
                                txtName.setVisibility(View.INVISIBLE);
                                txtName.setText("");
                                IntentIntegrator integrator = new IntentIntegrator( Bulk.this );
                                integrator.setTargetApplications(IntentIntegrator. TARGET_BARCODE_SCANNER_ONLY);
                                integrator.initiateScan();
                            }
                        });
                    } else if ( strReturn.equals("nonetwork") ) {
                        txtLog.append("\nUnable to connect to wine server\n");
                        scrollDown(100);
                    } else if ( strReturn.equals("error") ) {
                        txtLog.append("\nError looking up barcode\n");
                        scrollDown(100);
                    } else {
                        try {
                            boolean bFound = false;

                            // check whether this bar code is already in the collection
                            mDbHelper.open();
                            // Any result row whose first column is above 0 marks the barcode as
                            // already stored; each such row adds one skip and blocks the insert.
                            Cursor dupCursor = mDbHelper.getCountBarcode(upc);
                            if ( dupCursor.moveToFirst() ) {
                                do {
                                    if ( dupCursor.getInt(0) > 0 ) {
                                        txtLog.append("\nNOT ADDED. This bar code has already been added to your collection.\n");
                                        bFound = true;
                                        intSkipped++;
                                        txtHeader.setText("Wines added: " + intAdded + "  Wines skipped: " + intSkipped);
                                    }
                                } while ( dupCursor.moveToNext() );
                            }

                            // Closed here because the insert below reopens the adapter.
                            dupCursor.close();
                            mDbHelper.close();
                            if ( !bFound ) {
                                String strWine = "";
                                int intVarietal = 0;
                                int intRating = 0;
                                String strNote = "";
                                // if strReturn has 3 values separated by line breaks, they are name, rating, varietal
                                if ( strReturn.indexOf("\n") > 0 ) {
                                    String[] arrReturn = strReturn.split("\n");
                                    if ( arrReturn != null ) {
                                        if ( arrReturn.length > 1 ) {
                                            strWine = "";
                                            if ( arrReturn[0] != null ) {
                                                strWine = arrReturn[0];
                                            }
                                            if ( arrReturn[1] != null ) {
                                                try {
                                                    // The rating line is parsed without trimming, so
                                                    // text such as ' 88' or 'n/a' falls back to 0, which
                                                    // is later stored as -1.
                                                    intRating = Integer.parseInt(arrReturn[1]);
                                                } catch(NumberFormatException nfe) {
                                                    intRating = 0;
                                                }
                                            }
                                        } else {
                                            strWine = strReturn;
                                        }

                                        if ( arrReturn.length > 2 ) {
                                            try {
                                                // The varietal line is trimmed first; text that is
                                                // not a number leaves the varietal at 0.
                                                intVarietal = Integer.parseInt(arrReturn[2].trim());
                                            } catch (NumberFormatException nfe) {
                                                intVarietal = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // if strReturn just has name, go with it
                                    strWine = strReturn;
                                }
                                txtLog.append("\nWine found: " + strWine);
                                if (intVarietal != 0) {
                                    // The varietal is used as an index into R.array.varietals; a
                                    // value outside the array throws, and the catch below reports
                                    // 'Error adding wine' before any row is inserted.
                                    String[] strArrVarietals = getResources().getStringArray(R.array.varietals);
                                    txtLog.append("\nVarietal: " + strArrVarietals[intVarietal]);
                                }
                                mDbHelper.open();
                                String strRandom = UUID.randomUUID().toString();
                                // A rating of 0, whether it was missing or could not be parsed, is
                                // stored as -1.
                                if ( intRating == 0 ) { intRating = -1; }
                                mDbHelper.createNote(strWine, strRandom, intVarietal, intRating, 0f, strNote, -1, -1f, "", "", "", "", upc, -1, -1);
                                mDbHelper.close();
                                txtLog.append("\nSuccessfully added\n");
                                intAdded++;
                                txtHeader.setText("Wines added: " + intAdded + "  Wines skipped: " + intSkipped);
                                scrollDown(200);
                            }
                            // Reached after an insert or a duplicate skip; the button goes back to
                            // plain scanning.
                            btnScan.setText("Scan Another");
                            btnScan.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    IntentIntegrator integrator = new IntentIntegrator( Bulk.this );
                                    integrator.setTargetApplications(IntentIntegrator. TARGET_BARCODE_SCANNER_ONLY);
                                    integrator.initiateScan();
                                }
                            });

                        } catch (Exception e) {
                            strReturn = "error";
                            Log.e(TAG, "error:" + e.getMessage());
                            txtLog.append("\nError adding wine\n");
                            scrollDown(100);
                        }

                    }

                }
            };

            Thread thread = new Thread() {
                public void run()
                {

                    try {
                        // Builds the lookup URL from Main.SERVER_URL and Main.VERSION, with the
                        // code URL-encoded as UTF-8; openStream blocks on the network, which
                        // Android refuses on the UI thread.
                        URL url = new URL(Main.SERVER_URL + "barcode?v=" + Main.VERSION + "&code=" + URLEncoder.encode(String.valueOf(upc), "UTF-8"));
                        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()), 1024);
                        try {
                            String s;
                            // Reset once the stream is open so an earlier reply never carries
                            // over; each line keeps a trailing newline for the split in
                            // runInUIThread.
                            strReturn = "";
                            while ((s = br.readLine()) != null) {
                                strReturn = strReturn + s + "\n";
                            }
                        } finally {
                            br.close();
                        }
                    } catch (MalformedURLException e) {
                        Log.i(TAG, "malformedexception=" + e.getMessage());
                        strReturn = "error";
                    } catch (IOException e) {
                        Log.i(TAG, "ioexception=" + e.getMessage());
                        strReturn = "nonetwork";
                    }

                    // Posted after a full read or after either caught failure, so the dialog is
                    // dismissed and the reply handled on the UI thread in every one of those
                    // cases.
                    uiThreadCallback.post(runInUIThread);
                }
            };
            thread.start();

            // Runs before runInUIThread can, because that runnable is queued on this same UI
            // thread; the scanned code therefore appears in the log ahead of the lookup result.
            if ( upc != null ) { txtLog.append("\nScanned bar code: " + upc); }
        }
    }

    /**
     * Posts fullScroll to run in a later pass of the UI queue rather than during the current
     * handler, after the text just appended is in the view.
     */
    void scrollDown(int delayMillis)
    {
                scroller.post(new Runnable() {
                    public void run() {
                        scroller.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
    }


    /**
     * Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        switch (item.getItemId()) {
            case 0:
                myIntent = new Intent(Bulk.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;
            case 1:
                myIntent = new Intent(Bulk.this, Settings.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                return true;
            // Exit returns to Main with mode=exit and also finishes this activity.
            case 2:
                myIntent = new Intent(Bulk.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("mode", "exit");
                startActivity(myIntent);
                finish();
                return true;
        }
        // Unknown ids are reported as unhandled.
        return false;
    }

}
