/*
 * Each instance pushes one piece of device state into the loaded page by calling loadUrl with a
 * javascript: URL on the main activity's web view fragment. The id given at construction picks the
 * call: 0 flags the page as running on a device, 1 passes the stored push token, 2 reports the
 * platform with a fixed version string, and 3 sets the ebiz flag to false.
 */
package com.fenlevia;

import android.content.Context;
import android.content.SharedPreferences;

// Runs one of a fixed set of JavaScript calls on the web view, chosen by commandId.
public final class JsCommandRunnable implements Runnable {
    public final int commandId;
    public final MainActivity.PageListener target;

    public JsCommandRunnable(int commandId, MainActivity.PageListener target) {
        this.commandId = commandId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Case 0 has no body and falls out of the switch to the isDevice call after it; ids
        // outside 0 to 3 reach the default, where throw null raises a NullPointerException.
        switch (this.commandId) {
            default: {
                throw null;
            }
            case 3: {
                this.target.mainActivity.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setIsEbiz(false);");
                return;
            }
            case 2: {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:try{window.oktaMobile.setDeviceVersion('ANDROID', '");
                stringBuilder.append("0.0.4");
                stringBuilder.append("');} catch(e){console.error(e);}");
                this.target.mainActivity.getWebViewFragment().loadUrl(stringBuilder.toString());
                return;
            }
            case 1: {
                Context context = this.target.mainActivity.getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                // A missing preference yields the empty default, so the page then receives an
                // empty token string.
                String pushToken = sharedPreferences.getString("PUSH_TOKEN", "");
                // Escape the token so it cannot break out of the JavaScript string literal.
                String escapedToken = pushToken == null ? null : pushToken.replace("\\", "\\\\").replace("'", "\\'");
                this.target.mainActivity.getWebViewFragment().loadUrl("javascript:try{window.oktaMobile.setPushToken('" + escapedToken + "');}catch(e){console.error(e);}");
                return;
            }
            case 0: 
        }
        this.target.mainActivity.getWebViewFragment().loadUrl("javascript:try{window.oktaMobile.isDevice(true);}catch(e){console.log(e)}");
    }
}
