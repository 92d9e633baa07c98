/*
 * Negative-button handler for the location permission dialog: it records the refusal in global
 * prefs, dismisses the dialog and starts loading without location on the runnable's activity.
 */
package app.login.ui;

import android.content.DialogInterface;

import app.core.AppPrefs;

public class DenyClickListener implements DialogInterface.OnClickListener {
    public final LocationPermissionRunnable runnable;

    public DenyClickListener(LocationPermissionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPrefs.saveGlobalBoolean("locationPermissionsRefused", true);
        dialog.dismiss();
        SplashFragment.startLoading(runnable.activity);
    }
}
