/*
 * Shows one switch for re-locking when the screen turns off. The switch starts from the stored
 * flag and writes every change straight back to the shared preferences. The toolbar's up arrow
 * closes the screen.
 */
package net.ralnovik.lock4whatsapp.modules.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;

/**
 * Settings that the main panel lacks: re-lock when the screen turns off.
 */
public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar may return null, so the up arrow is enabled only when an action bar
        // is present.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.settings);
        SwitchCompat screenOffSwitch = findViewById(R.id.switch_re_enable_lock_screen_off);
        // The default of true matches the default LockService uses in its screen-off receiver, so
        // a user who never touched the switch sees it on and gets the re-lock.
        screenOffSwitch.setChecked(Constants.SharedPrefs.get(this).getBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, true));
        screenOffSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply writes in the background. LockService reads the flag again on every screen-off
        // event, so no broadcast is needed for the change.
        Constants.SharedPrefs.get(this).edit().putBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, isChecked).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
