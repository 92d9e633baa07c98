/*
 * Positive-button handler for the location permission dialog: it dismisses the dialog and asks the
 * system for fine location, reporting the result to the splash fragment's locationCallback reached
 * through the runnable.
 */
package app.login.ui;

import android.Manifest;
import android.content.DialogInterface;

import app.dialogs.PermissionUtils;

public class GrantClickListener implements DialogInterface.OnClickListener {
    public final LocationPermissionRunnable runnable;

    public GrantClickListener(LocationPermissionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionUtils.requestPermission(runnable.activity,
                Manifest.permission.ACCESS_FINE_LOCATION, runnable.splashFragment.locationCallback);

    }
}
