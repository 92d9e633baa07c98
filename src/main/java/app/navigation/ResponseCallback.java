/*
 * Handles the result of a page request. On failure it shows a generic error unless the failure is
 * an unauthorized exception. On a response it does one of these: skips redirects, passes openable
 * MIME types to UrlRouter, renders the parsed content in a new fragment on the UI thread, goes
 * back after a failed retry, or shows an error toast. The instance holds its activity weakly and
 * drops results once the activity is gone or the app is in the background; PageLoader's login
 * fetch uses the static handlers directly.
 */
package app.navigation;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.resources.ids.StringIds;
import app.error.KurogoError;
import app.login.ui.BaseWebFragment;
import app.page.model.PageHeader;
import app.net.PageInterceptor;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class ResponseCallback implements Callback {
    /**
     * Replaced with the final request URL when a redirect changed it, so routing and fragment tags
     * use the URL the content came from.
     */
    public KgoUrlRef page;
    public final WeakReference<ModuleActivity> activityRef;


    public ResponseCallback(ModuleActivity activity, KgoUrlRef page) {
        activityRef = new WeakReference<>(activity);
        this.page = page;
    }

    public static void showErrorToast(ModuleActivity activity, String message) {
        StringBuilder builder = new StringBuilder(activity.getString(StringIds.generic_error_description));
        // Example: the message "Not Found" gives the generic description, a newline, then "Not
        // Found"; an empty message adds nothing.
        builder.append(TextUtils.isEmpty(message) ? "" : "\n" + message);
        final String msg = builder.toString();
        activity.runOnUiThread(()-> {
            activity.setLoaderVisible(false);
            BaseWebFragment fragment = activity.getCurrentPageFragment();
            if(fragment != null && fragment.isVisible()) {
                fragment.onResume();
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        });
    }


    public static void handleFailure(IOException e, ModuleActivity activity) {
        // A null activity covers a weak reference that was cleared or an app in the background.
        if (activity == null || activity.isFinishing()) {
            Log.e("e.a.t.b.i", "Fragment Manager activity is null");
            return;
        }

        Log.e("e.a.t.b.i", new StringBuilder("callback failure ")
                .append(e != null && !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "Callback Error, fragment manager")
                .toString());

        // Unauthorized failures are only logged; no error screen is shown for them.
        if (e instanceof PageInterceptor.UnauthorizedException) {
            Log.w("e.a.t.b.i", "auth exception error message: " + e.getMessage());
        } else {
            KurogoError.showError(activity);

        }
    }

    public static ModuleActivity getActivity(WeakReference<ModuleActivity> activityRef) {

        ModuleActivity activity = activityRef.get();
        if (activity != null && KurogoApplication.isInForeground()) {
            return activity;
        } else {
            Log.w("i", "dropping fragment transaction, callback returned to null activity");
            return null;
        }
    }

    public static void handleResponse(ModuleActivity activity, Response response, KgoUrlRef page) {

        // The response is closed before returning so its connection is released.
        if (activity == null || activity.isFinishing()) {
            if (response != null) {
                response.close();
            }
            return;
        }

        if (PageInterceptor.isUnusableResponse(response)) {
            // A null response gets a toast; other unusable responses return without one.
            if (response == null) {
                showErrorToast(activity, "");
            }
            return;
        }

        new StringBuilder("Fragment Callback response code: ").append(response.code()).append(" | URL: ").append(response.request().url().toString()).toString();

        String redirectUrl = response.headers().get("Location");

        String[] content = PageLoader.parseContent(response);
        String mimeType = content != null ? content[2] : "";

        // 201 responses and 3xx responses with a non-empty Location are not displayed; only the
        // loader is hidden. Example: 302 with Location "/login" stops here, while 304 without
        // Location continues.
        if (response.code() == 201 || (response.code() >= 300 && response.code() < 400 && redirectUrl != null && !redirectUrl.isEmpty())) {
            // This response is a redirect, so we don't need to actually display it (regardless
            //  of possible content)
            new StringBuilder("Response is a redirect, no need to display it. Current URL: ")
                    .append(page.getUrlString())
                    .append(" | Redirect URL: ")
                    .append(redirectUrl)
                    .toString();
            activity.setLoaderVisible(false);
        } else if (UrlRouter.isOpenableMimeType(mimeType)) {
            UrlRouter.openMimeType(activity, page, mimeType);
        } else {
            // Displayable when there is content and either the type is non-renderable, so the body
            // was never read, or the body is non-empty.
            boolean canDisplay = content != null
                    && (!PageLoader.isRenderable(content[2]) || content[1] != null && !content[1].isEmpty());

            if(canDisplay) { // render - works if retrying from a login or a fragment load
                UrlRouter.retrying = false;
                Headers headers = response.headers();
                if (content != null) {
                    PageHeader pageOptions = PageHeader.parseHeaders(headers.toMultimap());
                    // OkHttp delivers enqueued callbacks off the main thread, so fragment creation
                    // and commit are posted to the UI thread.
                    activity.runOnUiThread(()->
                            PageLoader.showFragment(activity, page,
                                    PageLoader.createFragment(activity, pageOptions, headers.get("Referer"), page),
                                    content));
                }
            } else if (UrlRouter.retrying) {
                // When a retry also fails to render, the flag is cleared and navigation goes back
                // instead of showing a toast.
                UrlRouter.retrying = false;
                activity.runOnUiThread(() -> UrlRouter.goBack(activity)); // retrying and failed to render
            } else {
                showErrorToast(activity, response.message());

            }
        }
        // parseContent has already read the body into a string by this point, so closing here
        // loses nothing.
        response.close();
    }


    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("i", "onFailure in Fragment Manager");
        // Results that arrive while the app is in the background are dropped without any error.
        if (KurogoApplication.isInForeground()) {
            handleFailure(e, getActivity(activityRef));
        }

    }

    /**
     * Callback that drives the Fragment loading approach to UrlRouting
     */

    @Override
    public void onResponse(Call call, Response response) {

        // May be null; handleResponse then closes the response and returns.
        ModuleActivity activity = getActivity(activityRef);
        // Uses the final request URL, after any redirects, as the page, so later base URL and
        // routing use it; unredirected, the page keeps its _kgourl_ params (the browser type).
        if(response != null && response.request() != null && response.request().url() != null && !response.request().url().equals(HttpUrl.parse(page.getUrlString())))   {
            page = KgoUrlCreator.INSTANCE.create( response.request().url().toString());
        }
        handleResponse(activity, response, page);
    }
}
