/*
 * Holds the helpers the tests share. They start activities with the permissions already granted,
 * fake an installed app and read the shared preferences file. They also pop started intents and
 * reach into a screen's WebView for its last loaded url or its bridge object. Several helpers
 * return Robolectric shadow state, so their values reflect what the app did since the last pop or
 * load.
 */
package com.fenlevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Runs the app's screens under Robolectric as a person would, with the permissions granted (Dexter then asks no one). */
public final class AppRun {
    public static final String[] PERMISSIONS = {"android.permission.CALL_PHONE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The permissions are granted before setup, so every check the activity makes while being
        // created and resumed finds them held.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Installs an app with a launcher activity, packageName.Main. */
    public static void installApp(String packageName) {
        // Registered for the launcher intent limited to this package, so a lookup of that
        // package's launch intent finds packageName.Main.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("OKTA_MOBILE", 0);
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the page's bridge `fenleviaApp` as the page's JavaScript would. */
    public static void callBridge(Activity activity, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("fenleviaApp");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, (Object[]) args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
