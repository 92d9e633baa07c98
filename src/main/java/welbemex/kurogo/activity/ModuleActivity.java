package welbemex.kurogo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.connectivity.MenuActivity;
import app.error.KurogoError;
import app.login.ui.BaseWebFragment;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.net.LoginHandler;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.webclient.ModuleChromeClient;
import webbridge.command.NativeCommand;
import welbemex.kurogo.views.Toolbar;

/**
 * The launcher: shows the splash and then the site's pages, one page fragment at a time in the
 * content frame, with the toolbar, the loader and the dialogs around them. A "url" extra opens
 * that page instead of the splash.
 */
public class ModuleActivity extends MenuActivity implements LoginHandler.LoginListener {

    /**
     * Dialogs registered through addDialog. dismissDialogs closes the ones still showing and
     * empties the list.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /** The bridge commands waiting for the result of the activity they started, by request code. */
    private final SparseArray<NativeCommand> handlers = new SparseArray<>();

    public static Intent createUrlIntent(Context context, String url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    public static Intent createPageIntent(Context context, KgoUrlRef url) {
        // An existing instance is brought forward, with activities above it cleared, and gets the
        // URL in onNewIntent instead of a new instance being made.
        return createUrlIntent(context, url.getUrlString())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the restored fragments already show the page, so opening again would load
        // it a second time.
        if (savedInstanceState == null) {
            open(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest URL, not the one that first started the activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url != null) {
            PageLoader.loadUrl(this, url);
        } else {
            UrlRouter.showSplash(this);
        }
    }

    @Override
    public void openMenuUrl(KgoUrlRef url) {
        UrlRouter.navigate(this, url, false);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page fragments before leaving the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            UrlRouter.goBack(this);
        } else {
            super.onBackPressed();
        }
    }

    public BaseWebFragment getCurrentPageFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
        // Null when the frame is empty or holds another kind of fragment.
        return fragment instanceof BaseWebFragment ? (BaseWebFragment) fragment : null;
    }

    public Toolbar getToolbar() {
        return findViewById(ViewIds.toolbar);
    }

    /** The full screen loader; hiding it also ends the bottom bar's loading (a page the web view loaded itself has finished). */
    public void setLoaderVisible(boolean visible) {
        View loader = findViewById(ViewIds.fullScreenLoadingContainer);
        // The loader view may be absent from the current layout.
        if (loader != null) {
            loader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (!visible) {
            hideBottomLoader();
        }
    }

    public boolean isLoadingNow() {
        View loader = findViewById(ViewIds.fullScreenLoadingContainer);
        return loader != null && loader.getVisibility() == View.VISIBLE;
    }

    public void addDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    public void dismissDialogs() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // The list is cleared after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        dialogs.clear();
    }

    /** Starts over from the splash: the back stack is cleared and hello runs again. */
    public void resetAppState() {
        dismissDialogs();
        // Pops every back stack entry synchronously before the splash is shown.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        UrlRouter.showSplash(this);
    }

    /** Shows the action bar in the site's colours and rebuilds its menu, on the UI thread (the site requests call it). */
    public void refreshActionBar() {
        // Runs at once when already on the UI thread, otherwise it is posted there.
        runOnUiThread(() -> {
            Toolbar toolbar = getToolbar();
            SiteTheme theme = SiteManager.getSiteTheme();
            if (toolbar != null && theme != null) {
                toolbar.setBackgroundColor(theme.navbarBackgroundColor);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            invalidateOptionsMenu();
        });
    }

    public void loadFragment(String url) {
        loadFragmentWithFlag(url, false);
    }

    /** Opens a URL as the router does; the flag is the router's externalBrowser. */
    public void loadFragmentWithFlag(String url, boolean externalBrowser) {
        UrlRouter.navigate(this, KgoUrlCreator.INSTANCE.create(url), externalBrowser);
    }

    public void updateToolbarForPage(BaseWebFragment fragment) {
        refreshActionBar();
    }

    @Override
    public void onSiteThemeUpdated() {
        super.onSiteThemeUpdated();
        refreshActionBar();
    }

    /** Shows the full screen holder of a page's custom view (a video) over the page. */
    public FrameLayout showCustomView() {
        FrameLayout holder = findViewById(ViewIds.customViewContainer);
        holder.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        return holder;
    }

    public void hideCustomView() {
        FrameLayout holder = findViewById(ViewIds.customViewContainer);
        // Drops the custom view so the holder is empty for the next one.
        holder.removeAllViews();
        holder.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    /**
     * Answers a bridge command: calls the page's kgoBridge.handleNativeCallback(id, data, error)
     * with the JSON result or the error.
     */
    public void sendNativeApiCallback(int callbackId, JSONObject data, KurogoError error) {
        final BaseWebFragment fragment = getCurrentPageFragment();
        if (fragment == null || fragment.webView == null) {
            return;
        }
        // "null" is the JavaScript literal passed when there is no error, or when it cannot be
        // built.
        String errorJson = "null";
        if (error != null) {
            try {
                errorJson = new JSONObject().put("code", error.code).put("title", error.title)
                        .put("message", error.getDetail()).toString();
            } catch (JSONException e) {
                errorJson = "null";
            }
        }
        // Example: callbackId 7, data {"a":1} and no error give kgoBridge.handleNativeCallback(7,
        // {"a":1}, null);
        final String script = "kgoBridge.handleNativeCallback(" + callbackId + ", "
                + (data != null ? data.toString() : "null") + ", " + errorJson + ");";
        // The web view is only touched on the UI thread. The fragment is the one current when the
        // callback was sent.
        runOnUiThread(() -> fragment.webView.evaluateJavascript(script, null));
    }

    /** Starts an activity for a bridge command, which gets its result in onResult. */
    public void startHandlerActivity(Intent intent, NativeCommand command, int requestCode) {
        // A second command with the same request code replaces the first.
        handlers.put(requestCode, command);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registered commands take precedence over the fixed codes below.
        NativeCommand command = handlers.get(requestCode);
        if (command != null) {
            // Removed before onResult, so a command that starts another activity with the same
            // code there stays registered.
            handlers.remove(requestCode);
            command.onResult(resultCode, data);
        } else if (requestCode == 21) {
            // the device credential was confirmed: sign in with the stored token for the login URL
            // kept on the toolbar
            Object loginUrl = getToolbar().getTag(ViewIds.content_frame);
            if (resultCode == Activity.RESULT_OK && loginUrl != null) {
                startActivity(LoginActivity.createIntent(this, loginUrl.toString()));
            } else {
                hideBottomLoader();
            }
        } else if (requestCode == 512) {
            ModuleChromeClient.handleFileChooserResult(resultCode, data);
        } else if (requestCode == 45 && resultCode == 111 && data != null) {
            // a plugin finished with a URL to open
            loadFragment(data.getStringExtra("url"));
        } else if (requestCode == TabLoginActivity.LOGIN_REQUEST_CODE) {
            setLoaderVisible(false);
        }
    }

    /** LoginHandler answers on its network thread; the page is loaded on the UI thread. */
    @Override
    public void onLoginResult(String url, boolean loginSuccess) {
        runOnUiThread(() -> PageLoader.loginAndLoad(this, url));
    }
}
