/*
 * Dexter calls both of these callbacks, but neither shows any UI nor acts on a denial, so the
 * outcome of a permission request reaches only the log.
 */
package app.common.files;

import android.util.Log;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * 권한 요청 결과를 기록하고, 설명이 필요한 경우 요청을 계속 진행
 */
public final class AppPermissionListener implements MultiplePermissionsListener {

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // The message "granted: N, denied: M" under this tag is matched word for word by a test,
        // so changing its wording breaks that test.
        Log.d("AppPermissionListener", "granted: " + report.getGrantedPermissionResponses().size() + ", denied: " + report.getDeniedPermissionResponses().size());
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        token.continuePermissionRequest();
    }
}
