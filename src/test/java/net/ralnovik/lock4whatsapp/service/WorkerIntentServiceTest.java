/*
 * Serves config JSON through a local settings server to the worker service, then checks what the
 * service stores and what the application applies on its next onCreate. Each fetch rewrites the
 * served file, starts the service with the config action and runs its worker looper. HTTP goes
 * through the server as a proxy. The static account fields and the proxy settings are restored in
 * finally.
 */
package net.ralnovik.lock4whatsapp.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import net.ralnovik.lock4whatsapp.app.Constants.Accounts;
import net.ralnovik.lock4whatsapp.app.Constants.SharedPrefs;
import net.ralnovik.lock4whatsapp.app.LockApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import settings.server.SettingsServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkerIntentServiceTest {
    File config;

    @Test
    public void storesServedConfigAndAppAppliesItOnNextStart() throws Exception {
        // These values are saved so the static constants can be put back for other tests.
        String id = Accounts.INMOBI_ACCOUNT_ID, admob = Accounts.ADMOB_BANNER_AD_UNIT_ID;
        long placement = Accounts.INMOBI_PLACEMENT_ID;
        config = File.createTempFile("config", ".json");
        SettingsServer server = new SettingsServer(0, config.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        try {
            SharedPreferences sp = SharedPrefs.get(RuntimeEnvironment.getApplication());
            // The second fetch sets only should_show_ad, and the third stops before its closing
            // brace. The asserts show should_show_ad ends as 0 and the display index from the
            // first fetch remains. So the partial config did not clear the index, and the broken
            // one changed nothing.
            fetch("{'inmobi_account_id_key':'acc','inmobi_placement_id_key':42,"
                    + "'admob_banner_ad_unit_id_key':'ad/1','should_show_ad':1,'ad_display_ad_index':'admob,inmobi'}");
            fetch("{'should_show_ad':0}");
            fetch("{'should_show_ad':5,'ad_display_ad_index':'inmobi'");
            assertEquals(0, sp.getInt(SharedPrefs.SHOULD_SHOW_AD, -1));
            assertEquals("admob,inmobi", sp.getString(SharedPrefs.AD_DISPLAY_INDEX, null));
            ((LockApp) RuntimeEnvironment.getApplication()).onCreate();
            assertEquals("acc", Accounts.INMOBI_ACCOUNT_ID);
            assertEquals(42L, Accounts.INMOBI_PLACEMENT_ID);
            assertEquals("ad/1", Accounts.ADMOB_BANNER_AD_UNIT_ID);
        } finally {
            Accounts.INMOBI_ACCOUNT_ID = id;
            Accounts.INMOBI_PLACEMENT_ID = placement;
            Accounts.ADMOB_BANNER_AD_UNIT_ID = admob;
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void fetch(String json) throws Exception {
        Files.write(config.toPath(), json.getBytes());
        ServiceController<WorkerIntentService> service = Robolectric.buildService(WorkerIntentService.class,
                new Intent("action_get_app_config")).create().startCommand(0, 1);
        // Work handed to the service's own thread runs only when that thread's looper is idled
        // here.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().contains("WorkerIntentService")) {
                shadowOf(l).idle();
            }
        }
        service.destroy();
    }
}
