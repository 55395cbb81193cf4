package com.fenlevia;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;

import android.content.Intent;

import app.webview.WebViewFragment;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the launcher shows the service's page with the bridge, and keeps the domain and push token. */
    @Test
    public void startShowsTheServicePage() {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertSame(activity.getWebViewFragment(), fragment);
        assertEquals("https://www.webservice.example", lastUrl(activity));
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("fenleviaApp"));
        assertEquals("https://www.webservice.example", prefs().getString("SERVICE_DOMAIN", null));
        final String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, result -> token[0] = result.getToken());
        assertEquals(token[0], prefs().getString("PUSH_TOKEN", null));
        System.out.println("MainActivity shows " + fragment.getClass().getSimpleName() + " in mainLayout; its WebView loads "
                + lastUrl(activity) + " with the bridge fenleviaApp; push token " + prefs().getString("PUSH_TOKEN", null));
    }
}
