/*
 * Robolectric tests that launch WebActivity with a start URL, then drive its JavaScript bridge by
 * command name through the AppRun helpers and check the effect. A command either answers the page
 * by loading a javascript: URL that calls window.oktaMobile, changes shared preferences or
 * cookies, finishes the activity, or starts another activity. Preferences that a command reads,
 * such as the push token or the service domain, are written before the activity is launched.
 */
package com.fenlevia.activity;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.fenlevia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private WebActivity open(String url) {
        return launch(WebActivity.class, new Intent().putExtra("initUrl", url));
    }

    @Test
    public void showsItsPageAndAnswersTheDeviceQuestions() throws Exception {
        // Cleared first so that get(0) below is the permission log entry written during this
        // launch.
        ShadowLog.clear();
        // The quote inside the token checks that it reaches the page escaped within a
        // double-quoted string, as the getPushToken check shows.
        prefs().edit().putString("PUSH_TOKEN", "to\"ken").commit();
        WebActivity activity = open("https://www.webservice.example/mobile/notice.do");
        assertEquals("https://www.webservice.example/mobile/notice.do", lastUrl(activity));
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("fenleviaApp"));
        assertEquals("granted: 3, denied: 0", ShadowLog.getLogsForTag("AppPermissionListener").get(0).msg);

        callBridge(activity, "isDevice");
        // Each bridge answer is read back as the last URL the web view was given.
        assertEquals("javascript:window.oktaMobile.isDevice(true);", lastUrl(activity));
        callBridge(activity, "getPushToken");
        assertEquals("javascript:window.oktaMobile.setPushToken(\"to\\\"ken\");", lastUrl(activity));
        callBridge(activity, "getVersion");
        assertEquals("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '0.0.4');", lastUrl(activity));
        callBridge(activity, "isEbiz");
        assertEquals("javascript:window.oktaMobile.setIsEbiz(false);", lastUrl(activity));
        callBridge(activity, "popView");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsDataAndClearsCookies() throws Exception {
        WebActivity activity = open("https://www.webservice.example/a");
        callBridge(activity, "saveData", "card", "{\"id\":\"7\"}");
        assertEquals("{\"id\":\"7\"}", prefs().getString("card", null));
        // The command name loadDate is used as it stands; it answers with the stored JSON escaped
        // into a string literal.
        callBridge(activity, "loadDate", "card");
        assertEquals("javascript:window.oktaMobile.setDeviceData(\"{\\\"id\\\":\\\"7\\\"}\");", lastUrl(activity));
        callBridge(activity, "removeData", "card");
        assertFalse(prefs().contains("card"));

        // A cookie is set first so that hasCookies being false shows clearCookie removed it.
        CookieManager.getInstance().setCookie("https://www.webservice.example", "session=1");
        callBridge(activity, "clearCookie");
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void opensOtherScreens() throws Exception {
        prefs().edit().putString("SERVICE_DOMAIN", "https://www.webservice.example").commit();
        WebActivity activity = open("https://www.webservice.example/a");
        callBridge(activity, "pushView", "/mobile/b.do");
        Intent pushed = nextStarted();
        assertEquals(WebActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("https://www.webservice.example/mobile/b.do", pushed.getStringExtra("initUrl"));

        callBridge(activity, "goHome");
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The two flags together start MainActivity in a fresh task, dropping the existing one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        callBridge(activity, "openUrl", "https://other.example/page");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://other.example/page"), view.getData());

        // openQR starts QRActivity for a result under request code 90, passing its argument on as
        // qtype.
        callBridge(activity, "openQR", "card");
        ShadowActivity.IntentForResult qr = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRActivity.class.getName(), qr.intent.getComponent().getClassName());
        assertEquals(90, qr.requestCode);
        assertEquals("card", qr.intent.getStringExtra("qtype"));
    }
}
