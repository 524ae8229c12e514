/*
 * Sends feedback through a local settings server and checks the toast shown in each case: empty
 * content, a successful post, leaving the screen during the post, and a stopped server. HTTPS goes
 * to the server as a proxy using its SSL context, and clearProxy removes the proxy settings after
 * each test. send and toastAfter turn a menu action into the text of the next toast.
 */
package net.ralnovik.lock4whatsapp.modules.feedback;

import android.os.Looper;

import net.ralnovik.lock4whatsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

import settings.server.SettingsServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @After
    public void clearProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void sendsFeedbackOrSaysWhyNot() throws Exception {
        SettingsServer server = new SettingsServer(0, File.createTempFile("config", ".json").getPath());
        // only the TLS tunnel is offered: a plain HTTP post fails
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.getTlsPort());
        // The default socket factory comes from the server's own SSL context, so HTTPS connections
        // opened by the activity accept the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
        FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
        assertEquals(a.getString(R.string.please_input_feedback_content), send(a));
        assertNull(server.content);

        a.mEditMail.setText("me@x.org");
        // The content holds &, = and a space, so the equality checks below show that these
        // characters arrive unchanged.
        a.mEditContent.setText("a&b=c d");
        assertEquals(a.getString(R.string.thank_for_feedback), send(a));
        assertEquals("me@x.org", server.mail);
        assertEquals("a&b=c d", server.content);
        assertTrue(a.isFinishing());

        // leaving the screen while the post is under way closes its dialog
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
        c.get().mEditContent.setText("leaving");
        // The toast count is taken before the send, so toastAfter waits for a toast newer than any
        // already shown.
        int n = ShadowToast.shownToastCount();
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send_feedback));
        c.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The post still completes and thanks the user even though the screen is gone.
        assertEquals(a.getString(R.string.thank_for_feedback), toastAfter(n));

        // With the server stopped the post fails, and the screen stays open with the typed content
        // kept.
        server.stop();
        a = Robolectric.setupActivity(FeedbackActivity.class);
        a.mEditContent.setText("again");
        assertEquals(a.getString(R.string.network_failed), send(a));
        assertFalse(a.isFinishing());
        assertEquals("again", a.mEditContent.getText().toString());
    }

    private static String send(FeedbackActivity a) throws Exception {
        int n = ShadowToast.shownToastCount();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_feedback));
        return toastAfter(n);
    }

    private static String toastAfter(int n) throws Exception {
        // Idles the main looper every 20 ms until the toast count rises or 10 seconds pass; the
        // sleep gives work outside the main looper time to finish. On timeout it returns the
        // latest older toast, and the caller's assertion then fails.
        for (long end = System.currentTimeMillis() + 10000;
             ShadowToast.shownToastCount() == n && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
