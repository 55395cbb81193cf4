package app.common.files;

import android.content.Context;

/**
 * pushView 로 받은 url 앞에 붙일 주소: 절대 http(s) url 이면 "", 아니면 SERVICE_DOMAIN
 */
public final class PushViewHelper {
    public static final PushViewHelper helper = new PushViewHelper();

    /**
     * The check is case sensitive and a null url throws NullPointerException; when SERVICE_DOMAIN
     * was never stored the prefix is empty.
     */
    public final String resolve(Context context, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return "";
        }
        return context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).getString("SERVICE_DOMAIN", "");
    }
}
