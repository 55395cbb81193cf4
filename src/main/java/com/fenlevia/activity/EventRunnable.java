/*
 * Answers one query from the web page, and is meant to be run on the UI thread. The constructor
 * fixes a numeric type and the owning WebActivity. run() builds a javascript: URL for that type
 * and loads it into the activity's WebViewFragment. Type 0 reports isDevice true, 1 the stored
 * push token, 2 a fixed version string and 3 setIsEbiz false. Any other type throws.
 */
package com.fenlevia.activity;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Pushes a value into the page's JS bridge; {@code type} selects which one.
 */
public final class EventRunnable implements Runnable {
    private final int type;
    private final WebActivity activity;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.activity.getWebViewFragment().loadUrl("javascript:window.oktaMobile.isDevice(" + true + ");");

                return;
            case 1:
                Context context = this.activity.getApplicationContext();
                SharedPreferences prefs =  context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                String pushToken = prefs.getString("PUSH_TOKEN", "");

                // JSONObject.quote wraps the token in double quotes and escapes quotes and
                // backslashes, so the value stays one script string literal. A missing token is
                // sent as an empty string.
                this.activity.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setPushToken(" + JSONObject.quote(pushToken) + ");");

                return;
            case 2:
                String deviceVersion = "0.0.4";

                this.activity.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '" + deviceVersion + "');");

                return;
            case 3:
                this.activity.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setIsEbiz(" + false + ");");

                return;
            default:
                throw null;
        }
    }

    public EventRunnable(int type, WebActivity activity) {
        this.type = type;
        this.activity = activity;
    }
}
