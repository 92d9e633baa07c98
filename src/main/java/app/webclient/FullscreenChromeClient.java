/*
 * Adds fullscreen handling on top of ModuleChromeClient. A custom view, such as HTML5 video, goes
 * into a holder frame from the activity and is removed again when fullscreen ends.
 * onShowCustomView first lets the base class store the callback and start any VideoView, then adds
 * the view so it fills the frame returned by showCustomView. Playback completion, a media error
 * and onHideCustomView each ask the activity to hide the custom view. The first two also stop
 * playback through the base class.
 */
package app.webclient;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import welbemex.kurogo.activity.ModuleActivity;

public class FullscreenChromeClient extends ModuleChromeClient {
    public static final String TAG = FullscreenChromeClient.class.getSimpleName();

    public FullscreenChromeClient(ModuleActivity activity) {
        super(activity);
    }

    public void exitFullscreen() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().hideCustomView();
        } else {
            Log.w(TAG, "chrome client activity reference is null");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopVideoPlayback();
        exitFullscreen();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopVideoPlayback();
        exitFullscreen();
        // Returning false tells MediaPlayer the error was not handled, so it then also calls
        // onCompletion, which stops playback and exits fullscreen a second time.
        return false;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().hideCustomView();
        } else {
            Log.w(TAG, "chrome client activity reference is null");
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        if (activityRef != null && activityRef.get() != null) {
            FrameLayout customViewHolder = activityRef.get().showCustomView();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The view is only attached when the activity is still reachable; otherwise the base
            // class has recorded the callback but nothing is shown.
            customViewHolder.addView(view, layoutParams);
        }
    }

}
