/*
 * A horizontal status bar for the bottom of a page that switches between two states. It holds a
 * spinner container, a text that takes the remaining width and a refresh button. setIndicatorMode
 * is the one place that changes which children show and what the text says. The constructor ends
 * in Loading, so the mode and the visibility always agree. A click on refresh only calls the
 * caller's listener; the bar does not change its own mode.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;

/**
 * Bar at the bottom of a page that tells the user a page is loading, or that the app is offline
 * and shows cached content, with a button to try again.
 */
public class BottomBarLoader extends LinearLayout {

    /**
     * Only these two states exist; setIndicatorMode treats every value but Offline as Loading.
     */
    public enum IndicatorMode {
        Loading,
        Offline
    }

    /**
     * Public so callers can reach the children directly; changing their visibility outside
     * setIndicatorMode lets them drift from indicatorMode.
     */
    public final LinearLayout loadingContainer;
    public final TextView loaderText;
    public final ImageButton refreshButton;
    public IndicatorMode indicatorMode;

    public BottomBarLoader(Context context) {
        this(context, null);
    }

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Children are added in order spinner, text, button, and each gets an id from ViewIds so
        // other code can find it.
        loadingContainer = new LinearLayout(context);
        loadingContainer.setId(ViewIds.bottomBarLoadingContainer);
        loadingContainer.setOrientation(HORIZONTAL);
        loadingContainer.setGravity(Gravity.CENTER_VERTICAL);
        loadingContainer.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        addView(loadingContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        loaderText = new TextView(context);
        loaderText.setId(ViewIds.bottomBarLoaderText);
        loaderText.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the text all the space the spinner and button leave.
        addView(loaderText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        refreshButton = new ImageButton(context);
        refreshButton.setId(ViewIds.bottomBarRefreshButton);
        refreshButton.setImageResource(android.R.drawable.ic_menu_rotate);
        refreshButton.setContentDescription(context.getText(StringIds.content_refresh_button));
        addView(refreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Sets the initial visibility and text, and makes indicatorMode non-null from construction
        // on.
        setIndicatorMode(IndicatorMode.Loading);
    }

    /**
     * Loading shows the spinner; Offline shows the offline text and the refresh button.
     */
    public void setIndicatorMode(IndicatorMode mode) {
        // Example: Offline hides the spinner, shows the button and sets the offline text; Loading
        // does the reverse with the loading text.
        indicatorMode = mode;
        boolean offline = mode == IndicatorMode.Offline;
        // GONE rather than INVISIBLE frees the hidden child's space, so the weighted text widens
        // to fill it.
        loadingContainer.setVisibility(offline ? View.GONE : View.VISIBLE);
        refreshButton.setVisibility(offline ? View.VISIBLE : View.GONE);
        loaderText.setText(offline ? StringIds.showing_offline_content : StringIds.common_loading);
    }

    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * Clicking the button does not switch the mode; the listener has to call setIndicatorMode
     * itself.
     */
    public void setRefreshButtonListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }
}
