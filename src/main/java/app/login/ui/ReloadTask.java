/*
 * Re-fetches the page at url for a BaseWebFragment on a background thread and displays the result
 * on the UI thread. The constructor raises the fragment's loadFlag and copies UrlRouter.skipLoader
 * into forceReload, which picks between NetworkClient.forceFetch and fetch. doInBackground adds a
 * Referer header when targetUrl differs from url, parses a successful response, or hands a
 * redirect's Location to UrlRouter. onPostExecute shows the content or an error and stops the
 * refresh spinner, while onCancelled only clears loadFlag; the fragment is held weakly, so every
 * step checks that it still exists.
 */
package app.login.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.util.LogUtils;

import app.error.KurogoError;
import app.net.NetworkClient;
import app.page.model.PageHeader;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import okhttp3.Response;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shared task for reload functions in different fragments.
 */
public class ReloadTask extends AsyncTask<Object, Void, String[]> {
    public static final String TAG = ReloadTask.class.getSimpleName();

    /**
     * A weak reference, so a pending task does not keep a discarded fragment in memory; each
     * callback re-reads it and handles null.
     */
    public final WeakReference<BaseWebFragment> fragmentRef;
    /**
     * When non-null and different from url, sent as the Referer of the request.
     */
    public final String targetUrl;
    public String url;
    /**
     * Copied at construction, so later changes to UrlRouter.skipLoader do not affect this task.
     */
    public boolean forceReload;

    public ReloadTask(BaseWebFragment fragment, String targetUrl, String url) {
        fragmentRef = new WeakReference<>(fragment);
        this.targetUrl = targetUrl;
        this.url = url;
        // Cleared again in onPostExecute only when the fragment is still attached to its host
        // activity, or in onCancelled.
        fragment.loadFlag = true;
        forceReload = UrlRouter.skipLoader;
    }

    @Override
    public void onPostExecute(String[] html) {
        super.onPostExecute(html);

        BaseWebFragment fragment = fragmentRef.get();
        AppCompatActivity androidContext = null;
        if (fragment != null) {
            if (fragment.getActivity() instanceof AppCompatActivity) {
                fragment.loadFlag = false;
                androidContext = (AppCompatActivity) fragment.getActivity();
            }
        }

        // Also stops here when the fragment is gone or its host is not an AppCompatActivity, in
        // which case loadFlag is not cleared by this method.
        if (androidContext == null || androidContext.isFinishing() || isCancelled()) {
            Log.w(TAG, "reload task has no context");
            return;
        }

        // A null result means the fetch failed or a redirect could not be routed; routed redirects
        // cancel the task, so they never reach this method.
        if (html == null) {
            KurogoError.showError(androidContext);
            if (fragment.swipeRefreshLayout != null) {
                fragment.swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            // The refresh spinner is stopped once content is displayed, as after a failed reload.
            PageLoader.displayContent(fragment, html);

            // The cached page header is applied only when the fragment has a swipe refresh layout,
            // because that check encloses it.
            if (fragment.swipeRefreshLayout != null) {
                if (fragment.swipeRefreshLayout.isRefreshing()) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                }

                if (fragment instanceof KgoWebFragment) {
                    // apply the cached page header, if there is one
                    PageHeader pageHeader = PageHeader.getCached(url);
                    if (pageHeader != null) {
                        ((KgoWebFragment) fragment).applyPageOptions(pageHeader);
                    }
                }
            }

            if (androidContext instanceof ModuleActivity) {
                ((ModuleActivity) androidContext).updateToolbarForPage(fragment);
            }
        }

        // hide the bottom busybox no matter what
        if (androidContext instanceof ModuleActivity) {
            ((ModuleActivity)androidContext).hideBottomLoader();
        }
    }

    /**
     * After cancel(true) onPostExecute never runs, so the load flag is cleared here; otherwise
     * the fragment would drop every later load.
     */
    @Override
    public void onCancelled(String[] html) {
        BaseWebFragment fragment = fragmentRef.get();
        if (fragment != null) {
            // Clears loadFlag without any further null check on the host.
            fragment.loadFlag = false;
        }
    }

