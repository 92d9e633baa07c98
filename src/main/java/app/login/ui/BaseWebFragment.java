package app.login.ui;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.o.t;
import b.o.u;
import b.o.v;
import b.o.w;
import b.o.y;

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
public abstract class BaseWebFragment extends b.l.a.e_2 {
    public static final String CLASS_NAME = BaseWebFragment.class.getSimpleName();

    public int shortAnimTime;

    // view stuff
    public WebView webView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public BottomBarLoader bottomBarLoader;

    public FullscreenChromeClient chromeClient;

    /**
     * Starts false; nothing in this class reads or changes it.
     */
    public boolean loadFlag = false;
    public String referer = null;

    public abstract int getLayoutId();

    public abstract String getViewModelKey();

    public abstract void bindViewModel(KgoUrlRef urlRef);

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        D = true;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity or no container there is nothing to inflate into, so no view is
        // returned.
        b.l.a.f_2 activity = e();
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
        if (u.b == null) {
            u.b = new u(application);
        }
        v factory = u.b;
        Class<ScrollState> modelClass = ScrollState.class;
        y viewModelStore = activity.getViewModelStore();
        String key = getViewModelKey();
        // Models are stored per key, so subclasses returning the same key share one ScrollState
        // within the activity.
        t model = viewModelStore.a.get(key);
        // A missing entry, or one of another class under the same key, is replaced by a new
        // ScrollState.
        if (!modelClass.isInstance(model)) {
            model = factory instanceof w ? ((w) factory).a(key, ScrollState.class) : factory.a(ScrollState.class);
            t previous = viewModelStore.a.put(key, model);
            // The displaced model gets its b() call once it is no longer held by the store.
            if (previous != null) {
                previous.b();
            }
        }
        ScrollState vm = (ScrollState) model;
        int layoutId = getLayoutId();

        LayoutInflater containerInflater = LayoutInflater.from(container.getContext());
        // Inflated with attachToRoot false; the framework adds the returned root to the container
        // itself.
        ViewDataBinding binding = b.j.e_2.a(b.j.e_2.b, containerInflater.inflate(layoutId, container, false), layoutId);
        // The view model is bound under variable id 1 and then b() is called before the root view
        // is handed back.
        binding.a(1, vm);
        binding.b();
        View root = binding.d;
        return root;
    }

    @Override
    public void v() {
        super.v();

        // Loading is stopped here so a page does not keep loading after this callback.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void z() {
        H = true;
        if (webView != null) {
            webView.onPause();
            // pauseTimers acts on all WebViews in the process, not just this one; A() resumes
            // them.
            webView.pauseTimers();
            // The page receives a "pagehide" event before being left paused.
            dispatchPageEvent("pagehide");
        }
    }

    @Override
    public void A() {
        H = true;
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // The "pageshow" event and, for KgoWebFragment only, the intercept script run only
            // when u() holds.
            if (u()) {
                dispatchPageEvent("pageshow");
                if (this instanceof KgoWebFragment) {
                    webView.evaluateJavascript(JsBridge.getInterceptHeader(), null);
                }
            }
        }
    }

    public void setReferer(String ref) {
        LogUtils.log("Set referer to: ", ref);
        referer = ref;
    }

    public static Boolean isWebView(View v) {
        return (v instanceof WebView);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        // webView must already be set by a subclass before this runs, or the calls below throw.
        if (view == null) return;

        // The cast assumes the host activity is a ModuleActivity.
        chromeClient = new FullscreenChromeClient((ModuleActivity) e());
        webView.setWebChromeClient(chromeClient);

        shortAnimTime = o().getInteger(android.R.integer.config_shortAnimTime);

        // fill webview with the site's background color
        SiteTheme siteTheme = SiteManager.getSiteTheme();
        if (siteTheme != null) webView.setBackgroundColor(siteTheme.bodyBackgroundColor);

        if (e() != null) {
            ((ModuleActivity) e()).getToolbar().setTag(StringIds.refresh, null);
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
        if (u()) {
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
