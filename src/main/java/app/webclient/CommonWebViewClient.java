/*
 * Decides, for each URL a WebView is about to load, whether the app takes it over instead of the
 * page. Both shouldOverrideUrlLoading variants reduce their input to a URL string and pass it to
 * handleUrl. handleUrl matches a scheme prefix and either launches an Intent through the stored
 * Activity or just consumes the URL, and its returned boolean is what cancels the WebView's own
 * load. The error callbacks pass through to the base class and write to the log under TAG.
 */
package app.webclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 1. webViewClient가 붙어있는 webview의 loading event들을 일부 override 가능
 * 2. URL Schema에 대한 간단 처리가능 ( [Intent:] Chrome 자체 URL Schema처리 가능 )
 */
public final class CommonWebViewClient extends WebViewClient {

    public final String TAG;
    public Activity activity;

    /**
     * Returns true when the URL was taken over and the WebView must not load it, and false to let
     * it load normally. Prefixes are matched case-sensitively because the ignoreCase argument is
     * false, so "TEL:123" falls through to false.
     */
    public final boolean handleUrl(String url) {

        boolean returnValue = false;
        Intrinsics.checkNotNullParameter(url, "url");
        Intent intent = null;

        if(StringsKt.startsWith(url, "tel:", false)) {
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            returnValue = true;
        } else if(StringsKt.startsWith(url, "mailto:", false)) {
            // mailto and the two custom schemes below are consumed without starting any Intent, so
            // following such a link changes nothing on screen.
            returnValue = true;
        } else if(StringsKt.startsWith(url, "okta-mobile:", false)) {
            returnValue = true;
        } else if(StringsKt.startsWith(url, "okta-ebiz:", false)) {
            returnValue = true;
        } else if(StringsKt.startsWith(url, "sms:", false)) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            returnValue = true;
        } else if(StringsKt.startsWith(url, "intent:", false)) {

            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // a page's link opens no set component: only what a browser link may open
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                String packageName = intent.getPackage();

                if(activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                    activity.startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    String uri = "market://details?id=";
                    if(packageName != null) {
                        intent.setData(Uri.parse(uri + packageName));
                        activity.startActivity(intent);
                    } else {
                        // A null package throws here, and the catch below turns it into a consumed
                        // URL like any other failure.
                        Intrinsics.throwNpe();
                        throw null;
                    }
                }

                returnValue = true;
            } catch(Exception e) {
                e.printStackTrace();
                returnValue = true;
            }

        }

        return returnValue;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older callback that takes a plain string. A null URL is left to the WebView.
        return url != null ? handleUrl(url) : false;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer callback. A null request is left to the WebView; otherwise the request URL goes
        // through the same handleUrl rules.
        if(request != null) {
            String url = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(url, "request?.url.toString()");

            return handleUrl(url);
        } else {
            return false;
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        Log.e(TAG, (String) (error != null ? error.getDescription() : null));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        Log.e(TAG, errorResponse != null ? errorResponse.getReasonPhrase() : null);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "onReceivedSslError");
    }

    /**
     * handleUrl uses this Activity to start Intents and to reach the PackageManager, so it must be
     * non-null, and checkNotNullParameter throws otherwise.
     */
    public CommonWebViewClient(Activity activity) {
        super();
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        TAG = "CommonWebviewClient";
    }
}
