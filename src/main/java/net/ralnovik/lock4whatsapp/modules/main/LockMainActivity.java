/*
 * Hosts the main screen. It places LockMainFragment in the content area, wires the navigation
 * drawer and two popup-menu buttons, and shows an in-app pattern or PIN lock over the content when
 * locking is enabled and set up. On the first run it schedules a daily repeating alarm that starts
 * WorkerIntentService with the app-config action, then clears the first-run flag so that later
 * launches skip this step. While the activity exists, between onCreate and onDestroy, a local
 * ACTION_MAIN_UNLOCK broadcast triggers a snackbar that asks the user to enable device
 * administration if it is still off.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSingleActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class LockMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    LockMainFragment mLockMainFragment;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    Toolbar mToolbar;

    /**
     * Offers the device-admin prompt once the main screen's lock is opened.
     */
    private BroadcastReceiver mMainUnlockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Actions.ACTION_MAIN_UNLOCK.equals(intent.getAction())) {
                checkDeviceAdminManager();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_main);
        // loadLockView only reveals a lock holder view and hands it to a controller; the toolbar
        // and the fragment underneath are still set up afterwards.
        loadLockView();
        initToolbar();
        initFragment();
        //setup app config worker
        final SharedPreferences preferences = Constants.SharedPrefs.get(getApplicationContext());
        // A missing key defaults to true, so a fresh install counts as the first run.
        final boolean isFirstRun = preferences.getBoolean(Constants.SharedPrefs.FIRST_RUN, true);
        if (isFirstRun) {
            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent workerIntent = new Intent(getApplicationContext(), WorkerIntentService.class);
            workerIntent.setAction("action_get_app_config");
            // The fixed request code 1000 and FLAG_UPDATE_CURRENT mean that a repeated call with
            // the same intent reuses one PendingIntent instead of creating a second one.
            final PendingIntent workerPendIntent = PendingIntent.getService(getApplicationContext(), 1000, workerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC fires on wall-clock time without waking the device; the first delivery is due
            // now and then repeats every INTERVAL_DAY, which is 24 hours.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, workerPendIntent);
            // The flag is cleared only after the alarm is scheduled, so a crash before this point
            // schedules again on the next launch and replaces the same PendingIntent.
            preferences.edit().putBoolean(Constants.SharedPrefs.FIRST_RUN, false).apply();
        }

        findViewById(R.id.btn_menu_a).setOnClickListener(this);
        findViewById(R.id.btn_menu_b).setOnClickListener(this);

        // Paired with the unregister in onDestroy, so the receiver stays registered while the
        // activity is stopped in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMainUnlockBroadcastReceiver, new IntentFilter(Constants.Actions.ACTION_MAIN_UNLOCK));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainUnlockBroadcastReceiver);
    }

    private void loadLockView() {
        final boolean enabled = Utils.isLockEnable(getApplicationContext());
        final boolean patternSetup = Utils.isPatternSetup(getApplicationContext());
        // Both conditions must hold; with an UNDEFINED or unknown lock type, neither holder is
        // made visible by this code.
        if (enabled && patternSetup) {
            int lockType = Constants.SharedPrefs.get(getApplicationContext()).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
            if (lockType == Constants.LockType.PATTERN) {
                View patternView = findViewById(R.id.lock_pattern_holder);
                patternView.setVisibility(View.VISIBLE);
                // The controller is not stored in a field; it receives the revealed holder view
                // and this app's package name.
                PatternMainLockController lockController = new PatternMainLockController();
                lockController.setView(patternView);
                lockController.setPackageName(getPackageName());
            } else if (lockType == Constants.LockType.PIN) {
                View pinView = findViewById(R.id.lock_pin_holder);
                pinView.setVisibility(View.VISIBLE);
                // Same wiring as the pattern branch, using the PIN holder and controller.
                PinMainLockController lockController = new PinMainLockController();
                lockController.setView(pinView);
                lockController.setPackageName(getPackageName());
            }
        }
    }

    private void initFragment() {
        // A recreated activity gets its fragment back from the saved state.
        mLockMainFragment = (LockMainFragment) getSupportFragmentManager().findFragmentByTag(LockMainFragment.class.getName());
        if (mLockMainFragment == null) {
            mLockMainFragment = new LockMainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content, mLockMainFragment, LockMainFragment.class.getName()).commit();
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The menu icon replaces the up arrow, so the home button toggles the drawer in
            // onOptionsItemSelected instead of navigating up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mNavigationView.setNavigationItemSelectedListener(this);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.action_share:
                onShare();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
        // The drawer closes after every selection, including items with no case, and returning
        // true marks the item as selected.
        mDrawerLayout.closeDrawer(mNavigationView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the drawer is locked closed, home pops the fragment back stack; otherwise
                // it closes an open drawer or opens a closed one.
                if (mDrawerLayout.getDrawerLockMode(mNavigationView) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    getSupportFragmentManager().popBackStack();
                } else if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                } else {
                    mDrawerLayout.openDrawer(mNavigationView);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // SHARE_TEXT is used as a format string that takes the package name as its single
        // argument.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Constants.SHARE_TEXT, getPackageName()));
        intent.setType("text/plain");
        // createChooser shows the app chooser every time instead of sending straight to a default
        // handler.
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_to)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu_a:
            case R.id.btn_menu_b:
                // Both buttons open the same popup, anchored to whichever button was tapped.
                showLockMenu(v);
                break;
        }
    }

    private void showLockMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.lock_main_menu_rst, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_reset_password:
                        startActivity(new Intent(LockMainActivity.this, PasswordResetSingleActivity.class));
                        break;
                }
                // Returning true consumes every click, including items with no matching case.
                return true;
            }
        });
        popupMenu.show();
    }

    private void checkDeviceAdminManager() {
        if (!Utils.isDeviceManagerEnabled(this)) {
            final View root = findViewById(R.id.content);
            // Guards against the content view not being found; in that case no prompt is shown.
            if (root != null) {
                // LENGTH_INDEFINITE keeps the prompt on screen until the user acts on it or it is
                // dismissed.
                Snackbar snackbar = Snackbar.make(root, R.string.setup_device_manager, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.to_setup, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent is built from the application context rather than the
                        // activity.
                        startActivity(Utils.buildDeviceAdminManagerIntent(LockMainActivity.this.getApplicationContext()));
                    }
                });
                snackbar.show();
            }
        }
    }


}
