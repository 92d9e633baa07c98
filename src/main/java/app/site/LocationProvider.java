/*
 * Supplies device location through one shared Google Play services client and the fused location
 * API. The instance from getInstance receives continuous updates itself and also answers one-off
 * requests. requestLocation answers from a fix under five minutes old, or parks one
 * pendingListener, which onConnected, a one-shot request or the next continuous update serves
 * later. Updates not taken by a waiting listener are saved to the app preferences and sent on
 * through a RequestTask. The AppRequiresGeolocation preference decides whether the constructor
 * restores a saved fix and connects, and whether getLocationParams returns anything. Connection
 * failures show at most one resolution screen or error dialog at a time.
 */
package app.site;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.core.AppPrefs;
import app.dialogs.AlertDialogs;
import app.dialogs.PermissionUtils;
import app.net.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;

public class LocationProvider implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    public static volatile LocationProvider instance;
    public static LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }



    public LocationProvider() {
        // Continuous updates nominally come every 60 s, at most every 10 s, and only after the
        // device has moved at least 500 m.
        request = new LocationRequest();
        request.setInterval(60000); // 1 minute
        request.setFastestInterval(10000);
        request.setSmallestDisplacement(500);
        // a waiting listener gets a single update, after which it is no longer registered
        oneShot = LocationRequest.create().setInterval(60000).setFastestInterval(10000).setNumUpdates(1);


        // The saved fix is restored only when geolocation is required; -1 in any of the three keys
        // means nothing was saved.
        if (AppPrefs.getAppPrefs() != null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {

            SharedPreferences prefs = AppPrefs.getAppPrefs();
            if (prefs != null) {
                float lat = prefs.getFloat("LastSavedLocationLatitude", -1);
                float lon = prefs.getFloat("LastSavedLocationLongitude", -1);
                long time = prefs.getLong("LastSavedLocationTime", -1);

                if (lat != -1 && lon != -1 && time != -1) {
                    // The provider that produced the saved fix is not stored, so the restored
                    // Location is labelled passive.
                    lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                    lastLocation.setLatitude(lat);
                    lastLocation.setLongitude(lon);
                    lastLocation.setTime(time);
                }
            }

            // cause client to connect
            getClient();
        }
    }

    /**
     * Shared by all instances: built by getClient, and set back to null by
     * setGeolocationRequired(false) when it was connected.
     */
    public static volatile GoogleApiClient client;

    /**
     * Both dialog listeners clear dialogShowing so that onConnectionFailed may show a later
     * dialog.
     */
    public static final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.cancel();
            dialogShowing = false;
        }
    };

    public static final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialog.dismiss();
            dialogShowing = false;
        }
    };
    /**
     * Set while a resolution screen or error dialog is up; onConnectionFailed shows nothing while
     * it is true.
     */
    public static volatile boolean dialogShowing;

    public LocationRequest request;
    public LocationRequest oneShot;
    public volatile Location lastLocation;
    /**
     * At most one listener waits at a time; a new requestLocation replaces the previous one.
     */
    public static volatile LocationListener pendingListener;


    /**
     * Builds the client on first use with KurogoApplication.instance as context and connects it
     * straight away; connection callbacks go to the instance that built it.
     */
    public final GoogleApiClient getClient() {

        if (client == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                KurogoApplication.instance);

            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);

            client = builder.build();
            client.connect();
        }

        return client;
    }

    /**
     * Returns null when geolocation is not required or no fix is known yet; otherwise returns the
     * lat/lon map from buildLocationParams.
     */
    public HashMap<String, List<String>> getLocationParams() {
        SharedPreferences prefs = AppPrefs.getAppPrefs();
        if (prefs != null && prefs.getBoolean("AppRequiresGeolocation", false)) {
            if (lastLocation == null) {
                return (null);
            }
            return buildLocationParams(lastLocation);
        }
        return (null);
    }

    /**
     * True only while continuous updates are off and no fix is known; setGeolocationRequired(true)
     * starts updates only when this is false.
     */
    public boolean needsLocation() {
        return !continuous && lastLocation == null;
    }

    /**
     * Set before requesting updates, so a second startContinuousUpdates call does not register
     * this listener twice.
     */
    public volatile boolean continuous = false;
    public void startContinuousUpdates() throws SecurityException {

        // Updates need a connected client, no updates already running, and fine location
        // permission; otherwise only a warning is logged. onConnected tries again when the client
        // connects with no listener waiting.
        if (getClient().isConnected() &&
                !continuous &&
                PermissionUtils.isPermissionGranted(getClient().getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

            continuous = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(getClient(), request, this, Looper.getMainLooper());
        } else {
            Log.w("e.a.w.b", "continuous listener fail? " + !continuous);
        }
    }

    public void stopContinuousUpdates() {
        // The flag is cleared even when the client is not connected, though updates can only be
        // removed from a connected client.
        continuous = false;
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            Log.w("e.a.w.b", "location changed, client is not returning data");
        } else {

            lastLocation = location;
            // A waiting listener takes this update and is then cleared. The fix still becomes
            // lastLocation but is neither saved nor sent.
            if (pendingListener != null) {
                pendingListener.onLocationChanged(location);
                pendingListener = null;
            } else {
                lastLocation = location;
                if (lastLocation != null) {
                    SharedPreferences prefs = AppPrefs.getAppPrefs();
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();

                        // Coordinates are saved as floats, which keep about seven significant
                        // digits; for example, 42.3601234 is stored near 42.36012.
                        editor.putFloat("LastSavedLocationLatitude", (float) lastLocation.getLatitude());
                        editor.putFloat("LastSavedLocationLongitude", (float) lastLocation.getLongitude());
                        editor.putLong("LastSavedLocationTime", lastLocation.getTime());
                        editor.apply();
                    }
                }

                // The request carries the parameters from getLocationParams, which are null when
                // geolocation is not required.
                new RequestTask(KurogoApplication.instance.getCurrentActivity(),
                        getInstance().getLocationParams()).execute();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Without fine location permission nothing is requested, neither for a waiting listener
        // nor for continuous updates.
        if (!PermissionUtils.isPermissionGranted(client.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("b", "need location permission!");
            return;
        }
        try {
            if (pendingListener != null) {
                // Example: a last fix 240000 ms old goes straight to the waiting listener, which
                // is then cleared. A fix 300000 ms old or older, or no fix, starts a one-shot
                // request that reports to that listener directly, and pendingListener stays set
                // meanwhile.
                Location location = LocationServices.FusedLocationApi.getLastLocation(client);
                // A fix older than 300000 ms, which is 5 minutes, or no fix at all triggers a fresh
                // one for the waiting listener.
                if (location == null ||
                        (System.currentTimeMillis() - location.getTime() >= 300000)) {
                    // 5 minutes is stale
                    LocationServices.FusedLocationApi.requestLocationUpdates(getClient(),
                            oneShot,
                            pendingListener,
                            Looper.getMainLooper());
                } else {
                    lastLocation = location;
                    pendingListener.onLocationChanged(lastLocation);
                    pendingListener = null;
                }
            } else {
                // With nobody waiting, connecting starts continuous updates.
                getInstance().startContinuousUpdates();
            }
        } catch (SecurityException e) {
            Log.e("b", "Location request without permission");
            Log.e("b", e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w("b", "Google API connection suspended! Error code: " + cause);
    }

    public static void setGeolocationRequired(boolean required) {
        SharedPreferences prefs = AppPrefs.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("AppRequiresGeolocation", required);
            editor.apply();
            if (!required) {
                getInstance().stopContinuousUpdates();
                // Only a connected client is disconnected and dropped; getClient builds a new one
                // the next time it is called.
                if (client != null && client.isConnected()) {
                    client.disconnect();
                    client = null;
                }
            } else if (!getInstance().needsLocation()) {
                // Reached when a fix is known or updates already run; in the second case
                // startContinuousUpdates only logs.
                getInstance().startContinuousUpdates();
                Log.w("b", "start continuous listener");
            }
        }
    }

    /**
     * Answers at once with a fix under 5 minutes old, falling back to the system's last known
     * location. Otherwise it parks the listener and either requests one update or connects;
     * onConnected finishes the request.
     */
    public void requestLocation(Context context,
                                LocationListener locationListener)
            throws SecurityException {

        // With no fix yet, the system's last known location from the best provider is tried,
        // including disabled providers since enabledOnly is false; the result may still be null.
        if (lastLocation == null) {
            LocationManager lm = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);

            if (lm != null) {
                lastLocation = lm.getLastKnownLocation(
                        lm.getBestProvider(new Criteria(), false));
            }
        }


        // Example: a fix from 200000 ms ago is answered at once; one from 400000 ms ago parks the
        // listener.
        if (lastLocation != null &&
                (System.currentTimeMillis() - lastLocation.getTime() < 300000)) {
            //  less than 5 minute from last update
            locationListener.onLocationChanged(lastLocation);

        } else {
            pendingListener = locationListener;

            // A connected client gets a one-shot request that reports straight to the listener;
            // otherwise onConnected serves the parked listener once the connection completes.
            if (getClient().isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(getClient(),
                        oneShot,
                        locationListener,
                        Looper.getMainLooper());
            } else {
                // not connected yet, so connect
                getClient().connect();
            }
        }
    }

    /* CONNECTION CALLBACKS */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("e.a.w.b", " Google API connection failed!");

        // Failures with no current activity, or while a dialog is already up, are only logged.
        if (KurogoApplication.instance.getCurrentActivity() == null || dialogShowing) {
            // Only show IntentSender if we have some real UI
            return;
        }

        if (connectionResult.hasResolution()) {
            try {
                // The flag is set before launching so that a second failure does not open another
                // resolution screen.
                dialogShowing = true;
                // Start an Activity that tries to resolve the error
                Activity activity = KurogoApplication.instance.getCurrentActivity();
                if (connectionResult.hasResolution()) {
                    // The outcome comes back to that activity's onActivityResult with request code
                    // 9.
                    activity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                            9,
                            null,
                            0,
                            0,
                            0);
                }

            } catch (IntentSender.SendIntentException e) {
                dialogShowing = false;
                // Log the error
                Log.w("e.a.w.b", "API client error getting location for site " + e.getMessage());
            }
        } else {
            // If no resolution is available, display an error dialog
            Log.w("e.a.w.b", "API client error getting location for site " + connectionResult.getErrorMessage());
            if (KurogoApplication.instance.getCurrentActivity() != null) {
                AlertDialogs.showErrorDialog(
                        connectionResult.getErrorCode(),
                        dismissListener,
                        cancelListener);
                dialogShowing = true;

            }
        }
    }

    public static HashMap<String, List<String>> buildLocationParams(Location latLon) {
        // Each key maps to a one-element list. For example, latitude 42.5 and longitude -71.1 give
        // _kgourl_lat ["42.5"] and _kgourl_lon ["-71.1"], while a null location puts "@" in both.
        HashMap<String, List<String>> parameters = new HashMap<>();
        List<String> latList = new ArrayList<>();
        List<String> longList = new ArrayList<>();

        if (latLon != null) {
            latList.add(String.valueOf(latLon.getLatitude()));
            longList.add(String.valueOf(latLon.getLongitude()));
        } else {
            latList.add("@");
            longList.add("@");
        }

        parameters.put("_kgourl_lat", latList);
        parameters.put("_kgourl_lon", longList);

        return parameters;
    }

}
