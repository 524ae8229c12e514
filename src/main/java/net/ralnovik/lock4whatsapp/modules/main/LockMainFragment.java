/*
 * Shows the main lock settings and writes the user's choices to shared preferences: the enable
 * switch, the lock style and the relock delay. Choosing a lock style opens pattern or PIN setup
 * for a result. On success, the style label is updated, LockService is started, and if no safe PIN
 * is saved yet, password-reset setup is opened next. A relock choice stores both a menu index and
 * a duration; the index later picks the label text from R.array.next_lock. On creation it prompts
 * for usage access on API 21 and above when that access is missing, and on each resume it shows or
 * hides the install button depending on whether the locked app is installed.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseFragment;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pin.LockPinSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSetupActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class LockMainFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The two request codes let onActivityResult tell pattern setup from PIN setup.
     */
    private static final int REQ_SETUP_PATTERN = 1000;
    private static final int REQ_SETUP_PIN = 2000;

    View mInstallWhatsappView;
    TextView mLockStyleSubText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu can add main_menu items to the host's toolbar.
        setHasOptionsMenu(true);
        // Runs in onCreate, before the fragment's view exists, each time the fragment is created.
        checkAvailable();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Share and feedback are consumed here; settings opens its screen but still returns the
        // superclass's answer, as do unknown items.
        switch (item.getItemId()) {
            case R.id.action_share:
                onShare();
                break;
            case R.id.action_settings:
                onSettings();
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void onShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Constants.SHARE_TEXT, getContext().getPackageName()));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_to)));
    }

    void test() {
        startActivity(new Intent(getActivity(), LockPinSetupActivity.class));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        view.findViewById(R.id.btn_rate_us).setOnClickListener(this);
        view.findViewById(R.id.btn_lock_style).setOnClickListener(this);
        view.findViewById(R.id.btn_setup_relock).setOnClickListener(this);
        SwitchCompat switchCompat = view.findViewById(R.id.switch_enable);
        SharedPreferences preferences = Constants.SharedPrefs.get(getContext());
        // The switch is checked before its listener is attached, so restoring the saved state does
        // not run onCheckedChanged, which would write prefs or start the service again.
        if (preferences.getBoolean(Constants.SharedPrefs.IS_ENABLED, false)) {
            switchCompat.setChecked(true);
        }
        switchCompat.setOnCheckedChangeListener(this);
        mInstallWhatsappView = view.findViewById(R.id.btn_install_whatsapp);
        mInstallWhatsappView.setOnClickListener(this);
        mLockStyleSubText = view.findViewById(R.id.text_lock_type_sub);
        // Any other lock type leaves the layout's default text.
        final int lockStyle = preferences.getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        if(lockStyle == Constants.LockType.UNDEFINED){
            mLockStyleSubText.setText(R.string.lock_style_undefined);
        }else if(lockStyle == Constants.LockType.PATTERN){
            mLockStyleSubText.setText(R.string.lock_style_pattern);
        }else if(lockStyle == Constants.LockType.PIN){
            mLockStyleSubText.setText(R.string.lock_style_pin);
        }

        // The index defaults to 0, the first entry of R.array.next_lock.
        final int relockType = preferences.getInt(Constants.SharedPrefs.RELOCK_TYPE, 0);
        TextView nextLock = view.findViewById(R.id.text_relock_sub);
        updateText(nextLock, relockType);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the install button disappears once the user installs the app
        // from the store and comes back.
        if (!Utils.isWhatsappInstalled(getContext())) {
            mInstallWhatsappView.setVisibility(View.VISIBLE);
        } else {
            mInstallWhatsappView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void checkAvailable(){
        // On API levels below 21 no dialog is shown; from 21 up, it is shown only when usage
        // access is missing, tagged with the dialog's class name.
        if(Build.VERSION.SDK_INT >= 21 && !Utils.hasUsageStatsPermission(getContext())){
            AccessUsageDialogFragment accessUsageDialogFragment = new AccessUsageDialogFragment();
            accessUsageDialogFragment.show(getFragmentManager(), AccessUsageDialogFragment.class.getName());
        }
    }

    private void updateText(TextView nextLock, int relockType){
        // relockType indexes the array directly, so the values 0 to 6 written by setupRelock must
        // follow the array's order; for example, index 3 puts the fourth string into the
        // lock_until_screen_off_detail format.
        String[] texts = getResources().getStringArray(R.array.next_lock);
        nextLock.setText(String.format(getString(R.string.lock_until_screen_off_detail), texts[relockType]));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_lock_style:
                setupLockStyle(v);
                break;
            case R.id.btn_setup_relock:
                setupRelock(v);
                break;
            case R.id.btn_install_whatsapp:
                installWhatsapp();
                break;
            case R.id.btn_rate_us:
                rateUs();
                break;
            default:
                break;
        }
    }

    private void setupRelock(View v) {
        // Anchored to the text_relock child inside the tapped button rather than to the button
        // itself.
        PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.text_relock));
        popupMenu.getMenuInflater().inflate(R.menu.relock_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // These defaults mean that an item with no matching case stores index 0 with
                // duration 0.
                long relockDuration = 0;
                int relockIndex = 0;
                switch (menuItem.getItemId()) {
                    case R.id.relock_0:
                        relockDuration = Constants.RelockType.RIGHT_NOW;
                        relockIndex = 0;
                        break;
                    case R.id.relock_1:
                        relockDuration = Constants.RelockType.FIVE_SECOND;
                        relockIndex = 1;
                        break;
                    case R.id.relock_2:
                        relockDuration = Constants.RelockType.TEN_SECOND;
                        relockIndex = 2;
                        break;
                    case R.id.relock_3:
                        relockDuration = Constants.RelockType.HALF_MINUTE;
                        relockIndex = 3;
                        break;
                    case R.id.relock_4:
                        relockDuration = Constants.RelockType.ONE_MINUTE;
                        relockIndex = 4;
                        break;
                    case R.id.relock_5:
                        relockDuration = Constants.RelockType.FIVE_MINUTE;
                        relockIndex = 5;
                        break;
                    case R.id.relock_6:
                        relockDuration = Constants.RelockType.SCREEN_OFF;
                        relockIndex = 6;
                        break;
                }
                // Index and duration are written in one edit, so they change together; the index
                // drives the label and the duration holds the delay value.
                Constants.SharedPrefs.get(getContext()).edit().putInt(Constants.SharedPrefs.RELOCK_TYPE, relockIndex).putLong(Constants.SharedPrefs.RELOCK_DURATION, relockDuration).apply();
                // The null check covers the fragment's view being gone by the time a popup item is
                // picked.
                if(getView() != null){
                    TextView nextLock = getView().findViewById(R.id.text_relock_sub);
                    updateText(nextLock, relockIndex);
                }
                // Sent after apply(), which updates the in-memory preferences at once, so readers
                // in the same process see the new values.
                Utils.broadcastRelockChanged(getContext());
                return true;
            }
        });
        popupMenu.show();
    }

    private void setupLockStyle(View v) {
        // Anchored to the text_lock_type child of the tapped button.
        PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.text_lock_type));
        popupMenu.getMenuInflater().inflate(R.menu.lock_type_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_lock_pattern:
                        setupPattern();
                        break;
                    case R.id.action_lock_pin:
                        setupPin();
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void setupPattern() {
        Intent intent = new Intent(getActivity(), LockPatternSetupActivity.class);
        // Started for a result so that onActivityResult can react only to a completed setup.
        startActivityForResult(intent, REQ_SETUP_PATTERN);
    }

    private void setupPin() {
        Intent intent = new Intent(getActivity(), LockPinSetupActivity.class);
        startActivityForResult(intent, REQ_SETUP_PIN);
    }

    private void rateUs() {
        try {
            // If no app handles the market: URI, startActivity throws; the catch turns that into
            // the no_market toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_enable:
                // Written first, so the switch state is saved even when enabling leads into lock
                // style setup instead of starting the service.
                Constants.SharedPrefs.get(getContext()).edit().putBoolean(Constants.SharedPrefs.IS_ENABLED, isChecked).apply();
                if (!isChecked) {
                    // Disabling only sends the broadcast; this code does not stop LockService
                    // itself.
                    Utils.broadcastLockDisabled(getContext());
                } else {
                    int lockStyle = Constants.SharedPrefs.get(getContext()).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
                    // With no lock type chosen yet, enabling opens the style popup; the service is
                    // then started from onActivityResult after setup succeeds.
                    if (lockStyle == Constants.LockType.UNDEFINED) {
                        if(getView() != null){
                            setupLockStyle(getView().findViewById(R.id.btn_lock_style));
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LockService.class);
                        getContext().startService(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void installWhatsapp() {
        try {
            // Opens the store page for LOCKED_APP_PACKAGE_NAME, with the same missing-store
            // fallback as rateUs.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.LOCKED_APP_PACKAGE_NAME));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as leaving setup with back, change nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_SETUP_PATTERN) {
                mLockStyleSubText.setText(getString(R.string.lock_style_pattern));
                Intent intent = new Intent(getContext(), LockService.class);
                getContext().startService(intent);
            } else if (requestCode == REQ_SETUP_PIN) {
                mLockStyleSubText.setText(getString(R.string.lock_style_pin));
                Intent intent = new Intent(getContext(), LockService.class);
                getContext().startService(intent);
            }

            // Checked after any successful setup, so the first one continues into reset-password
            // setup; a null default counts as empty.
            String safePin = Constants.SharedPrefs.get(getContext()).getString(Constants.SharedPrefs.SAFE_PIN, null);
            if(TextUtils.isEmpty(safePin)){
                startActivity(new Intent(getContext(), PasswordResetSetupActivity.class));
            }
        }
    }

    /**
     * Static, so the system can re-create the dialog after a configuration change through its
     * no-argument constructor.
     */
    public static class AccessUsageDialogFragment extends DialogFragment{
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_lock_not_work)
                    .setMessage(R.string.enable_access_usage)
                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system usage-access settings; the Cancel button has no
                            // listener and only dismisses the dialog.
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
