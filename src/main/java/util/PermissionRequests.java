package util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asking again for permissions a screen was refused.
 */
public class PermissionRequests {

    /**
     * Asks again only while the system still shows a request: a permission denied for good is
     * refused at once, so asking again would repeat without end.
     */
    public static void requestDeniedPermissionsAgain(Activity activity, String[] permissions, int requestCode) {
        for (String each : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, each)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
    }
}
