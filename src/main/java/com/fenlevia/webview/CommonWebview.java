/*
 * Adds nothing to WebView except the (Context, AttributeSet) constructor that layout inflation
 * needs.
 */
package com.fenlevia.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * layout 에서 쓰는 앱의 WebView
 */
public class CommonWebview extends WebView {

    public CommonWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
