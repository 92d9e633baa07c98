/*
 * Shows a page in a web view with pull-to-refresh and no navigation bar. A new instance carries
 * its URL in the arguments, and onCreateView binds the views and copies that URL into originalUrl.
 * onRefresh reloads the web view's current URL through bindViewModel and falls back to originalUrl
 * when that URL can't be used. The swipe spinner is stopped when the network check fails or when
 * the inherited loader is hidden.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

public class BrowserNoNavFragment extends BrowserFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String logTag = BrowserNoNavFragment.class.getSimpleName();
    /**
     * URL from the arguments, used by onRefresh when the web view's own URL can't be reloaded; it
     * stays null when the fragment has no arguments.
     */
    public String originalUrl;


    /**
     * The URL travels in the arguments bundle under "url", so a recreated fragment reads the same
     * URL back in onCreateView() and getViewModelKey().
     */
    public static BrowserNoNavFragment newInstance(String url) {
        BrowserNoNavFragment f = new BrowserNoNavFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_browser_no_nav;
    }

    @Override
    public String getViewModelKey() {
        Bundle args = this.getArguments();
        if(args != null){
            return args.getString("url");
        }
        // The key is the URL, so fragments showing different URLs get different view models; every
        // fragment without arguments shares this fixed key.
        return "OKBrowserFragmentNoNav";
    }

    @Override
    public void hideLoaderAndRefresh() {
        super.hideLoaderAndRefresh();
        // The spinner is left untouched once the fragment has no activity.
        if (getActivity() != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public String getBrowserType() {
        return "internal_page";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null){
            webView = (WebView) view.findViewById(ViewIds.boringWebViewWV);

            bottomBarLoader = (BottomBarLoader) view.findViewById(ViewIds.bottomBarLoader);

            Bundle args = this.getArguments();
            if(args != null){
                originalUrl = args.getString("url");

            }

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ViewIds.pullToRefreshContainer);

            swipeRefreshLayout.setOnRefreshListener(this);
        } else {
            return null;
        }

        return view;
    }

    @Override
    public void onRefresh() {
        if (getContext() != null && !KurogoApplication.isNetworkAvailable(getContext())) {
            Log.w(logTag, "no network, cancel onRefresh");
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The page shown now is reloaded, so a refresh stays on a page reached by links; an empty,
        // invalid or data: URL falls back to originalUrl.
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)
                || !URLUtil.isValidUrl(url)
                || URLUtil.isDataUrl(url)) {
            url = originalUrl;
        }

        KgoUrlRef modKgoUrlRef = KgoUrlCreator.INSTANCE.create(url);

        bindViewModel(modKgoUrlRef);
    }


}
