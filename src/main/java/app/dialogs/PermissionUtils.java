/*
 * Checks and requests runtime permissions, and reports whether location providers are on.
 * requestPermission either calls the callback's onGranted at once, or records a PermissionRequest
 * in the shared static pendingRequests list and asks the system. Matching the system's result back
 * to that entry by request code, and running onGranted or onDenied, is left to other code. Below
 * API 23 every permission counts as granted.
 */
package app.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.LogUtils;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Shared and static: entries are added here on each prompt. Nothing in this class removes
     * them, so whoever handles the result must do that.
     */
    public static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

    public static boolean isPermissionGranted(Context context, String permission) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // no runtime permissions
            return true;
        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null callback or empty permission is only logged, and neither callback method runs.
     */
    public static void requestPermission(AppCompatActivity activity, String permission, PermissionRequest.PermissionCallback callback) {
        if (callback == null || TextUtils.isEmpty(permission)) {
            Log.e("PermissionUtils", "permission request without correct parameters");
            return;
        }

        String[] permissions = { permission };
        boolean allGranted = true;

        // Below API 23 the loop is skipped, so allGranted stays true and onGranted fires straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissionLoop : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permissionLoop) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        // Already granted: the callback fires onGranted at once, with no prompt.
        if (allGranted) {
            callback.onGranted();
            return;
        }

        // Repeats the check for the single permission. From API 23 this is already known to be
        // false here, so the prompt is always shown.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

            PermissionRequest permissionRequest = new PermissionRequest(permissions, callback);
            pendingRequests.add(permissionRequest);

            // The result arrives asynchronously in the activity with this request code, for
            // example 99 for CAMERA.
            ActivityCompat.requestPermissions(activity, permissions, permissionRequest.requestCode);
        }
    }

    /**
     * True if either the GPS or the network provider is on. Any exception, for example from a
     * missing LocationManager, is logged and gives false.
     */
    public static boolean isLocationEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        } catch(Exception ex) {
            Log.w("PermissionUtils", LogUtils.builder("error checking location availability ").append(ex.getMessage()).toString());
            return false;
        }

        if (gpsEnabled || networkEnabled) {
            return true;
        }

        return false;
    }
}
