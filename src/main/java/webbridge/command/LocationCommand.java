/*
 * Answers /watch with a single latitude and longitude fix and /unwatch by dropping location
 * updates, both through the activity's native API callback. execute first checks that location
 * services are on and that fine location permission is held. For /watch it then either reuses a
 * recent cached fix or registers this object for updates and arms a timeout. The watching flag
 * links the two: onLocationChanged clears it when a fix is reported, and the timeout reports an
 * error only while it is still set.
 */
package webbridge.command;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.dialogs.AlertDialogs;
import app.dialogs.PermissionRequest;
import app.dialogs.PermissionUtils;
import app.error.KurogoError;
import app.error.LocationError;
import app.error.NativeError;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a subset of the Location API.
 * For /watch calls, native dialogs are displayed if location providers are not
 * available, otherwise the device location is returned with no user interaction.
 */
public class LocationCommand extends NativeCommand implements LocationListener {

  public static final String TAG = LocationCommand.class.getSimpleName();
  /**
   * Set while updates are registered for a /watch; the timeout reads it so it stays silent once
   * onLocationChanged has answered.
   */
  public boolean watching = false;

  public LocationCommand(KgoUrlRef bridge, ModuleActivity parent) {
    super(bridge, parent);
  }

  @SuppressLint("MissingPermission")
  @Override
  public void execute() {

    final ModuleActivity activity = activityRef.get();
    if (activity == null) {
      Log.w(TAG, "chrome client activity reference is null");
      return;
    }

    if (!PermissionUtils.isLocationEnabled(activity)) {
      // With location services off the page gets no callback; closing the dialog only shows the
      // connectivity error, unless the activity is finishing.
      AlertDialogs.showLocationServicesDialog(activity, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              if (!activity.isFinishing()) {
                KurogoError.notifyConnectivity(activity);
              }
          }
      });
      return;
    }

    // Without permission the command asks for it and runs again once it is granted; a denial
    // only reports the error.
    if (!PermissionUtils.isPermissionGranted(activity,
            Manifest.permission.ACCESS_FINE_LOCATION)) {
        Log.e("LocationUtils", "need location permission");
        PermissionUtils.requestPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        if (!activity.isFinishing()) {
                            KurogoError.notifyConnectivity(activity);
                        }
                    }

                    @Override
                    public void onGranted() {
                        if (!activity.isFinishing()) {
                            // Once granted the whole command runs again, repeating the services
                            // check before reaching the location request.
                            execute();
                        }
                    }
                });
        return;
    }

    final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);


    if (command.equals("/watch")) {

      String enableHighAccuracy = bridge.getQueryParam("enableHighAccuracy");
      // Only the exact string "true" asks for high accuracy.
      boolean highAccuracy = (enableHighAccuracy != null && enableHighAccuracy.equals("true"));

      Location previousKnownLocation = null;
        // From every provider's last fix, only those under a minute old are kept, and the one with
        // the smallest accuracy radius wins.
        for (String provider : lm.getAllProviders()) {
        Location aKnownLocation = lm.getLastKnownLocation(provider);
        if (aKnownLocation == null) {
          continue;
        }
        if (System.currentTimeMillis() - aKnownLocation.getTime() > 60000L) {
          continue;
        }
        
        if (previousKnownLocation == null || 
          aKnownLocation.getAccuracy() < previousKnownLocation.getAccuracy()) {
              previousKnownLocation = aKnownLocation;
        }
      }
      
      if (previousKnownLocation != null) {
        float acc = previousKnownLocation.getAccuracy();
            // Accuracy is in meters. Set meaningful thresholds
            // to make use of the previous known location
        if (acc < 100 || (acc < 1000 && !highAccuracy)) {
          // For example a cached fix of 50 m is always reused, 500 m only when high accuracy was
          // not asked for, and 1500 m never, which falls through to live updates.
          onLocationChanged(previousKnownLocation);
          return;
        }
      }
      Criteria locationCriteria = new Criteria();
      locationCriteria.setCostAllowed(true);
      locationCriteria.setBearingRequired(false);
      locationCriteria.setSpeedRequired(false);
      if (highAccuracy) {
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
      } else {
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
      }
      // Updates come with no minimum interval and a 1000 meter minimum distance, and a null looper
      // delivers them on the calling thread's looper.
      lm.requestLocationUpdates(0, 1000, locationCriteria, this, null);
      // The timeout is the timeout parameter when it has one to nine digits, which always fits an
      // int, e.g. "5000" gives 5000 ms while "-1" or "5s" give 1500.
      watching = true;
      // Report a timeout error if no location arrives in time
        Handler h = new Handler();
        // The delay is the timeout parameter in milliseconds, 1500 when absent or not a whole
        // number.
        h.postDelayed(new Runnable() {
          @SuppressWarnings("boxing")
          @Override
          public void run() {
            // Still watching means no fix came: updates are removed, the flag is cleared so this
            // cannot repeat, and the page gets the location error after an alert is shown.
            if (watching) {
                final KurogoError status = LocationError.forCode(253, null);

                final ModuleActivity activity = activityRef.get();
                if (activity == null) {
                  Log.w(TAG, "chrome client activity reference is null");
                  return;
                }
                final LocationManager lm = (LocationManager) activity.getSystemService(
                        Context.LOCATION_SERVICE);

                lm.removeUpdates(LocationCommand.this);
                watching = false;
                AlertDialogs.showSimpleAlert(activity, status.title, status.getDetail());
                activity.sendNativeApiCallback(callbackId, null, status);
            }
          }
        }, bridge.getQueryParam("timeout") == null || !bridge.getQueryParam("timeout").matches("\\d{1,9}") ? 1500L
              : Integer.valueOf(bridge.getQueryParam("timeout")));

    } else if (command.equals("/unwatch")) {

      // Unwatch answers with an empty success whether or not a watch was active.
      if (lm != null) {
        lm.removeUpdates(this);
      }
      activity.sendNativeApiCallback(callbackId, null, null);
    }

  }

  @Override
  public void onProviderDisabled(String provider) {
    Log.w(TAG, provider);
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Do nothing
  }

  @Override
  public void onLocationChanged(Location location) {
    final ModuleActivity activity = activityRef.get();
    if (activity == null) {
      Log.w(TAG, "chrome client activity reference is null");
      return;
    }
    // Cached and live fixes both come through here; clearing the flag and removing updates keeps
    // later fixes and the pending timeout from answering again.
    watching = false;
    final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);


    lm.removeUpdates(this);
    JSONObject latlng = new JSONObject();
    try {
        latlng.put("latitude", location.getLatitude());
        latlng.put("longitude", location.getLongitude());
        activity.sendNativeApiCallback(callbackId, latlng, null);
    } catch (JSONException e) {
      // A JSON failure is reported as a native error instead of coordinates.
      NativeError status = NativeError.fromException(e);
      activity.sendNativeApiCallback(callbackId, null, status);
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Do nothing
  }
}
