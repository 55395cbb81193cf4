/*
 * Builds the fragment's view by inflating a layout, finding the WebView in it and configuring its
 * settings. It attaches CommonWebViewClient for URL interception and a chrome client whose file
 * chooser goes to jsHandler, then registers a script bridge and loads initialUrl. Each bridge
 * method logs and forwards a JsAction, plus any string arguments, to jsHandler. jsHandler is read
 * at call time, so the handler may be assigned before or after the view is made. initialUrl, by
 * contrast, is read once during onCreateView, and later navigation goes through loadUrl.
 */
package app.webview;

import app.common.bridge.JsActionHandler;
import app.common.bridge.JsActionHandler.JsAction;
import app.webclient.CommonWebViewClient;
import app.webclient.WebviewChromeClient;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenlevia.R;
import com.fenlevia.webview.CommonWebview;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * webview 공통 설정을 해놓은 class
 */
public final class WebViewFragment extends Fragment {

    /**
     * Null until onCreateView runs, and it stays null if the inflated layout has no view with the
     * webview id; loadUrl checks for this.
     */
    public CommonWebview webView;

    /**
     * Read only once, inside onCreateView, so it must be set before the view is created; assigning
     * it afterwards loads nothing.
     */
    public String initialUrl = "";

    /**
     * Every bridge call and file-chooser request reads this field at the moment it arrives. While
     * it is null, the bridge calls are logged and dropped.
     */
    public JsActionHandler jsHandler;
    public View contentsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View contentsView = inflater.inflate(R.layout.webview_main, container, false);
        Intrinsics.checkNotNullExpressionValue(contentsView, "inflater.inflate(R.layou\u2026w_main, container, false)");
        this.contentsView = contentsView;

        // contentsView was just assigned a value that was checked non-null above, so this branch
        // is not taken.
        if(this.contentsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentsView");
            throw null;
        }

        this.webView = this.contentsView.findViewById(R.id.webview);

