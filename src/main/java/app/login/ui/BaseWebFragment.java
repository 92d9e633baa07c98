package app.login.ui;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.LogUtils;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.connectivity.NetworkAwareActivity;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrlRef;
import app.webclient.FullscreenChromeClient;
import app.webclient.JsBridge;

/**
 * Subclasses supply the layout, the view-model key and the URL binding; the web view, refresh
 * layout and bottom bar loader fields are used here but never assigned in this class.
 */
public abstract class BaseWebFragment extends Fragment {
    public static final String CLASS_NAME = BaseWebFragment.class.getSimpleName();

    public int shortAnimTime;

    // view stuff
    public WebView webView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public BottomBarLoader bottomBarLoader;

    public FullscreenChromeClient chromeClient;

    /**
     * Starts false; set while a ReloadTask of this fragment runs. Only needsReload reads it here.
     */
    public boolean loadFlag = false;
    public String referer = null;

    public abstract int getLayoutId();

    public abstract String getViewModelKey();

    public abstract void bindViewModel(KgoUrlRef urlRef);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity or no container there is nothing to inflate into, so no view is
        // returned.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (inflater == null || container == null) {
            return null;
        }

        // look up the activity-scoped view model, creating it if needed
        Application application = activity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. You can't request ViewModel before onCreate call.");
        }
        // The factory is created once and kept in a static field, so every later fragment reuses
        // the first Application it was built with.
        ViewModelProvider.Factory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        Class<ScrollState> modelClass = ScrollState.class;
        ViewModelStore viewModelStore = activity.getViewModelStore();
        String key = getViewModelKey();
        // Models are stored per key, so subclasses returning the same key share one ScrollState
        // within the activity. A missing entry, or one of another class under the same key, is
        // replaced by a new ScrollState, and the displaced model is cleared.
        ScrollState vm = new ViewModelProvider(viewModelStore, factory).get(key, modelClass);
        int layoutId = getLayoutId();

        LayoutInflater containerInflater = LayoutInflater.from(container.getContext());
        // Inflated with attachToRoot false; the framework adds the returned root to the container
        // itself.
        ViewDataBinding binding = DataBindingUtil.inflate(containerInflater, layoutId, container, false);
        // The view model is bound under variable id 1 and the bindings are run before the root
        // view is handed back.
        binding.setVariable(1, vm);
        binding.executePendingBindings();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loading is stopped here so a page does not keep loading after this callback.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers acts on all WebViews in the process, not just this one; onResume()
            // resumes them.
            webView.pauseTimers();
            // The page receives a "pagehide" event before being left paused.
            dispatchPageEvent("pagehide");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // The "pageshow" event and, for KgoWebFragment only, the intercept script run only
            // when the fragment is visible.
            if (isVisible()) {
                dispatchPageEvent("pageshow");
                if (this instanceof KgoWebFragment) {
                    webView.evaluateJavascript(JsBridge.getInterceptHeader(), null);
                }
            }
        }
    }

    /**
     * Asked when the network comes back: the page is loaded again unless the fragment has no web
     * view or a load of its own is already running.
     */
    public boolean needsReload() {
        return webView != null && !loadFlag;
    }

    public void setReferer(String ref) {
        LogUtils.log("Set referer to: ", ref);
        referer = ref;
    }

    public static Boolean isWebView(View v) {
        return (v instanceof WebView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // webView must already be set by a subclass before this runs, or the calls below throw.
        if (view == null) return;

        // The cast assumes the host activity is a ModuleActivity.
        chromeClient = new FullscreenChromeClient((ModuleActivity) getActivity());
        webView.setWebChromeClient(chromeClient);

        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // fill webview with the site's background color
        SiteTheme siteTheme = SiteManager.getSiteTheme();
        if (siteTheme != null) webView.setBackgroundColor(siteTheme.bodyBackgroundColor);

        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(StringIds.refresh, null);
        }

        if(bottomBarLoader != null) {
            // The loader is registered application-wide, so only the most recently created
            // fragment's loader is held there.
            KurogoApplication.instance.setBottomBarLoader(bottomBarLoader);
            bottomBarLoader.setVisibility(View.GONE);
            bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
            bottomBarLoader.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps only spin the refresh button for the short animation time
                    // instead of reloading.
                    boolean isOnline = NetworkAwareActivity.networkCheck(v.getContext());
                    if(isOnline) {
                        webView.reload();
                    } else {
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(bottomBarLoader.findViewById(ViewIds.bottomBarRefreshButton),"rotation",0f,360f);
                        rotate.setDuration(shortAnimTime);
                        rotate.start();
                    }
                }
            });
        }
    }

    public void dispatchPageEvent(String event) {
        if (isVisible()) {
            if (webView != null) {
                // The event name is inserted into the script unescaped, so it must not contain a
                // single quote.
                String fire =
                        "var evt = document.createEvent('Event');\n" +
                                "evt.initEvent('" + event + "', false, false);\n" +
                                "window.dispatchEvent(evt);";
                webView.evaluateJavascript(fire, null);
            }
        }
    }

}
