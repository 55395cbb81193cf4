/*
 * Launches MainActivity under Robolectric and drives it as the page would, by calling its
 * JavaScript bridge through AppRun.callBridge. Each test then reads back the javascript: url the
 * WebView was last told to load, the shared preferences, or the next started intent. Push handling
 * is tested by giving the activity intents with push extras, both at creation and as new intents.
 * Each test launches a fresh activity with the permissions granted.
 */
package com.fenlevia;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import app.webview.WebViewFragment;
import com.fenlevia.activity.WebActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the launcher shows the service's page with the bridge, and keeps the domain and push token. */
    @Test
    public void startShowsTheServicePage() {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The fragment in mainLayout must be the same instance that the activity hands out.
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertSame(activity.getWebViewFragment(), fragment);
        assertEquals("https://www.webservice.example", lastUrl(activity));
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("fenleviaApp"));
        // Mixed content stays blocked on the service page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());
        // Launching stores the service address as SERVICE_DOMAIN, which PushViewHelper later puts
        // in front of relative pushView paths.
        assertEquals("https://www.webservice.example", prefs().getString("SERVICE_DOMAIN", null));
        final String[] token = new String[1];
        // The stored PUSH_TOKEN is compared with whatever the instance-id task's success listener
        // has put into token[0].
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, result -> token[0] = result.getToken());
        assertEquals(token[0], prefs().getString("PUSH_TOKEN", null));
        System.out.println("MainActivity shows " + fragment.getClass().getSimpleName() + " in mainLayout; its WebView loads "
                + lastUrl(activity) + " with the bridge fenleviaApp; push token " + prefs().getString("PUSH_TOKEN", null));
    }

    @Test
    public void bridgeAnswersTheDeviceQuestions() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        callBridge(activity, "isDevice");
        // Each answer comes back as a javascript: url that calls the matching setter on the page;
        // for example, getVersion produces setVersion('0.0.4').
        assertEquals("javascript:window.oktaMobile.setIsDevice('true');", lastUrl(activity));
        callBridge(activity, "getPushToken");
        assertEquals("javascript:window.oktaMobile.setPushToken('" + prefs().getString("PUSH_TOKEN", null) + "');", lastUrl(activity));
        callBridge(activity, "getVersion");
        assertEquals("javascript:window.oktaMobile.setVersion('0.0.4');", lastUrl(activity));
        callBridge(activity, "isEbiz");
        assertEquals("javascript:window.oktaMobile.setIsEbiz('true');", lastUrl(activity));
    }

    @Test
    public void bridgeSavesLoadsAndRemovesData() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The saved value contains an apostrophe, so the test also shows the quoting rule.
        callBridge(activity, "saveData", "user", "{\"name\":\"O'Neil\"}");
        assertEquals("{\"name\":\"O'Neil\"}", prefs().getString("user", null));
        callBridge(activity, "loadDate", "user");
        // The stored text goes inside single quotes, so its apostrophe is sent escaped as \' while
        // the double quotes pass unchanged. The call is wrapped in try/catch, so a failing setter
        // only logs an error.
        assertEquals("javascript:try{window.oktaMobile.setDeviceData('{\"name\":\"O\\'Neil\"}', 'user');}catch(e){console.error(e);}", lastUrl(activity));
        callBridge(activity, "removeData", "user");
        assertFalse(prefs().contains("user"));
        callBridge(activity, "loadDate", "user");
        // After removal the page receives an empty string together with the key, not null.
        assertEquals("javascript:try{window.oktaMobile.setDeviceData('', 'user');}catch(e){console.error(e);}", lastUrl(activity));
    }

    @Test
    public void bridgeClearsCookiesAndGoesHome() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        CookieManager.getInstance().setCookie("https://www.webservice.example", "session=1");
        callBridge(activity, "clearCookie");
        assertFalse(CookieManager.getInstance().hasCookies());
        callBridge(activity, "goHome");
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home restarts MainActivity in a cleared new task, and these two flags are the only
        // ones set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void bridgePushesViews() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        callBridge(activity, "pushView", "/mobile/notice.do");
        Intent pushed = nextStarted();
        assertEquals(WebActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("https://www.webservice.example/mobile/notice.do", pushed.getStringExtra("initUrl"));
        callBridge(activity, "pushView", "https://other.example/a");
        // An absolute http(s) address gets an empty prefix and is passed on unchanged.
        assertEquals("https://other.example/a", nextStarted().getStringExtra("initUrl"));
    }

    @Test
    public void bridgeOpensUrlsAndApps() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        callBridge(activity, "openUrl", "https://other.example/page");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://other.example/page"), view.getData());

        installApp("com.other.app");
        // A package name, rather than an address, launches that app's launcher activity in a new
        // task.
        callBridge(activity, "openUrl", "com.other.app");
        Intent launch = nextStarted();
        assertEquals("com.other.app.Main", launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pushOpensItsPageAndIsCleared() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("PUSH_TYPE", "URL").putExtra("PUSH_TYPE_DATA", "https://www.webservice.example/n/1");
        // The permissions only need to be granted before setup, which is when the push extras are
        // read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        controller.setup();
        Intent page = nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.webservice.example/n/1", page.getStringExtra("initUrl"));
        // Neither push key is left in the preferences once the push has been handled.
        assertFalse(prefs().contains("PUSH_TYPE") || prefs().contains("PUSH_TYPE_DATA"));

        controller.newIntent(new Intent().putExtra("PUSH_TYPE", "NOTICE").putExtra("PUSH_TYPE_DATA", "7"));
        // A NOTICE push that arrives as a new intent starts no screen, and its keys are cleared as
        // well.
        assertNull(nextStarted());
        assertFalse(prefs().contains("PUSH_TYPE") || prefs().contains("PUSH_TYPE_DATA"));
        controller.newIntent(new Intent().putExtra("PUSH_TYPE_DATA", "https://www.webservice.example/n/2"));
        // Push data that comes without a PUSH_TYPE starts nothing.
        assertNull(nextStarted());
    }
}
