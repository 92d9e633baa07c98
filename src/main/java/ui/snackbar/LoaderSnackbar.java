/*
 * Builds a bottom bar whose content is an inflated loader layout holding an animated busy icon.
 * make inflates the layout, wraps it in a LoaderCallback and hands both to the material bar base
 * class with the chosen duration. The base class then calls the callback's in and out hooks, which
 * pair a vertical scale animation of the content with starting or stopping the icon's frame
 * animation.
 */
package ui.snackbar;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;

/**
 * Subclass of the custom snack bar for showing the busy icon
 *
 */
public class LoaderSnackbar extends BaseTransientBottomBar<LoaderSnackbar> {
    public LoaderSnackbar(ViewGroup parent, View content, LoaderCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }

    /**
     * Helper method for making the loader snackbar
     */
    public static LoaderSnackbar make(ViewGroup parent, int duration) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflating against the parent without attaching gives the layout the parent's layout
        // parameters while leaving the adding of the view to the bar base class.
        View content = layoutInflater.inflate(LayoutRes.snackbar_loader, parent, false);
        LoaderCallback viewCallback = new LoaderCallback(content);
        final LoaderSnackbar customSnackbar = new LoaderSnackbar(parent, content, viewCallback);
        customSnackbar.setDuration(duration);
        return customSnackbar;
    }

    public static class LoaderCallback implements ContentViewCallback {

        public final View view;
        public final AnimationDrawable loaderDrawable;

        public LoaderCallback(View content) {
            view = content;
            // The busy box's image must carry an AnimationDrawable, or this cast fails while the
            // bar is being made.
            loaderDrawable = (AnimationDrawable)((ImageView)view.findViewById(ViewIds.snack_busyBox)).getDrawable();
        }

        /**
         * Shrinks the view vertically and stops the busy animation
         */
        @Override
        public void animateContentOut(final int delay, final int duration) {
            // Scale is reset to full height first so the shrink starts from 1 even if an earlier
            // animation stopped part way.
            ViewCompat.setScaleY(view, 1);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(0f);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            // The icon stops at once, not after the start delay, so it stands still while the view
            // shrinks.
            loaderDrawable.stop();
        }

        /**
         * Starts the busy animation and grows the view vertically
         */
        @Override
        public void animateContentIn(final int delay, final int duration) {
            // The icon starts before the grow, and the scale is set to 0 so the view opens from a
            // collapsed state.
            loaderDrawable.start();
            ViewCompat.setScaleY(view, 0);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(1f);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
        }
    }
}
