/*
 * Run on the UI thread when location services are off or fine location is not granted. With
 * services off, it shows the location services dialog, whose button records a refusal and starts
 * loading without location, but only while the app is in the foreground. With services on and
 * permission missing, it shows the permission rationale dialog with GrantClickListener and
 * DenyClickListener, or requests the permission directly, unless a refusal was already recorded.
 * With services on and permission granted, it does nothing.
 */
package app.login.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.core.AppPrefs;
import app.dialogs.AlertDialogs;
import app.dialogs.PermissionUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class LocationPermissionRunnable implements Runnable {
    public final SplashFragment splashFragment;
    public final ModuleActivity activity;

    public LocationPermissionRunnable(SplashFragment splashFragment, ModuleActivity activity) {
        this.splashFragment = splashFragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!PermissionUtils.isLocationEnabled(activity)) {
            AlertDialogs.showLocationServicesDialog(activity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // Loading starts on the application's current activity, not the
                            // captured one, and is skipped entirely while the app is in the
                            // background.
                            if (KurogoApplication.isInForeground()) {
                                Log.w(SplashFragment.TAG, "continue without location services/permission");
                                AppPrefs.saveGlobalBoolean("locationPermissionsRefused", true);
                                SplashFragment.startLoading((ModuleActivity) KurogoApplication.instance.getCurrentActivity());
                            }
                        }
                    });
        } else if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // A recorded refusal ends the run with no dialog and no request.
            if (AppPrefs.getGlobalBoolean("locationPermissionsRefused", false)) {
                return;
            }

            // True only after an earlier denial that did not block further prompts, so the user
            // sees the explanation before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialogs.showLocationPermissionDialog(activity,
                        new GrantClickListener(this),
                        new DenyClickListener(this));
            } else {
                // no rationale to show, request directly
                PermissionUtils.requestPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION, splashFragment.locationCallback);
            }
        }
    }
}
