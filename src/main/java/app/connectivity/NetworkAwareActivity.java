/*
 * Base activity that tracks network connectivity and reflects it on the current module screen. One
 * static BroadcastReceiver is registered with the activity context from onStart to onStop, and
 * with the local broadcast manager from onResume to onPause. On each connectivity broadcast it
 * checks the active network, updates the application's connected flag, and either hides the
 * offline bar and reloads the page, or shows the offline bar, or shows a blocking dialog while the
 * launch request runs. The connected flag, the single not-connected dialog and the bottom bar
 * loader are shared through KurogoApplication.instance. The activity also routes permission
 * results to pending requests, starts location updates on resume when required, and notifies
 * listening service plugins on start.
 */
package app.connectivity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import support.app.base.CompatActivity;

import app.resources.ids.ViewIds;
import app.net.HelloRequest;
import app.login.ui.BaseWebFragment;
import app.login.ui.KgoWebFragment;
import app.url.KgoUrlRef;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.core.AppPrefs;
import app.core.PluginRegistry;
import app.plugin.ServicePlugin;
import app.plugin.PluginCallback;
import app.site.LocationProvider;
import app.dialogs.AlertDialogs;
import app.dialogs.PermissionRequest;
import app.dialogs.PermissionUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

public class NetworkAwareActivity extends CompatActivity {
    public final static String TAG = NetworkAwareActivity.class.getSimpleName();

    /**
     * Returns the application's current activity only when it is a ModuleActivity that is not
     * finishing, and null otherwise, so every caller must null-check before touching its views or
     * dialogs.
     */
    public static ModuleActivity getCurrentModuleActivity(){
        Activity currentActivity = KurogoApplication.instance.getCurrentActivity();

        if (currentActivity != null && !currentActivity.isFinishing() && currentActivity instanceof ModuleActivity){
            return (ModuleActivity)currentActivity;
        }
        
        return null;
    }
    
    /**
     * Clears the connected flag first, then stops any visible loader and pull-to-refresh spinner
     * so the screen does not look stuck on a request that cannot finish. It touches views, so the
     * receiver posts it to the UI thread.
     */
    public static void onNetworkDisconnected() {
        KurogoApplication.instance.setNetworkConnected(false);
        
        ModuleActivity currentActivity = getCurrentModuleActivity();
        if (currentActivity != null){
            currentActivity.setLoaderVisible(false);
            SwipeRefreshLayout pullToRefreshContainer = currentActivity.findViewById(ViewIds.pullToRefreshContainer);
            if (pullToRefreshContainer != null && pullToRefreshContainer.isRefreshing()){
                pullToRefreshContainer.setRefreshing(false);
            }
        }
        
        // While the launch request is still running, show a blocking dialog instead of the offline bar
        if (HelloRequest.inProgress) {
            // currentActivity may be null here, in which case networkErrorAtLaunch creates no
            // dialog.
            networkErrorAtLaunch(currentActivity);
        } else {
            showNetworkAlert();
        }
    }

