/*
 * Hosts a site page in a web view with pull-to-refresh and keeps a set of URLs that decide what a
 * refresh reloads. The setters store each URL only in the form KgoUrlCreator produces. onRefresh
 * tries lastAjaxUrl, then originalUrl, then the web view's URL, and falls back to the home URL
 * before it hands a ref to bindViewModel. bindViewModel starts a ReloadTask and records the loaded
 * URL as originalUrl, so later refreshes return to it. applyPageOptions applies a page header's
 * pull-to-refresh flag, toolbar colours and title.
 */
package app.login.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.dialogs.FileDownloadTask;
import app.dialogs.VersionUtils;
import app.net.NetworkClient;
import app.page.model.PageHeader;
import app.navigation.UrlRouter;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.webclient.FormPostWebClient;
import app.webclient.JsBridge;
import app.webclient.ModuleChromeClient;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.KgouiWebView;

public class KgoWebFragment extends BaseWebFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String logTag = KgoWebFragment.class.getSimpleName();
    public FormPostWebClient interceptionClient;

    /**
     * Each of these is null when unset; volatile makes a write from one thread visible to the next
     * read on another.
     */
    public volatile String lastAjaxUrl = null;
    public volatile String lastUrl = null;
    public volatile String lastNavParent = null;
    public volatile String originalUrl = null;
    public volatile PageHeader pageOptions;
    @Override
    public void onResume() {
        super.onResume();
        final ModuleActivity act = (ModuleActivity) getActivity();
        if (act == null) {
            return;
        }
        // Unless the toolbar holds a tag under the refresh key, a spinner still showing when the
        // fragment resumes is stopped, so the page doesn't look stuck refreshing.
        if (isVisible() && act.getToolbar().getTag(StringIds.refresh) == null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_kgo;
    }

    @Override
    public String getViewModelKey() {
        Bundle args = this.getArguments();
        if(args != null){
            return args.getString("url");
        }
        return "OKGoFragment";
    }

    /**
     * True only when originalUrl is set and normalises, a home URL is known, and SiteManager
     * counts the normalised URL as the current site; any other case gives false.
     */
    public boolean isOriginalUrlInApp() {
        KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
        return originalUrl != null &&
                modKgoUrl != null &&
                SiteManager.homeUrl != null &&
                (SiteManager.isCurrentSite(modKgoUrl.getUrlString()
                ));
    }

    public volatile boolean isLoadingPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null){
            webView = (KgouiWebView) view.findViewById(ViewIds.boringWebViewWV);

            // The web view keeps a reference to this swipe layout until onDestroyView clears it.
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ViewIds.pullToRefreshContainer);
            swipeRefreshLayout.setOnRefreshListener(this);
            ((KgouiWebView) webView).setParentSwipeRefreshLayout(swipeRefreshLayout);

            bottomBarLoader = (BottomBarLoader) view.findViewById(ViewIds.bottomBarLoader);

            // The fragment is retained again right after the view is built.
            setRetainInstance(true);
            return view;
        }
        return null;
    }

    @Override
    public void onRefresh() {
        // The flag is reset even when the refresh is then cancelled for lack of network.
        UrlRouter.skipLoader = false;
        if (getContext() != null && !KurogoApplication.isNetworkAvailable(getContext())) {
            Log.w(logTag, "no network, cancel onRefresh");
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        final ModuleActivity act = (ModuleActivity) getActivity();
        if (act != null && act.getSupportActionBar() != null) {
            // The current title is saved on the web view as a tag; applyPageOptions checks that
            // tag when a page has no options.
            CharSequence actionBarTitle = act.getSupportActionBar().getTitle();
            if (actionBarTitle != null)
                webView.setTag(actionBarTitle);
        }

        // calculate desired URL
        String potentialUrl = null;
        // For example, with lastAjaxUrl unset and originalUrl set, originalUrl is reloaded; the
        // web view's URL is used only when neither is known.
        if (lastAjaxUrl != null) {
            potentialUrl = lastAjaxUrl;
        } else if (originalUrl != null) {
            potentialUrl = originalUrl;
        } else {
            potentialUrl = webView.getUrl();
        }

        // check for valid URL
        if (TextUtils.isEmpty(potentialUrl)
                || !URLUtil.isValidUrl(potentialUrl)
                || URLUtil.isDataUrl(potentialUrl)
                ) {
            // A missing originalUrl is replaced with the home URL and kept, so the next refresh
            // starts from it.
            if (originalUrl == null)
            {
                originalUrl = SiteManager.homeUrl;
            }
            KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);

            if (modKgoUrl != null)
            {
                potentialUrl = modKgoUrl.getUrlString();


            }
        }

        // now try loading URL

        KgoUrlRef modKgoUrlRef = KgoUrlCreator.INSTANCE.create(potentialUrl);

        // The normalised ref is checked again in case normalising yields a string that is not a
        // valid URL.
        if ((modKgoUrlRef != null) && URLUtil.isValidUrl(modKgoUrlRef.getUrlString())) {
            bindViewModel(modKgoUrlRef);
        }

        // if URL is not valid to load, try loading original URL
        else {

            // Fallback when the chosen URL can't be normalised into a valid URL; if originalUrl is
            // also unusable, nothing is loaded and the spinner is stopped.
            KgoUrlRef fallbackUrlRef = KgoUrlCreator.INSTANCE.create(originalUrl);
            if (fallbackUrlRef != null) {
                bindViewModel(fallbackUrlRef);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Null or empty clears the field, and a URL that KgoUrlCreator can't normalise leaves the old
     * value in place; the setters below follow the same rule.
     */
    public void setLastAjaxUrl(String url) {
        if (url == null || url.isEmpty()) {
            lastAjaxUrl = null;
            return;
        }

        KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(url);

        if (modKgoUrl != null && modKgoUrl.getUrlString() != null) {
            lastAjaxUrl = modKgoUrl.getUrlString();
        }
    }

    public void setLastUrl(String url) {
        if (url == null || url.isEmpty()) {
            lastUrl = null;
            return;
        }

        KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(url);

        if (modKgoUrl != null && modKgoUrl.getUrlString() != null) {
            lastUrl = modKgoUrl.getUrlString();
        }
    }

    public void setNavigationParent(String url) {
        if (url == null || url.isEmpty()) {
            lastNavParent = null;
            return;
        }

        // A parent type token is stored as is, except "current", which becomes the navigation
        // parent of originalUrl (the field is left unchanged if there is none); any other string
        // is treated as a URL and normalised.
        if (KgoUrl.types.getParentTypes().contains(url)) {
            if (url.equals("current")) {

                KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);

                if (modKgoUrl != null && modKgoUrl.getNavigationParent() != null) {
                    lastNavParent = modKgoUrl.getNavigationParent();
                }
            } else {
                lastNavParent = url;
            }
        } else {
            KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(url);

            if (modKgoUrl != null && modKgoUrl.getUrlString() != null) {
                lastNavParent = modKgoUrl.getUrlString();
            }
        }
    }

    public void setOriginalUrl(String url) {
        if (url == null || url.isEmpty()) {
            originalUrl = null;
            return;
        }

        KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(url);

        if (modKgoUrl != null && modKgoUrl.getUrlString() != null) {
            originalUrl = modKgoUrl.getUrlString();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (webView != null)
            ((KgouiWebView) webView).setParentSwipeRefreshLayout(null);
    }

    /**
     * A spinner still running is stopped on pause, so it isn't shown stuck when the user comes
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // originalUrl is filled from the arguments only when it is empty, so a retained instance
        // keeps the URL it last loaded instead of the one it was created with.
        if (getArguments() != null && originalUrl == null)
            setOriginalUrl(getArguments().getString("url"));
        if (getActivity() != null) {
            ModuleChromeClient.configureWebView(getActivity(), webView);

            // One client both handles page loads and, through the JS bridge registered as
            // "interception", receives calls from page scripts; without an activity,
            // interceptionClient keeps its earlier value.
            interceptionClient = new FormPostWebClient((ModuleActivity) getActivity());
        }

        webView.addJavascriptInterface(new JsBridge(interceptionClient), "interception");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ((KgouiWebView) webView).init();

        webView.setWebViewClient(interceptionClient);
    }

    public void applyPageOptions(PageHeader options) {
        final ModuleActivity act = (ModuleActivity) getActivity();
        if (act == null) {
            Log.w(logTag, "Activity is null when setting UI for page options.");
            return;
        }
        if (options != null) {

            // The layout's tag mirrors its enabled state as a Boolean.
            if (options.pullToRefresh) {
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setTag(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setTag(false);
            }

            SiteTheme theme = SiteManager.getSiteTheme();

            if (theme != null)
            {
                act.getToolbar().setBackgroundColor(theme.navbarBackgroundColor);
                act.getToolbar().setTitleTextColor(theme.navbarTextColor);

            }

            if (act.getSupportActionBar() != null) {
                // An empty page title falls back to a title derived from the web view by
                // VersionUtils.
                act.getSupportActionBar().setTitle(!TextUtils.isEmpty(options.pageTitle) ? options.pageTitle : VersionUtils.getUsableTitle(webView));

            }
        } else {
            Log.e(logTag, "null options, check for title in tag");

            // Without options, the title tag saved by onRefresh is cleared only when the action
            // bar shows no title, and pull-to-refresh is then turned off.
            if (webView.getTag() != null && act.getSupportActionBar() != null && TextUtils.isEmpty(act.getSupportActionBar().getTitle())) {
                act.getSupportActionBar().setTitle("");
                webView.setTag("");
            }

            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setTag(false);
        }
    }

    @Override
    public void bindViewModel(KgoUrlRef modKgoUrlRef) {
        // While loadFlag is set, every new request is dropped rather than queued.
        if(loadFlag) {
            if (modKgoUrlRef != null) {
                String log = "dropped request! " + modKgoUrlRef.getUrlString();
            }
            return;
        }

        // A null ref means reload originalUrl, resolved first from the arguments and then from the
        // home URL; nothing loads if KgoUrlCreator can't normalise the result.
        if (modKgoUrlRef == null) {

            if (originalUrl == null) {
                Bundle args = this.getArguments();
                if (args != null) {
                    originalUrl = args.getString("url");
                    if (originalUrl == null) {
                        originalUrl = SiteManager.homeUrl;
                    }
                }
            }

            KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);

            if (modKgoUrl != null) {
                // The bottom loader is skipped during a pull-to-refresh, which already shows its
                // own spinner, and for URLs NetworkClient says need none.
                if (!swipeRefreshLayout.isRefreshing() && NetworkClient.shouldShowLoader(modKgoUrl.getUrlString())) {
                    final FragmentActivity act = getActivity();
                    if (act instanceof ModuleActivity) {
                        ((ModuleActivity) act).showBottomLoader();
                    }
                }

                new ReloadTask(this, referer, modKgoUrl.getUrlString()).execute(true);
            }
        } else {

            new ReloadTask(this, referer, modKgoUrlRef.getUrlString()).execute();
            // Recording the URL makes it the target of a later refresh and of a null-ref reload.
            originalUrl = modKgoUrlRef.getUrlString();
        }
    }

    /**
     * The URL goes to a download task rather than the web view, and the bottom loader is hidden
     * straight away.
     */
    public void openExternalUrl(String url, ModuleActivity act) {
        FileDownloadTask fileDownloadTask = new FileDownloadTask(url, act);
        fileDownloadTask.execute();
        act.hideBottomLoader();
    }






}
