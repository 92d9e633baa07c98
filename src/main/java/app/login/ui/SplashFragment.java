package app.login.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationListener;

import app.util.LogUtils;

import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.core.AppPrefs;
import app.dialogs.AlertDialogs;
import app.dialogs.PermissionRequest;
import app.dialogs.PermissionUtils;
import app.error.KurogoError;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.net.NetworkClient;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.site.LocationProvider;
import app.site.SiteManager;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Splash screen with a busy spinner; starts loading the site and asks for location access.
 */

public class SplashFragment extends Fragment implements SiteManager.SiteListener, LocationListener {

    /**
     * Also used as the log tag by the location runnables.
     */
    public static String TAG = SplashFragment.class.getSimpleName();

    /**
     * Set when the fragment pauses or shows the connection error dialog; a retry from that dialog
     * starts a new hello request only while this is true.
     */
    public boolean retryPending = false;

    /** Requests a location fix, asking for location services or permission first when needed. */
    public void requestLocation() {
        // The cast requires the host to be a ModuleActivity.
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A fix is requested only when services are on and permission is granted; otherwise
        // LocationPermissionRunnable handles the dialogs on the UI thread.
        if (!PermissionUtils.isLocationEnabled(activity) || !PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            getActivity().runOnUiThread(new LocationPermissionRunnable(this, activity));
            return;
        }

        // The fix is delivered later through onLocationChanged.
        LocationProvider.getInstance().requestLocation(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is not attached here, because the fragment manager adds it to the container.
        return inflater.inflate(LayoutRes.splash, container, false);
    }

    /** Shows the connection error dialog with retry and cancel buttons. */
    public void showConnectionError(final KurogoError kurogoError) {
        // Falls back to the generic connection strings when the error has an empty title or
        // detail.
        String title = TextUtils.isEmpty(kurogoError.title) ? getString(StringIds.error_connection_not_established) : kurogoError.title;
        String message = TextUtils.isEmpty(kurogoError.getDetail()) ? getString(StringIds.error_connection_not_established_detail) : kurogoError.getDetail();
        final AlertDialog alertDialog = AlertDialogs.createAlert((ModuleActivity)getActivity(), title, message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringIds.common_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRetryClick(dialog);
            }
        });
        // Cancel resets to the root server and then retries through the same path as the retry
        // button, so both buttons dismiss the dialog and retry.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // resets to the root server and tries again
                SiteManager.resetRootServer();