    /**
     * Counts as connected only when an active network exists and reports connected; a null active
     * network means offline.
     */
    public static boolean networkCheck(Context context) {
        NetworkInfo activeNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnected());
    }

    public static void networkErrorAtLaunch(ModuleActivity inst) {
        // Only one not-connected dialog is kept; a new one is created only when none is showing, so
        // repeated disconnects do not stack dialogs.
        if (KurogoApplication.instance.getNotConnectedDialog() == null || !KurogoApplication.instance.getNotConnectedDialog().isShowing()) {
            // The dialog needs an activity to attach to, so without a current module activity
            // nothing is created and any stored dialog is left untouched.
            if (inst != null) {
                KurogoApplication.instance.setNotConnectedDialog(AlertDialogs.createNotConnectedDialog(inst));
                KurogoApplication.instance.getNotConnectedDialog().show();
            }
        }
    }

    // Tracks connectivity changes and updates the current module screen accordingly
    public static final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (networkCheck(context)) {
                KurogoApplication instance = KurogoApplication.instance;
                // Only the offline-to-online transition does any work, so further connected
                // broadcasts while already online do not reload the page again.
                if (instance != null && !instance.isNetworkConnected()) {
                    instance.setNetworkConnected(true);
                    final ModuleActivity moduleActivity = getCurrentModuleActivity();
                    if (moduleActivity != null){
                        moduleActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideNetworkAlert();
                                moduleActivity.dismissDialogs();
                                BaseWebFragment fragment = moduleActivity.getCurrentPageFragment();
                                Dialog notConnectedDialog = KurogoApplication.instance.getNotConnectedDialog();
                                // A visible launch dialog means startup never completed, so the
                                // whole app state is reset rather than reloading a single page.
                                if (notConnectedDialog != null && notConnectedDialog.isShowing()) {
                                    notConnectedDialog.dismiss();
                                    moduleActivity.resetAppState();
                                } else {
                                    // An existing page is rebound only if it reports that it needs
                                    // a reload; with no page fragment at all, the app state is
                                    // reset instead.
                                    if (fragment != null) {
                                        if (fragment.needsReload()) {
                                            fragment.bindViewModel((KgoUrlRef) null);
                                        }
                                    } else {
                                        moduleActivity.resetAppState();
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // Unlike the connected branch, this runs on every disconnected broadcast; repeats
                // stay harmless because showNetworkAlert and networkErrorAtLaunch both skip work
                // when their UI is already showing.
                KurogoApplication instance = KurogoApplication.instance;
                if (instance != null) {
                    instance.setNetworkConnected(false);
                    // Without a current module activity only the flag is cleared, and the offline
                    // UI is not shown.
                    Activity activity = getCurrentModuleActivity();
                    if (activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNetworkDisconnected();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Posts to the UI thread itself, so it can be called from any thread. It acts only while the
     * bar is visible, and it switches the indicator back to Loading mode as it hides the bar.
     */
    public static void hideNetworkAlert() {
        Activity currentActivity = getCurrentModuleActivity();
        if (currentActivity != null){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KurogoApplication kogoApp = KurogoApplication.instance;
                    BottomBarLoader bottomBarLoader = kogoApp.getBottomBarLoader();

                    if (bottomBarLoader != null && bottomBarLoader.getVisibility() == View.VISIBLE){
                        bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                        bottomBarLoader.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
  
    /**
     * Counterpart of hideNetworkAlert: the bar is switched to Offline mode and shown only if it is
     * not already visible, so repeated disconnects leave it as it is. Nothing happens without a
     * current module activity.
     */
    public static void showNetworkAlert() {
        Activity currentActivity = getCurrentModuleActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KurogoApplication kogoApp = KurogoApplication.instance;
                    BottomBarLoader bottomBarLoader = kogoApp.getBottomBarLoader();

                    if (bottomBarLoader != null && bottomBarLoader.getVisibility() != View.VISIBLE) {
                        bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
                        bottomBarLoader.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * message is a string resource id. The toast is shown only while the app is in the foreground,
     * and it is posted to the current activity's UI thread so background callbacks can call this.
     */
    public static void showToastErrorFromCallback(final int message) {
        if (KurogoApplication.isInForeground()) {
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(KurogoApplication.instance, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass screen gets a black status bar.
        getWindow().setStatusBarColor(Color.BLACK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is matched to a pending request by request code, and the first match wins.
        PermissionRequest pr = null;
        for (PermissionRequest p : PermissionUtils.pendingRequests){
            if (p.requestCode == requestCode){
                pr = p;
                break;
            }
        }

        if (pr != null){
            // An empty grantResults array counts as denied; otherwise every entry must be granted.
            // For example, [GRANTED, DENIED] breaks out of the loop with false, so onDenied runs.
            boolean permissionGranted = grantResults.length >= 1;
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }

            if (permissionGranted){
                pr.callback.onGranted();
            }else{
                pr.callback.onDenied();
            }
            // The request is removed after its callback, so it is answered once; a later result
            // with the same code no longer finds it.
            PermissionUtils.pendingRequests.remove(pr);
        }else{
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Continuous updates start only when the preferences require geolocation, the provider
        // does not report needsLocation, fine location is granted, and the launch request is not
        // running.
        if (AppPrefs.getAppPrefs() != null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation",false)) {
            if (!LocationProvider.getInstance().needsLocation()
                    && PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !HelloRequest.inProgress)
            {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }

        // KurogoError and PageInterceptor announce lost connectivity through the local broadcast
        // manager. It is app-wide and keyed by receiver, so it is paired with onPause: only the
        // resumed activity holds it, and a stopping activity cannot drop the next one's.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Drops only the local registration made in onResume; the context registration from onStart
     * stays until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each listening plugin gets this activity and the current page URL. The URL is set only
        // for a ModuleActivity showing a KgoWebFragment whose originalUrl KgoUrlCreator can turn
        // into a KgoUrl; otherwise the plugins receive null.
        if (PluginRegistry.listeningServices.size() > 0) {
            String url = null;

            if (this instanceof ModuleActivity){
                BaseWebFragment fragment = ((ModuleActivity)this).getCurrentPageFragment();

                if (fragment instanceof KgoWebFragment){
                    if (((KgoWebFragment)fragment).originalUrl != null){
                        KgoUrl tmpUrl = KgoUrlCreator.INSTANCE.create(((KgoWebFragment)fragment).originalUrl);

                        if (tmpUrl != null){
                            url = tmpUrl.getUrlString();
                        }
                    }
                }
            }

            for (ServicePlugin sp : PluginRegistry.listeningServices){
                // Entries with no service object are skipped.
                if (sp.service != null){
                    ((PluginCallback)sp.service).handle(this, url);
                }
            }
        }

        // System connectivity broadcasts are received from start to stop, so a visible but paused
        // screen still updates, while the local registration in onResume covers only the resumed
        // state.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered with this context throws IllegalArgumentException.
        super.onStop();

        unregisterReceiver(networkChangeReceiver); 
    }
}
