/*
 * Shows CSV export options, a column checkbox for each wine field and a delimiter spinner preset
 * from the stored 'delimiter' preference, but both the email and save buttons only open an upgrade
 * dialog. That dialog either dismisses itself or opens the store listing through a market URI. A
 * shared tab listener and a three-item options menu move to the other screens, with Home and Exit
 * returning to Main through CLEAR_TOP.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class CsvExport extends Activity {
    CheckBox chkName;
    CheckBox chkYear;
    CheckBox chkQty;
    CheckBox chkBarcode;
    CheckBox chkCategory;
    CheckBox chkRating;
    CheckBox chkNote;
    CheckBox chkPrice;
    CheckBox chkDrinkBy;
    CheckBox chkProducer;
    CheckBox chkContact;
    CheckBox chkRegion;
    CheckBox chkCountry;
    CheckBox chkLocation;
    CheckBox chkPurchased;
    CheckBox chkDistributor;
    TextView status;
    String strExport = "";
    ProgressDialog myProgressDialog;
    private AlertDialog myAlertDialog = null;
    boolean bSuccess = false;
    private SharedPreferences prefs;
    private Spinner chcDelimiter;
    private static final String TAG = CsvExport.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Has to run before setContentView, or the feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.csvexport);

        RelativeLayout layout = findViewById(R.id.baselayout);
        App.getTheme(this, layout);

        // Runs after setContentView because it looks up the tab views; before that, findViewById
        // would return null.
        setListeners();

        status = findViewById(R.id.status);
        chkName = findViewById(R.id.chk_name);
        chkCategory = findViewById(R.id.chk_category);
        chkYear = findViewById(R.id.chk_year);
        chkBarcode = findViewById(R.id.chk_barcode);
        chkRating = findViewById(R.id.chk_rating);
        chkNote = findViewById(R.id.chk_note);
        chkQty = findViewById(R.id.chk_qty);
        chkPrice = findViewById(R.id.chk_price);
        chkProducer = findViewById(R.id.chk_producer);
        chkContact = findViewById(R.id.chk_contact);
        chkRegion = findViewById(R.id.chk_region);
        chkCountry = findViewById(R.id.chk_country);
        chkPurchased = findViewById(R.id.chk_purchased);
        chkDistributor = findViewById(R.id.chk_distributor);
        chkLocation = findViewById(R.id.chk_location);
        chkDrinkBy = findViewById(R.id.chk_drinkby);
        // Disabled so the user cannot change the name column's checkbox.
        chkName.setEnabled(false);

        // get delimiter
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Stored spinner position, 0 when the preference is absent; it is passed straight to
        // setSelection as a position in R.array.delimiters.
        int delimiter = prefs.getInt("delimiter", 0);

        chcDelimiter = findViewById(R.id.delimiter);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delimiters, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcDelimiter.setAdapter(adapter);
        // Set after the adapter, so the position refers to the loaded delimiter list.
        chcDelimiter.setSelection(delimiter);

        Button btnEmail = findViewById(R.id.btn_email);
        Button btnSave = findViewById(R.id.btn_save);
        // Both buttons open the same upgrade dialog.
        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showUpgrade();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showUpgrade();
            }
        });
    }

    private void showUpgrade() {
        // A new dialog is built on each call and stored in myAlertDialog, which the positive
        // button's listener reads when it dismisses.
        myAlertDialog = new AlertDialog.Builder(CsvExport.this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your wines. Just backup your wines from the free version and restore them in the paid version.");
        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses only while the dialog is still showing.
                if (myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }
        });
        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_VIEW on the market URI opens the store page; Android throws
                // ActivityNotFoundException when no installed app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.syviza.wine"));
                startActivity(intent);
            }
        });
        myAlertDialog.show();
    }


    private void setListeners() {
        TextView aTab = findViewById(R.id.tab1);
        aTab.setOnClickListener(onClickListener);
        aTab = findViewById(R.id.tab2);
        aTab.setOnClickListener(onClickListener);
        aTab = findViewById(R.id.tab3);
        aTab.setOnClickListener(onClickListener);
        aTab = findViewById(R.id.tab4);
        aTab.setOnClickListener(onClickListener);
    }

    /**
     * A field initializer, so it is set when the activity object is constructed, before onCreate
     * calls setListeners.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent myIntent;
            switch (view.getId()) {
                // Home clears the activities above Main; the other tabs start their screen on top
                // without clearing anything.
                case R.id.tab1:
                    myIntent = new Intent(CsvExport.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
                case R.id.tab2:
                    myIntent = new Intent(CsvExport.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                case R.id.tab3:
                    myIntent = new Intent(CsvExport.this, Wishlist.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                case R.id.tab4:
                    myIntent = new Intent(CsvExport.this, Dashboard.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
            }
        }
    };

    /**
     * Ids 0 to 2 must match the cases in onOptionsItemSelected.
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
                myIntent = new Intent(CsvExport.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;
            case 1:
                myIntent = new Intent(CsvExport.this, Settings.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                return true;
            // Exit passes mode=exit to Main and also finishes this screen.
            case 2:
                myIntent = new Intent(CsvExport.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("mode", "exit");
                startActivity(myIntent);
                finish();
                return true;
        }
        return false;
    }
}
