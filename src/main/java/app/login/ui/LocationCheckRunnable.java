/*
 * Decides, when run, whether the splash screen can go straight to the home page or must first ask
 * for fine location. If app prefs exist and do not set "AppRequiresGeolocation", the home page
 * loads at once. Otherwise, when permission is missing and was not refused before, it either shows
 * an explanation dialog with grant and deny buttons or requests the permission directly, with
 * results going to the fragment's locationCallback. In every other case it shows the splash
 * background.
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

public class LocationCheckRunnable implements Runnable {
    public final SplashFragment splashFragment;
    public final ModuleActivity activity;

    public LocationCheckRunnable(SplashFragment splashFragment, ModuleActivity activity) {
        this.splashFragment = splashFragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // If getAppPrefs() is null this branch is skipped, so geolocation is treated as required.
        if (AppPrefs.getAppPrefs() != null && !AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
            splashFragment.showSplashBackground(activity);
        } else if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !AppPrefs.getGlobalBoolean("locationPermissionsRefused", false)) {
            Log.e(SplashFragment.TAG, "OKHello callback, location permission request");
            // Android returns true here after an earlier denial that did not block further
            // prompts; only then is the explanation dialog shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialogs.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();

                        PermissionUtils.requestPermission(activity,
                                Manifest.permission.ACCESS_FINE_LOCATION, splashFragment.locationCallback);
                    }
                }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // let the user continue without location
                                AppPrefs.saveGlobalBoolean("locationPermissionsRefused", true);
                                dialog.dismiss();
                                // Starts the hello request with location params built from a null
                                // location.
                                SplashFragment.startLoading(activity);
                            }
                        }
                );
            } else {
                // no rationale to show, request directly
                PermissionUtils.requestPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION, splashFragment.locationCallback);
            }
        } else {
            // permission granted or refused before, continue
            splashFragment.showSplashBackground(activity);
        }
    }
}
