// Stand-in for the support-v4 PermissionChecker that support-v4 r7 lacks: the platform's own check.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {

    /**
     * Unlike support-v4, app-op denials are not checked.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
