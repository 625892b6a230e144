/*
 * Checks one runtime permission and, when it is missing, asks the user for it with the caller's
 * request code.
 */
package app.net.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public static int requestCode;

    public static boolean requestPermission(Activity activity, String permission, int requestCode) {

        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestCode);

            // false only means the request was started. The outcome arrives later through the
            // activity's onRequestPermissionsResult with this requestCode.
            return false;

        } else {
            // Permission has already been granted
            return true;
        }
    }

}