                onRetryClick(alertDialog);
            }
        });
        // Set before the dialog shows so that the first button click is allowed to start a new
        // hello request.
        retryPending = true;
        alertDialog.show();
    }

    /** called by LocationProvider */
    @Override
    public void onLocationChanged(Location location) {
        fetchLocation(location);
     }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops this fragment from SiteManager.siteListeners so that site errors stop reaching a
        // destroyed fragment.
        SiteManager.siteListeners.remove(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing allows a retry from an error dialog clicked after the fragment resumes.
        retryPending = true;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // HelloRequest.inProgress is static, so only one hello request starts even if the view is
        // recreated; offline with no cached home, nothing loads here.
        if (getContext() != null && KurogoApplication.isNetworkAvailable(getContext())) {
            if (!HelloRequest.inProgress) {
                new HelloTask(this).execute();
            }

        } else if (!TextUtils.isEmpty(SiteManager.homeUrl) && NetworkClient.isCached(SiteManager.homeUrl)) {
            // no connection, load the cached home screen
            PageLoader.loadHome((ModuleActivity) getActivity());
            Log.w(TAG, "load home screen from cache");
        }

        // Clears the toolbar's loginLoader tag and starts the busy animation, which requires the
        // splashBusyBox background to be an AnimationDrawable.
        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(ViewIds.loginLoader, null);
            ((AnimationDrawable) getActivity().findViewById(ViewIds.splashBusyBox).getBackground()).start();
        }
    }

    /**
     * Starts a hello request with location params built from a null location; this is the path
     * taken whenever location is unavailable or refused.
     */
    public static void startLoading(ModuleActivity androidContext) {
        if (androidContext != null && !androidContext.isFinishing()) {
            HelloTask task = new HelloTask(androidContext, LocationProvider.buildLocationParams(null));
            task.execute();
        }
    }

    /**
     * Called by SiteManager on a site change failure: code 9 asks for location, 113 is only
     * logged, and any other code shows an error template page if one exists or else the connection
     * error dialog.
     */
    public void onSiteChangeError(final KurogoError kurogoError) {
        LogUtils.builder("site change error: ").append(kurogoError.toString()).toString();

        final ModuleActivity activity = (ModuleActivity)getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        switch (kurogoError.code) {
            case 9: // location required
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean requestPermission = false;
                        // A permission request is wanted when global prefs have no entry keyed by
                        // the permission name; otherwise the rationale flag decides. For example,
                        // if that entry exists and the rationale is false, the splash background
                        // is shown instead.
                        if (getContext() != null && !AppPrefs.getGlobalPrefs().contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            requestPermission = true;
                        } else {
                            requestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                        }

                        // The splash background is shown when no request is wanted or the
                        // permission is already granted.
                        if (!requestPermission || PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Log.w(TAG, "location denied");
                            showSplashBackground(activity);
                        } else {
                            Log.e(TAG, "site change callback, request location permission");
                            PermissionUtils.requestPermission((AppCompatActivity)getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION, locationCallback);
                        }
                    }
                });
                break;

            case 113: // NOT_CONNECTED
                Log.w(TAG, "not connected error");
                break;

            default:
                if (ErrorActivity.hasErrorTemplate(kurogoError)) {
                    Log.w(TAG, "template for error");
                    // Routes to the error page that has a template for this error, instead of
                    // showing the dialog.
                    UrlRouter.showError(activity, kurogoError);
                } else {
                    // show error dialog
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // skip the dialog while a hello request is still running
                            if (!HelloRequest.inProgress) {
                                showConnectionError(kurogoError);
                            }
                        }
                    });
                }
                break;
        }
    }

    public void onRetryClick(DialogInterface dialog) {
        dialog.dismiss();

        // The click is ignored when the fragment is detached, hidden, or has no pending retry;
        // clearing the flag after the start means a second click cannot start another request
        // until the flag is set again.
        if (getActivity() == null || !isVisible() || !retryPending) {
            return;
        }

        new HelloTask(SplashFragment.this).execute();
        retryPending = false;
        Log.e(TAG, "retry");
    }

    public void showSplashBackground(final ModuleActivity androidContext) {
        // The background view's tag marks the home page as already loaded, so later calls do
        // nothing; a missing view or an empty homeUrl also ends the call.
        if (androidContext.findViewById(ViewIds.splashBackground) == null
            || androidContext.findViewById(ViewIds.splashBackground).getTag() != null
            || TextUtils.isEmpty(SiteManager.homeUrl)) {
            return;
        }

        androidContext.findViewById(ViewIds.splashBackground).setTag(true);

        // Sets the shared PageLoader flag before loading home; it is not reset here.
        PageLoader.allowStateLoss = true;

        PageLoader.loadHome(androidContext);
    }

    /**
     * With location services off, loading starts without location. A given fix saves the site info
     * and starts a hello request with that location. A null fix requests a new one, delivered to
     * onLocationChanged.
     */
    public void fetchLocation(Location location) {
        ModuleActivity androidContext = (ModuleActivity)getActivity();
        if (androidContext == null || androidContext.isFinishing()) {
            return;
        }

        if (!PermissionUtils.isLocationEnabled(androidContext)) {
            startLoading(androidContext);
        } else if (location != null) {
            SiteManager.saveSiteInfo();
            // Runs on the application's current activity, not necessarily this fragment's host.
            new HelloTask(KurogoApplication.instance.getCurrentActivity(),
                    LocationProvider.buildLocationParams(location)).execute();
        } else {
            LocationProvider.getInstance().requestLocation(getActivity(), this);
            // Continuous updates start only when app prefs require geolocation and the provider
            // reports needsLocation() as false.
            if (AppPrefs.getAppPrefs()!=null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false) && !LocationProvider.getInstance().needsLocation()) {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }
    }

    /**
     * Shared by both location runnables and the click listeners, so every permission prompt on the
     * splash screen ends in onDenied or onGranted.
     */
    public PermissionRequest.PermissionCallback locationCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onDenied() {
            Log.w(TAG, "user refused location permission");
            final ModuleActivity androidContext = (ModuleActivity)getActivity();
            if (androidContext != null && !androidContext.isFinishing()) {
                // When the system will show no rationale, the refusal is recorded and loading
                // starts without location; otherwise the explanation dialog appears again, and its
                // grant button reuses this callback, so the cycle repeats until the user denies
                // from the dialog or the system stops offering the rationale.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(androidContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AppPrefs.saveGlobalBoolean("locationPermissionsRefused", true);
                    SplashFragment.startLoading(androidContext);
                    showSplashBackground(androidContext);
                } else {
                    AlertDialogs.showLocationPermissionDialog(androidContext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();

                            PermissionUtils.requestPermission(androidContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION, SplashFragment.this.locationCallback);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.saveGlobalBoolean("locationPermissionsRefused", true);
                            dialog.dismiss();
                            SplashFragment.startLoading(androidContext);
                        }
                    });
                }
            }
        }

        @Override
        public void onGranted() {
            // Clears any earlier refusal, then fetchLocation(null) requests a fix, because no
            // location is known yet.
            AppPrefs.saveGlobalBoolean("locationPermissionsRefused", false);
            fetchLocation(null);
        }
    };
}
