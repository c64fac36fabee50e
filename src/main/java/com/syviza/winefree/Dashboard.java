/*
 * Shows the Tools screen and routes each tap to another activity. The four tab ids map to fixed
 * screens. Every other clicked id is looked up in BUTTONS, and the screen at the same index in
 * SCREENS is started. One listener, created when the activity is constructed, serves every button,
 * and the options menu offers Home, Settings and Exit.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * The Tools tab: one button for each tool screen.
 */
public class Dashboard extends Activity
{
    /**
     * BUTTONS and SCREENS are parallel arrays: the button at index i opens the screen at index i,
     * so both must keep the same length and order. For example, btn_restore is at index 3 and
     * opens Restore.
     */
    private static final int[] BUTTONS = {R.id.btn_stats, R.id.btn_bulk, R.id.btn_backup, R.id.btn_restore,
            R.id.btn_csv, R.id.btn_random, R.id.btn_settings};
    private static final Class<?>[] SCREENS = {Stats.class, Bulk.class, ExportServer.class, Restore.class,
            CsvExport.class, PickRandom.class, Settings.class};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dashboard);
        App.getTheme(this, findViewById(R.id.baselayout));
        for (int id : BUTTONS)
        {
            findViewById(id).setOnClickListener(onClickListener);
        }
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
    }

    /**
     * This is a field initializer, so the listener already exists when onCreate attaches it to the
     * views.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            Intent intent;
            switch (view.getId())
            {
                case R.id.tab1:
                    intent = new Intent(Dashboard.this, Main.class);
                    // CLEAR_TOP goes back to an existing Main in the task and drops the screens
                    // above it, instead of stacking a second Main.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                case R.id.tab2:
                    intent = new Intent(Dashboard.this, Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    break;
                case R.id.tab3:
                    intent = new Intent(Dashboard.this, Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    break;
                case R.id.tab4:
                    // tab4 is this page, no new screen
                    return;
                default:
                    // Only ids from BUTTONS reach this branch, because only they and the tabs get
                    // this listener. The scan stops at the first match.
                    int i = 0;
                    while (BUTTONS[i] != view.getId())
                    {
                        i++;
                    }
                    intent = new Intent(Dashboard.this, SCREENS[i]);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    break;
            }
            startActivity(intent);
        }
    };

    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        switch (item.getItemId())
        {
            case 0:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case 2:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives the extra mode=exit, and this screen finishes itself so it does
                // not stay under Main.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        return false;
    }
}