    @Override
    public String[] doInBackground(Object... objects) {
        BaseWebFragment fragment = fragmentRef.get();
        // Cancelling here makes onCancelled run instead of onPostExecute, which clears loadFlag if
        // the fragment still exists.
        if (fragment == null || fragment.getActivity() == null) {
            cancel(true);
            return null;
        }

        FragmentActivity androidContext = fragment.getActivity();

        Response resp = null;
        Context context = fragment.getContext();
        if (forceReload) {
            // url must be non-null, since equals is called on it; a targetUrl equal to url sends
            // no Referer.
            if (targetUrl != null && !url.equals(targetUrl)) {
                // set Referer header to URL
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(targetUrl);
                if (kgoUrl != null) {
                    String refererExternalUrl = kgoUrl.getUrlString();
                    if (refererExternalUrl != null) {
                        resp = NetworkClient.forceFetch(context, NetworkClient.withHeader(url, "Referer", refererExternalUrl));
                    } else {
                        LogUtils.builder("Unable to convert referer URL to external string: ").append(targetUrl).toString();
                        resp = NetworkClient.forceFetch(context, NetworkClient.withHeader(url, "Referer", targetUrl));
                    }
                } else {
                    LogUtils.builder("Unable to convert referer URL to external string: ").append(targetUrl).toString();
                    resp = NetworkClient.forceFetch(context, NetworkClient.withHeader(url, "Referer", targetUrl));
                }
            } else {
                resp = NetworkClient.forceFetch(context, url);
            }

            // Reset after a forced fetch so that the next task created uses the normal fetch path.
            UrlRouter.skipLoader = false;

        } else {
            // A non-forced reload is dropped while the activity is already loading a page, so the
            // two loads do not overlap.
            if (androidContext instanceof ModuleActivity && ((ModuleActivity)androidContext).isLoadingNow()) {
                // a navigation is already in progress
                cancel(true);
                return null;
            }

            if (targetUrl != null && !url.equals(targetUrl)) {
                // set Referer header to URL
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(targetUrl);
                if (kgoUrl != null) {
                    String refererExternalUrl = kgoUrl.getUrlString();
                    if (refererExternalUrl != null) {
                        resp = NetworkClient.fetch(context, NetworkClient.withHeader(url, "Referer", refererExternalUrl));
                    } else {
                        LogUtils.builder("Unable to convert referer URL to external string: ").append(targetUrl).toString();
                        resp = NetworkClient.fetch(context, NetworkClient.withHeader(url, "Referer", targetUrl));
                    }
                } else {
                    LogUtils.builder("Unable to convert referer URL to external string: ").append(targetUrl).toString();
                    resp = NetworkClient.fetch(context, NetworkClient.withHeader(url, "Referer", targetUrl));
                }
            } else {
                resp = NetworkClient.fetch(context, url);
            }
        }

        if (resp != null && resp.isSuccessful()) {
            // The body is parsed before close, which releases it.
            String[] html = PageLoader.parseContent(resp);
            resp.close();
            return html;
        } else {
            Log.w(TAG, "unsuccessful reload task " + (resp == null ? "null response" : resp.code()));
            if (resp != null) {
                // Closing releases only the body; the status and the Location header read below
                // remain available.
                resp.close();
            }
            // If UrlRouter accepts the redirect target, the task is cancelled so that no error is
            // shown; otherwise it falls through and returns null, which onPostExecute reports as
            // an error.
            if (resp != null && resp.isRedirect()) {
                String location = resp.header("Location");
                KgoUrlRef urlRef = KgoUrlCreator.INSTANCE.create(location);
                if (urlRef != null && urlRef.getUrlString() != null) {
                    if (androidContext instanceof ModuleActivity) {
                        if (UrlRouter.routeUrl((ModuleActivity)androidContext, urlRef)) {
                            cancel(true);
                            return null;
                        }
                    }
                }
                LogUtils.concat("Cannot follow Location redirect URL: ", location);
            }
        }
        // Reached on any failed, non-redirect response, or on a redirect that could not be routed.
        return null;
    }
}
