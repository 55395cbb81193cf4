/*
 * Declares the four calls a page's JavaScript bridge makes into the app: an action alone, an
 * action with one value, an action with a key and a value, or a file-chooser request that carries
 * the WebView's callback for the chosen uris.
 */
package app.common.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * 웹페이지의 javascript bridge(fenleviaApp) 호출을 받는 handler
 */
public interface JsActionHandler {

    enum JsAction {
        IS_DEVICE, GET_PUSH_TOKEN, GET_VERSION, IS_EBIZ, CLEAR_COOKIE, GO_HOME, POP_VIEW, OPEN_QR,
        PUSH_VIEW, OPEN_URL, LOAD_DATA, REMOVE_DATA, SAVE_DATA, IMAGE_FILE
    }

    void handle(JsAction eventType);

    void handleWithValue(JsAction eventType, String eventData);

    void handleWithKeyValue(JsAction eventType, String eventKey, String eventValue);

    void handleFileChooser(JsAction eventType, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams);
}
