package app.connectivity;

import android.view.View;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/** An activity with the page's bottom bar loader. */
public class BaseActivity extends NetworkAwareActivity {

    /**
     * Shows the loading mode only while online. Offline the bar is left as it is.
     */
    public void showBottomLoader() {
        BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
        if (loader != null && KurogoApplication.instance.isNetworkConnected()) {
            loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
            loader.setVisibility(View.VISIBLE);
        }
    }

    /** Leaves the bar up while offline, where it shows the offline mode. */
    public void hideBottomLoader() {
        // Offline the bar stays visible, so hiding only happens while online.
        BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
        if (loader != null && KurogoApplication.instance.isNetworkConnected()) {
            loader.setVisibility(View.GONE);
        }
    }
}
