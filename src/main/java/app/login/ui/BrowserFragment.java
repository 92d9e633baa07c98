/*
 * Shows a URL in an embedded WebView with a bottom bar of back, forward, refresh and
 * open-externally buttons. onCreateView reads the URL from the arguments and finds the views.
 * onViewCreated attaches the WebView client and wires the buttons. onResume themes the bar from
 * the site theme and syncs the button states. bindViewModel decides by scheme whether to load the
 * URL, hand it to the router or fall back to the current WebView page, then starts a LoadUrlTask.
 * That task fetches off the main thread; its onPostExecute displays the content, reloads on 401,
 * downloads it or opens a chooser, then refreshes the buttons and hides the loader.
 */
package app.login.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import okhttp3.Response;

import java.util.Locale;

import app.core.DrawableIds;
import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.dialogs.FileDownloadTask;
import app.dialogs.IntentHelper;
import app.dialogs.UrlUtils;
import app.error.KurogoError;
import app.net.NetworkClient;
import app.page.model.PageHeader;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.webclient.AuthWebViewClient;
import app.webclient.ModuleChromeClient;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * <p>Fragment which loads a page in an internal WebView and displays the bottom back, forward,
 * refresh and external buttons to give user a control over WebView navigation.</p>
 * <p>The {@link BrowserFragment#webView} receives an {@link AuthWebViewClient}.</p>
 */
public class BrowserFragment extends BaseWebFragment {

    public static final String TAG = BrowserFragment.class.getSimpleName();

    /**
     * The four buttons are looked up only when the layout has a bottom menu; when bottomMenu is
     * null they stay null, so code that touches them checks bottomMenu first.
     */
    public ImageButton backButton, forwardButton, refreshButton, externalButton;
    /**
     * Starts as the "url" argument and is overwritten with the WebView's URL after back, forward
     * or an external open; bindViewModel falls back to it when given no reference.
     */
    public String pageUrl;
    public PageHeader pageState;
    public View bottomMenu = null;
    /**
     * Set true at the end of onViewCreated and cleared at the end of every onResume, so only the
     * first resume after the view is created sees it true; while it is false, resume hides the
     * activity's bottom loader.
     */
    public boolean buttonsReady = false;

    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each button disables itself while its action runs and is re-enabled only on paths
            // that complete the action. Back or forward with no history, and external with no URL,
            // leave the button disabled; refresh always re-enables.
            v.setEnabled(false);
            int id = v.getId();
            if (id == ViewIds.urla_action_back) {
                if (BrowserFragment.this.webView.canGoBack()) {
                    BrowserFragment.this.webView.goBack();
                    // Records the WebView's URL as pageUrl, so the external button and
                    // bindViewModel's fallback use the page reached through history.
                    BrowserFragment.this.pageUrl = BrowserFragment.this.webView.getUrl();
                    updateNavigationButtons();
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if (id == ViewIds.urla_action_forward) {
                if (BrowserFragment.this.webView.canGoForward()) {
                    BrowserFragment.this.webView.goForward();
                    BrowserFragment.this.pageUrl = BrowserFragment.this.webView.getUrl();
                    updateNavigationButtons();
                    v.setEnabled(true);
                }
            } else if (id == ViewIds.urla_action_refresh) {
                if (BrowserFragment.this.webView.getUrl() == null) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // Refresh clears the WebView cache and reloads through bindViewModel, not
                    // WebView.reload, so the request passes through LoadUrlTask.
                    BrowserFragment.this.webView.clearCache(true);
                    bindViewModel(KgoUrlCreator.INSTANCE.create(BrowserFragment.this.webView.getUrl()));
                }
                v.setEnabled(true);
            } else if (id == ViewIds.urla_action_external) {
                // The WebView's live URL takes precedence; pageUrl, from the arguments or an
                // earlier navigation, is used only when the WebView has none.
                if (BrowserFragment.this.webView.getUrl() != null) {
                    BrowserFragment.this.pageUrl = BrowserFragment.this.webView.getUrl();
                }
                if (BrowserFragment.this.pageUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(BrowserFragment.this.pageUrl));
                    // start the external viewer through the fragment's host, which throws when
                    // the fragment is not attached to an activity. No result comes back to this
                    // fragment.
                    BrowserFragment.this.startActivity(intent);
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                }
            }
        }
    };

    /**
     * Called from LoadUrlTask.onPostExecute, which holds the fragment only as a BaseWebFragment
     * and casts it.
     */
    public static void refreshNavigationButtons(final BrowserFragment fragment) {
        fragment.updateNavigationButtons();
    }

    /**
     * Stores the URL under the "url" key, which onCreateView copies into pageUrl and
     * getViewModelKey returns.
     */
    public static BrowserFragment newInstance(String url) {

        BrowserFragment webFragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webFragment.setArguments(bundle);
        return webFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        // On any resume other than the first one after view creation, buttonsReady is false and
        // the activity's bottom loader is hidden.
        if (!buttonsReady) {
            Log.w(TAG, "resume hide bottom loader");
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }
        }

        if (bottomMenu != null) {

            SiteTheme theme = SiteManager.getSiteTheme();
            if (theme != null) {
                bottomMenu.setBackgroundColor(theme.navbarBackgroundColor);

                // Icons are dark when the theme's icon style contains "dark" in any case; e.g.
                // "DarkContent" lowercases to "darkcontent" and matches. An empty or null style
                // keeps light icons.
                boolean darkIcons = false;
                if (!TextUtils.isEmpty(theme.navbarIconStyle)) {
                    darkIcons = theme.navbarIconStyle.toLowerCase(Locale.ENGLISH).contains("dark");
                }

                applyButtonTheme(backButton, theme.navbarTextColor, darkIcons);
                applyButtonTheme(forwardButton, theme.navbarTextColor, darkIcons);
                applyButtonTheme(refreshButton, theme.navbarTextColor, darkIcons);
                applyButtonTheme(externalButton, theme.navbarTextColor, darkIcons);
            }
            if (!buttonsReady) {
                Log.w(TAG, "resume hide bottom loader");
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity) activity).hideBottomLoader();
                }
            } else {
                Log.w(TAG, "no theme for browser buttons");
            }
            // Button enabled state and alpha are resynced with the WebView history on each resume
            // that has a bottom menu.
            updateNavigationButtons();
        }

        buttonsReady = false;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_browser;
    }

    @Override
    public String getViewModelKey() {

        // The argument URL doubles as the view-model key, so fragments for different URLs get
        // different keys; without arguments a fixed key is returned.
        if (getArguments() != null) {
            return getArguments().getString("url");
        }
        return "OKBrowserFragment";
    }

    public void hideLoaderAndRefresh() {

        if (getActivity() != null) {
            // The bar's own loader is hidden only while the network is connected, so it stays
            // visible offline; the buttons are resynced and the activity's loader is hidden either
            // way.
            if (KurogoApplication.instance.isNetworkConnected() && bottomBarLoader.getVisibility() == View.VISIBLE) {
                bottomBarLoader.setVisibility(View.GONE);
            }
            updateNavigationButtons();
            FragmentActivity activity = getActivity();
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }
        }
    }

    public final void updateNavigationButtons() {

        if (bottomMenu == null) {
            return;
        }

        // Back and forward follow the WebView's history, refresh is enabled whenever the WebView
        // has a current URL, and each button's icon alpha is updated to match.
        backButton.setEnabled(this.webView.canGoBack());
        updateButtonAlpha(backButton);

        forwardButton.setEnabled(this.webView.canGoForward());
        updateButtonAlpha(forwardButton);

        if (this.webView != null && this.webView.getUrl() == null) {
            refreshButton.setEnabled(false);
        } else {
            refreshButton.setEnabled(true);
        }
        updateButtonAlpha(refreshButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // When the base class returns no view, the lookups and the argument read are skipped and
        // null is returned.
        if (contentView == null) {
            return null;
        }

        this.webView = (WebView) contentView.findViewById(ViewIds.urla_WebView);
        this.bottomBarLoader = (BottomBarLoader) contentView.findViewById(ViewIds.urla_bottomBarLoader);
        this.bottomMenu = contentView.findViewById(ViewIds.urla_bottomMenu);

        Bundle args = this.getArguments();
        if (args != null) {
            this.pageUrl = args.getString("url");
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A browser fragment without a URL cannot show anything, so home is loaded, with state
        // loss allowed, because the view is being created during a transaction. Its buttons are
        // not looked up, so it keeps no bottom menu for resume to theme.
        if (TextUtils.isEmpty(this.pageUrl)) {
            Log.e(TAG, "Fragment error, browser type with no url, returning home");
            this.bottomMenu = null;
            PageLoader.allowStateLoss = true;
            PageLoader.loadHome((ModuleActivity) this.getActivity());
            return;
        }

        // The activity's bottom loader shown here is hidden again by bindViewModel for http(s)
        // URLs, by hideLoaderAndRefresh, by resume when buttonsReady is false, or by
        // LoadUrlTask.onPostExecute.
        FragmentActivity activity = getActivity();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).showBottomLoader();
        }

        if (this.getContext() != null) {
            // WebView settings are applied only when a context is available; the client below is
            // set regardless.
            ModuleChromeClient.configureWebView(this.getContext(), this.webView);
        }
        // The client is given the page URL as its base, so stored credentials are offered only
        // to auth challenges from the page's host.
        this.webView.setWebViewClient(new AuthWebViewClient(this, this.pageUrl));

        // back, forward and refresh start disabled until a page has loaded
        if (this.bottomMenu != null) {
            this.backButton = (ImageButton) view.findViewById(ViewIds.urla_action_back);
            this.backButton.setEnabled(false);
            this.forwardButton = (ImageButton) view.findViewById(ViewIds.urla_action_forward);
            this.forwardButton.setEnabled(false);
            this.refreshButton = (ImageButton) view.findViewById(ViewIds.urla_action_refresh);
            this.refreshButton.setEnabled(false);

            this.externalButton = (ImageButton) view.findViewById(ViewIds.urla_action_external);

            this.refreshButton.setOnClickListener(buttonClickListener);
            this.backButton.setOnClickListener(buttonClickListener);
            this.forwardButton.setOnClickListener(buttonClickListener);
            this.externalButton.setOnClickListener(buttonClickListener);
        }
        this.buttonsReady = true;

        if (getActivity() != null) {
            // The host activity must be a ModuleActivity here; the cast throws for any other
            // activity.
            ActionBar actionBar = ((ModuleActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Picks the dark or light button background, then tints the button's icon by multiplying it
     * with the given navbar text colour.
     */
    public void applyButtonTheme(ImageButton button, int color, boolean darkIcons) {

        if (darkIcons) {
            button.setBackgroundResource(DrawableIds.bg_browser_btn_dk);
        } else {
            button.setBackgroundResource(DrawableIds.bg_browser_btn);
        }
        button.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public void bindViewModel(KgoUrlRef ref) {
        // A null reference means a reload of the fragment's own pageUrl. That case runs the task
        // with an argument, which makes it fetch directly. A non-null reference runs the task with
        // no arguments, which makes it use the base reload.
        boolean reloadSuccessPage = true;
        if (ref == null) {
            reloadSuccessPage = false;
            ref = KgoUrlCreator.INSTANCE.create(this.pageUrl);
        }

        if (ref != null) {
            String targetAddress = ref.getUrlString();
            Uri uri = Uri.parse(targetAddress);
            String scheme = uri.getScheme();
            // A URL with no scheme skips both branches and is loaded as given.
            if (!TextUtils.isEmpty(scheme)) {
                // For http and https, the current WebView URL, when there is one, becomes the
                // referer passed to the task.
                if (scheme.equals("http") || scheme.equals("https")) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ModuleActivity) {
                        ((ModuleActivity) activity).hideBottomLoader();
                    }
                    if (this.webView != null && this.webView.getUrl() != null) {
                        KgoUrl existingUrl = KgoUrlCreator.INSTANCE.create(this.webView.getUrl());
                        if (existingUrl != null) {
                            String referer = existingUrl.getUrlString();
                            this.setReferer(referer);
                        }
                    }
                } else {
                    // Other schemes are first offered to the router, and nothing is loaded if it
                    // takes them. Otherwise the current WebView page is reloaded in their place.
                    // With no current page, an error toast is shown and the activity goes back;
                    // e.g. an unrouted custom scheme on a blank WebView goes back.
                    ModuleActivity activity = (ModuleActivity) this.getActivity();
                    if (UrlRouter.routeUrl(activity, ref)) {
                        return;
                    }
                    if (this.webView == null || this.webView.getUrl() == null) {
                        Toast.makeText(activity, this.getString(StringIds.generic_error_description), Toast.LENGTH_SHORT)
                                .show();
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                        return;
                    } else {
                        targetAddress = this.webView.getUrl();
                    }
                }
            }

            if (reloadSuccessPage) {
                new BrowserFragment.LoadUrlTask(this, this.referer, targetAddress).execute();
            } else {
                new BrowserFragment.LoadUrlTask(this, this.referer, targetAddress).execute(true);
            }

        }
    }

    /**
     * Enabled buttons get a fully opaque icon (255); disabled ones get 102, which is 40% of 255.
     */
    public final void updateButtonAlpha(ImageButton button) {

        if (button.isEnabled()) {
            button.getDrawable().setAlpha(255);
        } else {
            button.getDrawable().setAlpha(102);
        }
        button.invalidate();
    }

    public String getBrowserType() {
        return "internal";
    }

    /**
     * Loads the page off the main thread and hands the result on by its content type.
     */
    public static class LoadUrlTask extends ReloadTask {

        /**
         * HTTP status of the direct fetch, read in onPostExecute; it is set only when the fetch is
         * accepted and otherwise stays 0.
         */
        public int statusCode;

        public LoadUrlTask(BrowserFragment fragment, String referer, String url) {
            super(fragment, referer, url);
        }

        @Override
        public String[] doInBackground(Object... params) {
            // If the referenced fragment is gone, the task cancels itself, so AsyncTask calls
            // onCancelled instead of onPostExecute.
            BaseWebFragment webFragment = this.fragmentRef.get();
            if (webFragment == null) {
                cancel(true);
                return null;
            }

            FragmentActivity activity = webFragment.getActivity();

            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
            // URLs with the _kgourl_download parameter are handed to the file download on either
            // path and produce a null result.
            if (kgoUrl != null && kgoUrl.hasParam("_kgourl_download")) {
                FileDownloadTask.downloadFromUrl(webFragment.getContext(), url);
                return null;
            }

            if (params.length == 0) {
                return super.doInBackground(params);
            } else {
                Response response = NetworkClient.fetchResponse(webFragment.getContext(), url);
                // A fetch is accepted when it is successful (2xx), or when the code is 999 and it
                // is not a redirect. E.g. 200 or 999 are parsed, while 302 falls to the else
                // branch and its redirect check.
                if (response != null && (response.isSuccessful() || response.code() == 999 && !response.isRedirect())) {
                    this.statusCode = response.code();

                    // The parsed array is read with the URL at index 0 and the content type at
                    // index 2.
                    String[] netResult = PageLoader.parseContent(response);
                    // Closed only after parsing, since parsing reads from the response.
                    response.close();

                    if (netResult != null) {

                        // Calendar responses, identified by a text/calendar type or a URL ending
                        // in .ics, go to the calendar download and produce a null result.
                        if (netResult[2].equals("text/calendar") || netResult[0].endsWith(".ics")) {
                            FileDownloadTask.downloadCalendar(webFragment.getContext(), netResult[0]);
                            return null;
                        } else {
                            return netResult;
                        }

                    }
                } else {
                    String message = "unsuccessful LoadUrl task "
                            + (response == null ? "null response" : response.code());
                    Log.w(ReloadTask.TAG, message);
                    if (response != null) {
                        response.close();
                    }

                    // Headers stay readable after close. A Location header that the router accepts
                    // cancels the task, so no page is shown.
                    if (response != null && response.isRedirect()) {
                        String redirectedUrl = response.header("Location");
                        KgoUrlRef ref = KgoUrlCreator.INSTANCE.create(redirectedUrl);
                        if (ref != null && ref.getUrlString() != null) {
                            if (activity instanceof ModuleActivity
                                    && UrlRouter.routeUrl((ModuleActivity) activity, ref)) {
                                this.cancel(true);
                                return null;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] result) {
            // loadFlag is cleared whenever the fragment still exists, even when the result is then
            // dropped.
            BaseWebFragment modelFragment = fragmentRef.get();
            ModuleActivity activity = null;
            if (modelFragment != null) {
                modelFragment.loadFlag = false;
                activity = (ModuleActivity) modelFragment.getActivity();
            }

            // Results are dropped when the activity is gone or finishing, or when the task was
            // cancelled.
            if (activity == null || activity.isFinishing()
                    || this.isCancelled()) {
                String message = "LoadUrl task has no context";
                Log.w(ReloadTask.TAG, message);
            } else if (modelFragment != null) {
                if (result == null) {
                    // connectivity failure
                    KurogoError.notifyConnectivity(activity);
                } else {
                    // On 401 the WebView loads result[0] when present, otherwise the task URL, and
                    // returns before the buttons and loader are updated.
                    if (statusCode == 401) {
                        if (result.length > 0 && !TextUtils.isEmpty(result[0])) {
                            modelFragment.webView.loadUrl(result[0]);
                        } else {
                            modelFragment.webView.loadUrl(this.url);
                        }
                        return;
                    } else {
                        // Non-text content types leave the WebView: a PDF is downloaded and any
                        // other type opens a chooser for result[0]. Text types, or a missing type,
                        // are displayed in the fragment.
                        if (result.length > 2 && !TextUtils.isEmpty(result[2])
                                && !UrlUtils.TEXT_MIME_TYPES.contains(result[2])) {
                            if ("application/pdf".equals(result[2])) {
                                new FileDownloadTask(result[0], activity).execute();
                            } else {
                                if (modelFragment.getContext() != null) {
                                    IntentHelper.showChooser(modelFragment.getContext(),
                                            Uri.parse(result[0]));
                                }
                            }
                        } else {
                            PageLoader.displayContent(modelFragment, result);
                        }
                    }
                }
                // The cast holds because the task's constructor accepts only a BrowserFragment.
                BrowserFragment.refreshNavigationButtons((BrowserFragment) modelFragment);
                activity.hideBottomLoader();
            }
        }
    }
}
