/*
 * Runs the hello on an AsyncTask worker thread and, once a response has been handled, starts the
 * follow-up requests on the main thread. doInBackground refuses to start while
 * HelloRequest.inProgress is set, executes the hello with the stored activity and passes the
 * response to HelloRequest.handleResponse. onPostExecute restores site state and registers the
 * activity as menu and theme listener. It then sends either the full set of config requests or,
 * under legacy navigation, only the missing ones, and may restart continuous location updates.
 */
package app.net;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.core.AppPrefs;
import app.dialogs.PermissionUtils;
import app.error.KurogoError;
import app.login.ui.LocationCheckRunnable;
import app.login.ui.SplashFragment;
import app.site.LocationProvider;
import app.site.SiteManager;
import app.site.SiteTheme;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import okhttp3.Response;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

//AsyncTask<Params, Progress, Result>.
public class HelloTask extends AsyncTask<Void, Void, Void>{

    public static final String TAG = HelloTask.class.getSimpleName();
    public HelloRequest hello;
    /**
     * Static, so each new task overwrites the activity that every task reads.
     */
    public static WeakReference<AppCompatActivity> activityRef;
    public Response response;
    /**
     * Static and assigned only by the params constructor, so a map given once stays in use by
     * later tasks built without params, both here and in onPostExecute.
     */
    public static Map<String, List<String>> pendingParams;

    /** What this run does besides the hello itself. */
    public static class Options {
        /** False skips restarting the background location updates after the hello. */
        public boolean updateBackgroundService = true;
    }
    /**
     * Read in onPostExecute, so set its fields before the task is executed.
     */
    public final Options options = new Options();

    public HelloTask(AppCompatActivity activity, Map<String, List<String>> params){
        super();
        pendingParams = params;
        hello = new HelloRequest();
        activityRef = new WeakReference<>(activity);
    }

    public HelloTask(AppCompatActivity activity){
        super();
        hello = new HelloRequest();
        activityRef = new WeakReference<>(activity);
    }

    public HelloTask(SplashFragment splashFragment) {
        super();
        hello = new HelloRequest();
        // The fragment joins SiteManager.siteListeners so that HelloRequest can report parse
        // errors to it; nothing here removes it.
        SiteManager.siteListeners.add(splashFragment);
        // The fragment's activity is cast, so it must be an AppCompatActivity; a detached fragment
        // gives null and doInBackground then cancels.
        activityRef = new WeakReference<>((AppCompatActivity) splashFragment.getActivity());
    }

    @Override
    public Void doInBackground(Void... params) {
        AppCompatActivity activity = activityRef.get();

        // Cancelling does not stop doInBackground, so it returns here.
        if (activity == null || hello.inProgress) {
            Log.e(TAG, "hello cancelled");
            cancel(true);
            return null;
        }
        // Set before the network call so that a task started meanwhile sees it and cancels;
        // handleResponse clears it on each of its exits.
        hello.inProgress = true;

        if (pendingParams != null) {
            hello.addQueryParams(pendingParams);
        }
        response = hello.execute(activity);
        if (PageInterceptor.isUnusableResponse(response)) {
            hello.inProgress = false;
            cancel(true);
            response = null;
        }

        // A null or unusable response with the network up is shown as a connectivity error, and
        // the hello is marked dropped so it can be retried.
        if (response == null) {
            Log.e(TAG, "hello cancelled");
            KurogoApplication instance = KurogoApplication.instance;
            if (instance.isNetworkConnected()) {
                KurogoError.notifyConnectivity(activity);
            }
            hello.droppedInBackground = true;
            hello.inProgress = false;
            cancel(true);
        } else {
            hello.droppedInBackground = false;
            // A false result cancels the task, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so none of the follow-up requests are sent.
            boolean success = hello.handleResponse(response);
            if (!success) {
                cancel(true);
            }
        }

        return null ;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Every branch that leaves response null also cancels, so this runs only after
        // handleResponse returned true.
        if (response != null) {
            // starts the restore
            SiteManager.restoreSiteState();
            AppCompatActivity a = activityRef.get();
            if (a instanceof SiteManager.MenuListener) {
                SiteManager.addMenuListener((SiteManager.MenuListener) a);
            }
            if (a instanceof SiteTheme.ThemeListener) {
                SiteTheme.register((SiteTheme.ThemeListener) a);
            }
            // Current navigation sends all four follow-ups and adds pendingParams to the sites,
            // site-config and navigation requests. Legacy navigation sends site config and each
            // menu only when SiteManager lacks them, plus push registration.
            if (!AppPrefs.isLegacyNavigation()) {
                BaseRequest siteConfigRequest = new SiteConfigRequest();
                BaseRequest sitesRequest = new SitesRequest();
                NavigationRequest navigationRequest = new NavigationRequest();

                PushRegistrationRequest pushReg = new PushRegistrationRequest(KurogoApplication.instance, "register");
                if (pendingParams != null) {
                    sitesRequest.addQueryParams(pendingParams);
                    siteConfigRequest.addQueryParams(pendingParams);
                    navigationRequest.addQueryParams(pendingParams);
                }
                sitesRequest.send();
                siteConfigRequest.send();
                navigationRequest.send();

                pushReg.send();
                hello.inProgress = false;
            } else {
                if (SiteManager.getSiteTheme() == null ||
                        SiteManager.getSiteHasHomeNavigation() == null ||
                        SiteManager.getNavigationGroupLinks() == null) {
                    SiteConfigRequest siteConfig = new SiteConfigRequest();
                    siteConfig.send();
                }

                if (SiteManager.getNavigationMenu() == null) {
                    MenuRequest menuRequest = new MenuRequest("navigation");
                    menuRequest.send();
                }
                if (SiteManager.getUserMenu() == null) {
                    MenuRequest menuRequest = new MenuRequest("user");
                    menuRequest.send();
                }

                PushRegistrationRequest pushRegisterRequest = new PushRegistrationRequest(KurogoApplication.instance, "register");
                pushRegisterRequest.send();
            }

            Fragment fragment = hello.getContentFragment();

            // If the splash screen is the content, a LocationCheckRunnable is posted on its
            // activity, cast to ModuleActivity, unless that activity is gone or finishing.
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                SplashFragment splashFragment = (SplashFragment) fragment;
                ModuleActivity curActivity = (ModuleActivity)splashFragment.getActivity();
                if(curActivity!=null){
                    if (!curActivity.isFinishing()) {
                        curActivity.runOnUiThread(new LocationCheckRunnable(splashFragment, curActivity));
                    }
                }
            }

            // Restart location monitoring if needed
            SharedPreferences appPrefs = AppPrefs.getAppPrefs();
            // Continuous location updates restart only when this run's options allow it, the saved
            // flag requires geolocation, the provider does not already need location, and fine
            // location permission is granted.
            if (options.updateBackgroundService && appPrefs != null && appPrefs.getBoolean("AppRequiresGeolocation", false)) {
                if (!LocationProvider.getInstance().needsLocation()) {
                    String permission = "android.permission.ACCESS_FINE_LOCATION";
                    if (PermissionUtils.isPermissionGranted(KurogoApplication.instance, permission)) {
                        LocationProvider.getInstance().startContinuousUpdates();
                    }
                }
            }
        }

    }

}
