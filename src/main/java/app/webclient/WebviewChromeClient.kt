/*
 * Base WebChromeClient that turns a page's JavaScript alerts, confirms and geolocation requests
 * into native dialogs, logs console output, and opens new-window requests inside a full-screen
 * dialog. onCreateWindow builds a second WebView and hands it back through the WebViewTransport
 * carried by the message. It gives that WebView a client that routes URL loading through
 * handleExternalUrl, plus a PopupChromeClient that dismisses the dialog when the page closes the
 * window. The nested listener classes connect dialog buttons to the JsResult the WebView is
 * waiting on.
 */
package app.webclient

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenlevia.R

/**
 * act is used to build dialogs and popup WebViews and to start activities.
 */
abstract class WebviewChromeClient(private val act: Activity) : WebChromeClient() {

    private val logTag = "WebviewChromeClient"

    /*===============================================================================================
     * Override
     *==============================================================================================*/

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // The dialog cannot be cancelled, so the page's alert stays blocked until OK confirms the
        // result. Returning true tells the WebView that the dialog is handled here.
        AlertDialog.Builder(view?.context)
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, ConfirmClickListener(result))
                .setCancelable(false)
                .create()
                .apply { show() }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // OK maps to kind 0 (confirm) and Cancel to kind 1 (cancel), so the page's confirm()
        // receives true or false.
        AlertDialog.Builder(view?.context)
                .setTitle("확인")
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, ResultClickListener(0, result))
                .setNegativeButton(R.string.btn_cancel, ResultClickListener(1, result))
                .setCancelable(false)
                .create()
                .apply { show() }
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Each answer is passed with retain set to false, so the choice is not remembered and the
        // prompt appears on every request.
        AlertDialog.Builder(act)
                .setTitle("확인")
                .setMessage("$origin 에서 위치 정보를 사용하려고 합니다.")
                .setPositiveButton(R.string.btn_ok) { _, _ -> callback?.invoke(origin, true, false) }
                .setNegativeButton(R.string.btn_cancel) { _, _ -> callback?.invoke(origin, false, false) }
                .setCancelable(false)
                .create()
                .apply { show() }
        Log.d(logTag, "onGeolocationPermissionsShowPrompt")
    }

    override fun onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt()
        Log.d(logTag, "onGeolocationPermissionsHidePrompt")
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // The popup WebView only has JavaScript enabled; no other settings are copied from the
        // opener.
        val newWebView = WebView(act).apply { settings.javaScriptEnabled = true }
        Dialog(act).apply {
            setContentView(newWebView)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            show()
        }.also {
            // PopupChromeClient holds this dialog, so a window.close() from the popup page
            // dismisses it.
            newWebView.webChromeClient = PopupChromeClient(it)
            newWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return handleExternalUrl(url)
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    return handleExternalUrl(request?.url.toString())
                }
            }
        }
        // WebView - WebView transport
        (resultMsg?.obj as WebView.WebViewTransport).webView = newWebView
        // The transport must already hold the new WebView when the message is sent, because the
        // opener attaches the popup on receiving it.
        resultMsg.sendToTarget()
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(logTag, "[${consoleMessage?.messageLevel()?.name}] ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()} -> ${consoleMessage?.message()}")
        // Returning false lets the WebView's default console handling run as well.
        return false
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        Log.d(logTag, "[$sourceID] :$lineNumber -> $message")
    }

    /**
     * Returns true when the URL is handled here and must not be loaded, and false for every other
     * scheme. For tel the dialer intent and for sms the SENDTO intent fall out of the when and are
     * started by the trailing also. mailto and the two other listed schemes are consumed without
     * any action.
     */
    fun handleExternalUrl(url: String): Boolean {

        when {
            url.startsWith("tel:") -> {
                Intent(Intent.ACTION_DIAL).apply { data = Uri.parse(url) }
            }
            url.startsWith("mailto:") -> {
                return true
            }
            url.startsWith("okta-mobile:") -> {
                return true
            }
            url.startsWith("okta-ebiz:") -> {
                return true
            }
            url.startsWith("sms:") -> {
                Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            }
            url.startsWith("intent:") -> {
                try {

                    // intent: URIs are parsed into a full Intent, and the branch returns from
                    // inside also, so it never reaches the trailing startActivity.
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).also { intent ->
                        // a page's link opens no set component: only what a browser link may open
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (act.packageManager.getLaunchIntentForPackage(intent.getPackage()) != null) {
                            act.startActivity(intent)
                            return true
                        } else {
                            // 미설치 경우 처리 -> Play Store 이동
                            Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("market://details?id=${intent.`package`!!}")
                                act.startActivity(this)
                            }
                            return true
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }
            else -> return false
        }.also { act.startActivity(it) }

        // Reached only after the tel or sms intent has been started.
        return true
    }

    /*===============================================================================================
     * Inner class
     *==============================================================================================*/

    class ConfirmClickListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            result?.confirm()
        }
    }

    /**
     * kind 0 confirms the JsResult and kind 1 cancels it; each dialog button carries its own kind.
     */
    class ResultClickListener(private val kind: Int, private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (kind) {
                0 -> {
                    result?.confirm()
                }
                1 -> {
                    result?.cancel()
                }
                else -> throw NullPointerException()
            }
        }
    }

    class PopupChromeClient(private val dialog: Dialog) : WebChromeClient() {

        /**
         * Dismisses the hosting dialog when the popup page closes its own window.
         */
        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            dialog.dismiss()
        }
    }
}
