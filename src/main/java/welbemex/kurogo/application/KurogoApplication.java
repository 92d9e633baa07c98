package welbemex.kurogo.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import app.R;
import app.core.AppPrefs;
import app.core.PluginRegistry;
import app.core.RootServerSupplier;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.net.NetworkClient;
import app.site.SiteManager;
import app.url.KgoUrlCreator;
import com.google.firebase.FirebaseApp;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * The app: tracks the current and foreground activity, holds the network flag, and does the
 * start-up that nothing else does (URL providers, network client, plugins).
 */
public class KurogoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate. The static getters below dereference it.
     */
    public static KurogoApplication instance;

    /**
     * Weak so that a finished activity is not kept alive. It starts out empty.
     */
    private WeakReference<AppCompatActivity> currentActivity = new WeakReference<>(null);
    /**
     * Activities started but not yet stopped. Above zero means the app is in the foreground.
     */
    private int startedActivities;
    /**
     * Starts true: the connectivity broadcast is sticky and reaches each activity's receiver on
     * every start, so a false start would run the reconnect path each time.
     */
    private boolean networkConnected = true;
    private Dialog notConnectedDialog;
    private BottomBarLoader bottomBarLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        // The URL providers are set before anything below creates a URL.
        KgoUrlCreator.getAppUrl = AppPrefs::getAppUrl;
        KgoUrlCreator.getBaseUrl = RootServerSupplier.INSTANCE;
        NetworkClient.initialize(this);
        // the site of the last session, else the configured root server
        SiteManager.switchApp(KgoUrlCreator.INSTANCE.create(AppPrefs.getAppString("LastRootServer", getKurogoUrl())));
        PluginRegistry.registerPlugins();
    }

    /** The root site URL this build is configured for. */
    public static String getKurogoUrl() {
        return instance.getString(R.string.kurogo_url);
    }

    public static boolean isInForeground() {
        return instance != null && instance.startedActivities > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no active network.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The sender whose push messages the app accepts. */
    public static String getGcmSenderId() {
        return instance.getString(R.string.gcm_defaultSenderId);
    }

    /** The push service client that the token comes from. */
    public FirebaseApp getGcmClient() {
        return FirebaseApp.initializeApp(this);
    }

    public AppCompatActivity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The platform's web view user agent, which AppPrefs extends. */
    public String getUserAgent() {
        return WebSettings.getDefaultUserAgent(this);
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(boolean connected) {
        networkConnected = connected;
    }

    public Dialog getNotConnectedDialog() {
        return notConnectedDialog;
    }

    public void setNotConnectedDialog(Dialog dialog) {
        notConnectedDialog = dialog;
    }

    public BottomBarLoader getBottomBarLoader() {
        return bottomBarLoader;
    }

    public void setBottomBarLoader(BottomBarLoader loader) {
        bottomBarLoader = loader;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        track(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before the check, so == 1 means the first activity started after none were.
        startedActivities++;
        track(activity);
        // back in the foreground: a hello whose answer was dropped or never came is sent again
        if (startedActivities == 1 && HelloRequest.droppedInBackground && !HelloRequest.inProgress
                && activity instanceof AppCompatActivity) {
            new HelloTask((AppCompatActivity) activity).execute();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        track(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the tracked one, so a newer tracked activity
        // stays.
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    private void track(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            // Other activity types leave the previously tracked activity in place.
            currentActivity = new WeakReference<>((AppCompatActivity) activity);
        }
    }
}