        // Without a WebView in the layout, all setup and the initial load are skipped and the bare
        // inflated view is returned.
        if(webView != null)  {

            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setSupportMultipleWindows(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.getSettings().setGeolocationEnabled(true);
            this.webView.getSettings().setDatabaseEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);

            this.webView.getSettings().setAllowFileAccessFromFileURLs(true);
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            // Together with LOAD_NO_CACHE below, this makes each load fetch pages from the network
            // rather than from the cache.
            this.webView.getSettings().setAppCacheEnabled(false);

            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setSupportZoom(true);
            this.webView.getSettings().setBuiltInZoomControls(true);

            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // setMixedContentMode exists from API 21 onward. On such devices, an https page may
            // not load http subresources.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            // getActivity returns null once the fragment is detached, and these throws then end
            // onCreateView with a NullPointerException. The same check repeats for the chrome
            // client below.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.checkNotNullExpressionValue(activity, "activity!!");
            webView.setWebViewClient(new CommonWebViewClient(activity));

            FragmentActivity chromeActivity = getActivity();
            if (chromeActivity == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.checkNotNullExpressionValue(chromeActivity, "activity!!");
            WebviewChromeClient chromeClient = new WebviewChromeClient(chromeActivity) {

                @Override
                public boolean onShowFileChooser( WebView webView,  ValueCallback < Uri[] > filePathCallback,  FileChooserParams fileChooserParams) {
                    // Returning true tells the WebView that the app owns filePathCallback. The
                    // request is passed to jsHandler as an IMAGE_FILE action together with the
                    // chooser parameters. When jsHandler is null, the callback is not touched
                    // here.
                    Intrinsics.checkNotNullParameter(webView, "webView");

                    Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");

                    Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");

                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleFileChooser(JsAction.IMAGE_FILE, filePathCallback, fileChooserParams);
                        return true;
                    } else {
                        return true;
                    }
                }
            };
            webView.setWebChromeClient(chromeClient);
            // Only methods annotated @JavascriptInterface are callable from page script, through
            // the global object named by the second argument. WebView invokes them on a background
            // thread rather than the UI thread, so every JsActionHandler method called from here
            // receives those calls off the main thread. No-argument methods use handle, one-string
            // methods use handleWithValue, and saveData uses handleWithKeyValue.
            webView.addJavascriptInterface(new Object() {
                @android.webkit.JavascriptInterface
                public final void clearCookie() {
                    Log.d("Javascriptinterface", "CLEAR_COOKIE");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.CLEAR_COOKIE);
                    }
                }

                @JavascriptInterface
                public final void getPushToken() {
                    Log.d("Javascriptinterface", "GET_PUSH_TOKEN");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.GET_PUSH_TOKEN);
                    }
                }

                @JavascriptInterface
                public final void getVersion() {
                    Log.d("Javascriptinterface", "GET_VERSION");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.GET_VERSION);
                    }
                }

                @JavascriptInterface
                public final void goHome() {
                    Log.d("Javascriptinterface", "go Home");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.GO_HOME);
                    }
                }

                @JavascriptInterface
                public final void isDevice() {
                    Log.d("Javascriptinterface", "IS_DEVICE");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.IS_DEVICE);
                    }
                }

                @JavascriptInterface
                public final void isEbiz() {
                    Log.d("Javascriptinterface", "isEbiz");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.IS_EBIZ);
                    }
                }

                @JavascriptInterface
                public final void loadDate( String k) {
                    // A null argument from script makes checkNotNullParameter throw before the
                    // handler is reached. The same holds for the other string parameters below.
                    Intrinsics.checkNotNullParameter(k, "k");
                    Log.d("Javascriptinterface", "LOAD_DATA");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithValue(JsAction.LOAD_DATA, k);
                    }
                }

                @JavascriptInterface
                public final void openQR( String qrType) {
                    Intrinsics.checkNotNullParameter(qrType, "qrType");
                    Log.d("Javascriptinterface", "openQR type: " + qrType);
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithValue(JsAction.OPEN_QR, qrType);
                    }
                }

                @JavascriptInterface
                public final void openUrl( String url) {
                    Intrinsics.checkNotNullParameter(url, "url");
                    Log.d("Javascriptinterface", "OPEN_URL");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithValue(JsAction.OPEN_URL, url);
                    }
                }

                @JavascriptInterface
                public final void popView() {
                    Log.d("Javascriptinterface", "Pop view");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handle(JsAction.POP_VIEW);
                    }
                }

                @JavascriptInterface
                public final void pushView( String url) {
                    Intrinsics.checkNotNullParameter(url, "url");
                    Log.d("Javascriptinterface", "Push view: " + url);
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithValue(JsAction.PUSH_VIEW, url);
                    }
                }

                @JavascriptInterface
                public final void removeData( String k) {
                    Intrinsics.checkNotNullParameter(k, "k");

                    Log.d("Javascriptinterface", "REMOVE_DATA");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithValue(JsAction.REMOVE_DATA, k);
                    }
                }

                @JavascriptInterface
                public final void saveData( String k,  String v) {
                    Intrinsics.checkNotNullParameter(k, "k");
                    Intrinsics.checkNotNullParameter(v, "v");

                    Log.d("Javascriptinterface", "SAVE_DATA");
                    JsActionHandler handler = jsHandler;
                    if (handler != null) {
                        handler.handleWithKeyValue(JsAction.SAVE_DATA, k, v);
                    }
                }
            }, "fenleviaApp");

            // initialUrl is loaded only after the clients and the bridge are attached, so the
            // first page already has its links intercepted and the script object available.
            this.webView.loadUrl(this.initialUrl);

        }

        View result = this.contentsView;
        if (result != null) {
            return result;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("contentsView");
            throw null;
        }
    }

    @Override
    public void onDestroyView() {
        // 라이프사이클 호출 완료 표시
        super.onDestroyView();
        // viewCache is cleared when present, and a null cache is skipped.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

        HashMap cacheAgain = this.viewCache;
        if (cacheAgain != null) {
            cacheAgain.clear();
        }
    }

    /**
     * When called before the WebView exists, or when the layout lacked one, this does nothing but
     * log. It does not update initialUrl, so such a URL is never loaded later.
     */
    public final void loadUrl( String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Log.i("WEBVIEW", "open url : " + url);
        CommonWebview current = this.webView;
        if (current != null) {
            current.loadUrl(url);
        }
    }

    public HashMap viewCache;

}
