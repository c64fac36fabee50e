/*
 * Lets the user pick a sort order, a currency and whether to hide quantities. Each is loaded from
 * default SharedPreferences as an int and written back only when the save button runs saveState,
 * which then returns to Main with CLEAR_TOP. Four theme toggle buttons act as a single-choice
 * group: each one clears all four, checks itself, previews a background on baselayout and opens
 * the upgrade dialog. The dialog is kept in a field so onPause and onDestroy can dismiss it. A tab
 * row and an options menu start the other activities.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Settings extends Activity {

    /**
     * Root view of the settings layout; the theme buttons set its background as a preview, and it
     * is passed to App.getTheme once the layout is inflated.
     */
    RelativeLayout                      baselayout;
    private SharedPreferences           prefs;
    private FirebaseAnalytics           mFirebaseAnalytics;
    private final static String         TAG = Settings.class.getName();
    private Spinner                     chcSort;
    private Spinner                     chcCurrency;
    private CheckBox                    chkHideQty;
    /**
     * Spinner positions and the 0/1 hide flag, as stored under the keys sort, currency and hide;
     * onCreate reads them and saveState overwrites them from the widgets.
     */
    private int                         intSort;
    private int                         intCurrency;
    private int                         intHideQty;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Starts the Crashlytics and Answers kits for this activity; crash reports then get the
        // key activity set to this class name.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The layout must be inflated before any findViewById below, or those calls return null;
        // setListeners also depends on the tab views it creates.
        setContentView(R.layout.settings);
        baselayout = findViewById(R.id.baselayout);
        App.getTheme(Settings.this, baselayout);
        setListeners();

        chkHideQty =         findViewById(R.id.chk_hide_qty);
        btnTheme0 =          findViewById(R.id.btnTheme0);
        btnTheme1 =          findViewById(R.id.btnTheme1);
        btnTheme2 =          findViewById(R.id.btnTheme2);
        btnTheme3 =          findViewById(R.id.btnTheme3);
        // The keys sort, currency and hide must match the ones saveState writes. Each defaults to
        // 0 when never saved, which selects the first spinner entry and leaves the box unchecked.
        prefs =              PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intSort =            prefs.getInt("sort", 0);
        intCurrency =        prefs.getInt("currency", 0);
        intHideQty =         prefs.getInt("hide", 0);

        chcSort =                   findViewById(R.id.chcSort);
        // The stored sort value is a position in the sort_prefs array, so reordering that array
        // changes what existing saved values mean.
        ArrayAdapter<CharSequence>  sa = ArrayAdapter.createFromResource(this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcSort.setAdapter(sa);
        chcSort.setSelection(intSort);

        chcCurrency =               findViewById(R.id.chcCurrency);
        // The saved currency position is also read by Stats to index the same currency array, so
        // both screens rely on one order.
        ArrayAdapter<CharSequence>  ca = ArrayAdapter.createFromResource(this, R.array.currency, android.R.layout.simple_spinner_item);
        ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCurrency.setAdapter(ca);
        chcCurrency.setSelection(intCurrency);

        // Hide is kept as an int: only 1 checks the box, and any other value leaves it as the
        // layout set it.
        if (intHideQty == 1)
            {
            chkHideQty.setChecked(true);
            }

        //default to Blue
        btnTheme0.setChecked(true);

        // Only this button persists the spinners and the checkbox; leaving by a tab or the menu
        // discards changes made on this screen.
        Button btn = findViewById(R.id.save_settings);
        //noinspection Convert2Lambda
        btn.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                // saveState commits synchronously, so the values are already stored when Main is
                // started.
                saveState();
                Intent intent = new Intent(Settings.this , Main.class);
                // CLEAR_TOP finishes any activities above an existing Main in the task, this one
                // included, instead of stacking a new Main on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                }
            });

        //noinspection Convert2Lambda
        btnTheme0.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                // The toggle buttons do not exclude each other, so all four are cleared before
                // this one is checked, which keeps exactly one checked.
                clearThemeButtons();
                btnTheme0.setChecked(true);
                // The background changes only on screen as a preview; nothing in this listener
                // writes it to preferences.
                baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
                showUpgrade();
                }
            });

        //noinspection Convert2Lambda
        btnTheme1.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                clearThemeButtons();
                btnTheme1.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_white);
                showUpgrade();
                }
            });

        //noinspection Convert2Lambda
        btnTheme2.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                clearThemeButtons();
                btnTheme2.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_gray);
                showUpgrade();
                }
            });

        //noinspection Convert2Lambda
        btnTheme3.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                clearThemeButtons();
                btnTheme3.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_green);
                showUpgrade();
                }
            });

        }

    /**
     * Unchecks all four theme toggles; each theme listener calls it first so that it can then
     * check itself alone.
     */
    private void clearThemeButtons()
        {
        btnTheme0.setChecked(false);
        btnTheme1.setChecked(false);
        btnTheme2.setChecked(false);
        btnTheme3.setChecked(false);
        }

    /**
     * Holds the latest upgrade dialog so onPause and onDestroy can dismiss it; each showUpgrade
     * call replaces it with a new one.
     */
    private AlertDialog myAlertDialog = null;

    /**
     * Builds and shows a new dialog on every call, so repeated theme taps each create a fresh
     * dialog while the field keeps only the last one.
     */
    private void showUpgrade()
        {
        myAlertDialog = new AlertDialog.Builder(Settings.this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");

        myAlertDialog.setMessage("Selecting the background color is not available in the free version of this app.\n" +
                                 "\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)" +
                                 "\n\nNote: If you buy the full version, you don't need to re-enter your wines. Just backup your wines from " +
                                 "the free version and restore them in the paid version.");

        // The positive button only closes the dialog; the isShowing check avoids dismissing a
        // dialog that is already gone.
        myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which)
                {
                if (myAlertDialog.isShowing())
                    {
                    myAlertDialog.dismiss();
                    }
                }
            });

        // The negative button opens a market details URI for the package named below, through an
        // ACTION_VIEW intent.
        myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which)
                {
                final String appPackageName = "com.syviza.wine";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(i);
                }
            });

        myAlertDialog.show();
        }

    /**
     * Theme toggles, assigned in onCreate before their listeners are attached.
     */
    private ToggleButton btnTheme0, btnTheme1, btnTheme2, btnTheme3;

    //the menu, similar to tabs at top of the page
    private void setListeners()
        {
        // All four tabs share one listener that switches on the clicked view's id; onCreate calls
        // this after setContentView so the tab views exist.
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
        }

    /**
     * setFlags replaces every flag and addFlags adds to them, so the order in the tab1 case
     * matters: reversed, CLEAR_TOP would be lost. Only tab1 clears back to Main; the other tabs
     * start their screens on top, which leaves Settings on the back stack.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
        {
        public void onClick(View v)
            {
            Intent intent;

            switch (v.getId())
                {
                case R.id.tab1:
                    intent = new Intent(Settings.this , Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;

                case R.id.tab2:
                    intent = new Intent(Settings.this , Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;

                case R.id.tab3:
                    intent = new Intent(Settings.this , Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;

                case R.id.tab4:
                    intent = new Intent(Settings.this , Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;

                }
            }
        };

    private void saveState()
        {
        // Reads the widgets' current state, mirrors it into the fields and writes the same keys
        // that onCreate reads.
        SharedPreferences.Editor editor = prefs.edit();

        intSort = chcSort.getSelectedItemPosition();
        editor.putInt("sort", intSort);

        intCurrency = chcCurrency.getSelectedItemPosition();
        editor.putInt("currency", intCurrency);

        // Checked becomes 1 and unchecked becomes 0, matching the test in onCreate.
        if (chkHideQty.isChecked())
            {
            intHideQty = 1;
            }
        else
            {
            intHideQty = 0;
            }

        editor.putInt("hide", intHideQty);

        // Unlike apply, commit writes synchronously on this thread, so the stored values are in
        // place before the caller starts Main.
        editor.commit();
        }

    /**
     * Adds three items with ids 0, 1 and 2, which onOptionsItemSelected matches by id; returning
     * true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
        }

    // This method is called when a menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        Intent intent;

        switch (item.getItemId())
            {
            // Home and Exit both return to Main with CLEAR_TOP, and Exit also adds the extra mode
            // set to exit and finishes this activity. The Settings item starts another instance of
            // this activity.
            case 0:
                intent = new Intent(Settings.this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case 1:
                intent = new Intent(Settings.this , Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;

            case 2:
                intent = new Intent(Settings.this , Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", "exit");
                startActivity(intent);
                finish();
                return true;

            }

        // Returning false for any other id lets the default menu handling run.
        return false;
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        // Closing a showing dialog here keeps its window from outliving the activity; any error
        // from dismiss is swallowed.
        if (myAlertDialog != null && myAlertDialog.isShowing())
            {
            try { myAlertDialog.dismiss(); } catch (Exception ignore) { }
            }
        }

    @Override
    public void onDestroy()
        {
        // Repeats the dismissal from onPause, before super.onDestroy, for the case where the
        // dialog is still showing.
        if (myAlertDialog != null && myAlertDialog.isShowing())
            {
            try { myAlertDialog.dismiss(); } catch (Exception ignore) { }
            }

        super.onDestroy();
        }
    }
