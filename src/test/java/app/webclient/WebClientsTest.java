/*
 * Calls the WebView and Chrome client callbacks of a launched MainActivity directly, then checks
 * what they start or show. One shared routine checks link handling on both the main page and a
 * popup window. The alert, confirm and geolocation dialogs are answered by clicking their buttons.
 * Answers reach the field or local arrays only after the main looper is idled.
 */
package app.webclient;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlevia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    /**
     * Set by the receiver of each JsResult that result() builds, so it holds whichever result last
     * completed, whether by confirm or by cancel.
     */
    private JsResult answered;

    private WebView page() {
        return webView(launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
    }

    private JsResult result() {
        return new JsResult(result -> answered = result);
    }

    private static void press(AlertDialog dialog, int button) {
        // AlertDialog buttons deliver their click through a message on the main looper, so idling
        // it is what runs the app's listener before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the links every WebView client of the app treats alike. */
    private static void followsSchemes(WebView view, WebViewClient client) {
        // A tel link opens the dialer with ACTION_DIAL and the same uri, not a direct call.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0212345678"));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:0212345678"), call.getData());
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:0212345678"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // These three links are consumed, yet nothing is queued: nextStarted pops one start, so
        // null proves that no activity was started for them.
        for (String handled : new String[] {"mailto:a@b.example", "okta-mobile://x", "okta-ebiz://y"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, handled));
            assertNull(nextStarted());
        }
        // The named package is not installed, so the client sends the user to that package's
        // market details page.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan#Intent;scheme=zxing;package=com.other.app;end"));
        assertEquals(Uri.parse("market://details?id=com.other.app"), nextStarted().getData());
        installApp("com.other.app");
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan#Intent;scheme=zxing;package=com.other.app;component=com.fenlevia/.activity.WebActivity;end"));
        Intent app = nextStarted();
        assertEquals("com.other.app", app.getPackage());
        assertNull(app.getComponent());
        assertEquals(Uri.parse("zxing://scan"), app.getData());
        // A plain web address returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.webservice.example/b"));
        assertNull(nextStarted());
    }

    @Test
    public void linksLeaveThePageByScheme() {
        WebView page = page();
        followsSchemes(page, shadowOf(page).getWebViewClient());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        WebView page = page();
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        // True means the client shows its own dialog; answered stays unset until a button is
        // pressed.
        assertTrue(client.onJsAlert(page, "https://www.webservice.example", "saved", result()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림", shadowOf(alert).getTitle());
        assertEquals("saved", shadowOf(alert).getMessage());
        assertEquals("확인", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(answered.getResult());

        JsResult declined = result();
        assertTrue(client.onJsConfirm(page, "https://www.webservice.example", "delete?", declined));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("확인", shadowOf(confirm).getTitle());
        assertEquals("취소", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button cancels the result rather than confirming it with false.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(declined).wasCancelled());
        JsResult accepted = result();
        assertTrue(client.onJsConfirm(page, "https://www.webservice.example", "delete?", accepted));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertSame(accepted, answered);
        assertTrue(accepted.getResult());
    }

    @Test
    public void popupOpensInADialogAndCloses() {
        WebView page = page();
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The message carries the transport, and the client puts the new WebView into it and shows
        // that WebView in a dialog.
        assertTrue(client.onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        followsSchemes(popup, shadowOf(popup).getWebViewClient());
        // Closing the popup through its own Chrome client dismisses the dialog that holds it.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void geolocationIsGrantedWhenTheUserAllows() {
        WebView page = page();
        final Object[] grant = new Object[2];
        // The page is denied first and then allowed; grant[1] is reset to null after each round,
        // so the next round again proves that the callback waits for a button.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.webservice.example",
                    (origin, allow, retain) -> { grant[0] = origin; grant[1] = allow; });
            assertNull("asked first", grant[1]);
            press(ShadowAlertDialog.getLatestAlertDialog(), button);
            assertEquals("https://www.webservice.example", grant[0]);
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, grant[1]);
            grant[1] = null;
        }
    }
}
