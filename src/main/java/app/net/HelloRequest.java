/*
 * Sends the hello request and copies the server's reply into app-wide settings. execute runs the
 * call synchronously and keeps the context weakly. handleResponse then branches on foreground
 * state and HTTP status and passes a successful body to the shared parser, with this request as
 * handler. accept writes each field that is present into AppPrefs, SiteManager and
 * LocationProvider. The static inProgress and droppedInBackground flags are shared with HelloTask,
 * and every return path of handleResponse clears inProgress. A status or parse error code of 9 is
 * routed to the splash fragment's location request when that fragment is showing.
 */
package app.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import app.core.AppPrefs;
import app.dialogs.UrlUtils;
import app.dialogs.VersionUtils;
import app.error.KurogoError;
import app.util.LogUtils;
import app.login.ui.SplashFragment;
import app.resources.ids.ViewIds;
import app.site.LocationProvider;
import app.site.SiteManager;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class HelloRequest extends BaseRequest {

    /**
     * When false, getContentFragment returns null and a parse error is only logged, so no location
     * retry and no listener notice happen.
     */
    public boolean retryOnLocation = true;
    private static final String TAG = "e.a.m.h";

    /**
     * Static, so one flag covers all instances: HelloTask sets it before executing, and a new task
     * cancels itself while it is set.
     */
    public static volatile boolean inProgress;
    /**
     * Cleared again on the code-9 and successful paths of handleResponse, and by HelloTask when it
     * hands a response over.
     */
    public static volatile boolean droppedInBackground;// true if a hello response was dropped or not received

    public HelloRequest() {
        super("kurogo", "hello");

        if (parser == null) {
            parser = new ResponseParser();
        }
    }

    public Response execute(Context c) {
        // execute must run before handleResponse, because getContentFragment and the error path
        // both read contextRef.
        contextRef = new WeakReference<>(c);
        return NetworkClient.execute(c, getUrl());
    }

    /**
     * Returns the fragment in the content frame of the stored context if that is a ModuleActivity,
     * else of the current activity if that is one. Returns null when the app is backgrounded, when
     * retryOnLocation is false, or when neither is a ModuleActivity. Callers compare its tag with
     * SplashFragment.TAG.
     */
    public Fragment getContentFragment() {
        Fragment rc = null;

        if (KurogoApplication.isInForeground() && retryOnLocation) {
            Context c = contextRef.get();
            if (!(c instanceof ModuleActivity)) {
                if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                    ModuleActivity mm = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                    rc = mm.getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
                }
            } else {
                ModuleActivity m = (ModuleActivity) c;
                rc = m.getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
            }
        }
        return rc;
    }

    /**
     * Returns false only for a null node and true otherwise, even when no field is present.
     * Missing or JSON-null fields leave the stored values as they were.
     */
    @Override
    public boolean accept(JsonNode n) {
        // The node can be null or missing elements
        if (n != null) {
            JsonNode v = n.get("version");
            if (v != null && !v.isNull()) {
                AppPrefs.setAppVersion(v.asText());
            }
            v = n.get("appURL");
            if (v != null && !v.isNull()) {
                AppPrefs.setAppUrl(v.asText());
            }

            v = n.get("rootURL");
            if (v != null && !v.isNull()) {
                // The same trimmed root URL feeds the app URL fallback, setBaseUrl and the log
                // line.
                String rootURL = VersionUtils.trimTrailing(v.asText(), "/");
                String appUrl = AppPrefs.getAppUrl();
                // An app URL is built only when AppPrefs holds none, either from "appURL" above or
                // from earlier. It is scheme + "://" + the host with port from UrlUtils. A failure
                // here is logged and setBaseUrl still runs.
                if (appUrl == null) {
                    try {
                        Uri uri = Uri.parse(rootURL);
                        String host = UrlUtils.getHostWithPort(uri);
                        String scheme = uri.getScheme();
                        appUrl = scheme + "://" + host;
                        AppPrefs.setAppUrl(appUrl);
                    } catch (Exception e) {
                        StringBuilder b = LogUtils.builder("Error setting app URL: ");
                        LogUtils.logException(e, b);
                    }
                }
                try {
                    // Guarded on its own so that a bad base URL does not stop the remaining fields
                    // from being read.
                    SiteManager.setBaseUrl(rootURL);
                } catch (Exception e) {
                    StringBuilder b = LogUtils.builder("Exception in Hello parseResponse: ");
                    LogUtils.logException(e, b);
                }
                LogUtils.log("Hello rootURL: ", rootURL);
            }
            v = n.get("homeURL");
            if (v != null && !v.isNull()) {
                SiteManager.setHomeUrlFromApp(v.asText());
            }

            v = n.get("authority");
            if (v != null && !v.isNull()) {
                SiteManager.authority = v.asText();
            }

            v = n.get("authfailedURL");
            if (v != null && !v.isNull()) {
                SiteManager.authFailedUrl = v.asText();
            }

            // moduleId and parentId are declared in the loop, so an element with no "id" or
            // "parentId" has none.
            v = n.get("modules");
            if (v != null && !v.isNull()) {
                JsonNode child = null;
                if (!v.isNull()) {
                    Iterator<JsonNode> itr = v.elements();
                    while (itr.hasNext()) {
                        // Each element is a module node
                        child = itr.next();
                        String moduleId = null;
                        String parentId = null;
                        if (child != null && !child.isNull()) {
                            // See if this is a messaging module
                            JsonNode moduleIdNode = child.get("id");
                            if (moduleIdNode != null && !moduleIdNode.isNull()) {
                                moduleId = moduleIdNode.asText();
                            }
                            JsonNode parentIdNode = child.get("parentId");
                            if (parentIdNode != null && !parentIdNode.isNull()) {
                                parentId = parentIdNode.asText();
                            }
                            // A module counts as messaging when its parentId is "kurogo_messaging"
                            // or "modo_notifications" and its id is non-empty. With several
                            // matches, setMessagingModuleId is called for each in array order.
                            if (parentId != null && !TextUtils.isEmpty(moduleId)) {
                                if (parentId.equals("kurogo_messaging")
                                        || parentId.equals("modo_notifications")) {
                                    SiteManager.setMessagingModuleId(moduleId);
                                }
                            }
                        }
                    }
                }
            }

            v = n.get("capabilities");
            if (v != null && !v.isNull()) {
                JsonNode c = v.get("continuous-geolocation");
                if (c != null && !c.isNull()) {
                    LocationProvider.setGeolocationRequired(c.asBoolean());
                }

                c = v.get("outbound-links");
                if (c != null && !c.isNull()) {
                    String urlBase = c.asText();
                    AppPrefs.setSupportsExternalLinkAnalytics(urlBase);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Processes a response on the calling thread and checks the cases in order: app backgrounded,
     * failure with code 9, success, any other failure. Returns true for a successful response,
     * even one whose JSON fails to parse. The exceptions are a body that can't be read and a
     * code-9 parse error handed to the splash fragment.
     */
    public boolean handleResponse(Response r) {
        // A response that arrives in the background is closed and discarded, and
        // droppedInBackground records that it was lost.
        if(KurogoApplication.isInForeground() == false){
            Log.e(TAG, "app is in bg, dropping hello response");
            r.close();
            droppedInBackground = true;
            inProgress = false;
            return false;
        }
        // The location case: a showing splash fragment asks for location; otherwise
        // SplashFragment.startLoading receives the current ModuleActivity or null.
        if (!r.isSuccessful() && 9 == r.code()) {
            Log.w(TAG, "Completing hello requires location");
            Fragment fragment = getContentFragment();
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                ((SplashFragment) fragment).requestLocation();
            } else {
                Log.w(TAG, LogUtils.builder("got a splash fragment? ").append(fragment != null).toString());
                // No splash fragment in foreground
                ModuleActivity curActivity = KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity
                        ? (ModuleActivity) KurogoApplication.instance.getCurrentActivity() : null;
                // Any other current activity, or none, starts no loading.
                SplashFragment.startLoading(curActivity);
            }
            if (r.body() != null) {
                r.close();
            }
            droppedInBackground = false;
            inProgress = false;
            return false;
        } else if (r.isSuccessful()) {
            // A successful response without a body skips parsing and still returns true.
            if (r.body() != null) {
                String bodyStr = null;
                try {
                    // string() reads the whole body; a read failure returns false and leaves
                    // droppedInBackground unchanged.
                    bodyStr = r.body().string();
                } catch (IOException e) {
                    inProgress = false;
                    e.printStackTrace();
                    Log.e(TAG, "hello response body is bad");
                    r.close();
                    return false;
                }

                // parser.error is read whenever this returns false, so the parser must set it on
                // failure.
                boolean ok = parser.parseResponseJson(bodyStr, this);
                if (!ok) {
                    KurogoError err = parser.error;
                    Log.e(TAG, LogUtils.builder("Error parsing hello").append(err.title).toString());
                    // A code-9 error returns early only when the splash fragment is the content;
                    // otherwise it falls through and returns true. Other codes are passed to every
                    // site listener.
                    if (retryOnLocation) {
                        if (9 == err.code) {
                            Log.w(TAG, "Parse error, hello requires location");
                            Fragment fragment = getContentFragment();
                            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                                inProgress = false;
                                ((SplashFragment) fragment).requestLocation();
                                return false;
                            }
                        } else if (!SiteManager.siteListeners.isEmpty()) {
                            // Inform listeners that an error occurred
                            for (SplashFragment l : (ArrayList<SplashFragment>) (ArrayList) SiteManager.siteListeners) {
                                l.onSiteChangeError(err);
                            }
                        }
                    }
                } else {
                    // The device is filled from the X-Kurogo-Device header only once, while it
                    // is still empty.
                    if (TextUtils.isEmpty(SiteManager.device)) {
                        SiteManager.device = r.header("X-Kurogo-Device");
                    }
                    // Site info is saved only after a clean parse.
                    SiteManager.saveSiteInfo();
                }
            }
            if (r.body() != null) {
                r.close();
            }
            inProgress = false;
            droppedInBackground = false;
            return true;
        }
        // Any other failing status posts a SiteSwitchErrorRunnable to the UI thread of the stored
        // context, which is cast to AppCompatActivity and so must be one.
        Log.w(TAG, LogUtils.builder("response was not successful: ").append(r.code()).toString());
        if (contextRef != null) {
            AppCompatActivity activity = (AppCompatActivity) contextRef.get();
            if (activity != null) {
                activity.runOnUiThread(new SiteSwitchErrorRunnable(this, activity));
            }
        }
        r.close();
        inProgress = false;
        return false;
    }

    /**
     * Callback path: responses that PageInterceptor marks unusable are ignored. The rest go
     * through handleResponse, and inProgress is cleared once more afterwards.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (PageInterceptor.isUnusableResponse(response)) {
            return;
        }
        handleResponse(response);
        HelloRequest.inProgress = false;
    }

}
