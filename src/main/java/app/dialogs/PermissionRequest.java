/*
 * Pairs a runtime-permission request code with the callback to run when the result arrives.
 * PermissionUtils keeps these objects in its pending list, and equality compares only the request
 * code.
 */
package app.dialogs;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class PermissionRequest {

    /**
     * Set to 77 when the permissions include fine location, otherwise 99 for camera. If neither is
     * present it stays 0, and then all such requests are equal to each other.
     */
    public int requestCode;
    public PermissionCallback callback;

    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        this.callback = callback;
        // TODO: add a map to support more permissions
        List<String> permissionList = Arrays.asList(permissions);
        if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.requestCode = 77;
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            this.requestCode = 99;
        }
    }

    /**
     * Two requests for the same permission type are equal even if they hold different callbacks.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof PermissionRequest) {
            int targetCode = ((PermissionRequest) obj).requestCode;

            return (targetCode == this.requestCode);
        }

        return false;
    }

    public interface PermissionCallback
    {
        void onGranted();
        void onDenied();
    }
}
