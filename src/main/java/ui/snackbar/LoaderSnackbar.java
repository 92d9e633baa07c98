package ui.snackbar;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import b.g.m.o;
import b.g.m.v;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;

/**
 * Subclass of the custom snack bar for showing the busy icon
 *
 */
public class LoaderSnackbar extends BaseTransientBottomBar<LoaderSnackbar> {
    /**
     * The callback drives the show and hide animations of the inflated content view.
     */
    public LoaderSnackbar(ViewGroup parent, View content, LoaderCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }

    /**
     * Helper method for making the loader snackbar
     */
    public static LoaderSnackbar make(ViewGroup parent, int duration) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, since the base bar adds the content to its own view.
        View content = layoutInflater.inflate(LayoutRes.snackbar_loader, parent, false);
        LoaderCallback viewCallback = new LoaderCallback(content);
        final LoaderSnackbar customSnackbar = new LoaderSnackbar(parent, content, viewCallback);
        customSnackbar.setDuration(duration);
        return customSnackbar;
    }

    public static class LoaderCallback implements BaseTransientBottomBar.i {

        public final View view;
        public final AnimationDrawable loaderDrawable;

        public LoaderCallback(View content) {
            view = content;
            // The busy box image must hold an AnimationDrawable, or this cast fails when the bar
            // is made.
            loaderDrawable = (AnimationDrawable)((ImageView)view.findViewById(ViewIds.snack_busyBox)).getDrawable();
        }

        /**
         * Shrinks the view vertically and stops the busy animation
         */
        @Override
        public void a(final int duration, final int delay) {
            // The view is scaled to zero height with the delay and duration set on the same
            // animator; the busy animation stops at once, not when the shrink ends.
            o.b(view, 1);
            v animator = o.a(view);
            final View target = animator.a.get();
            if (target != null) {
                target.animate().scaleY(0f);
            }
            animator.a(delay);
            animator.b(duration);
            loaderDrawable.stop();
        }

        /**
         * Starts the busy animation and grows the view vertically
         */
        @Override
        public void b(final int duration, final int delay) {
            // The busy animation starts before the view grows, so it is already running once the
            // bar becomes visible.
            loaderDrawable.start();
            o.b(view, 0);
            v animator = o.a(view);
            final View target = animator.a.get();
            if (target != null) {
                target.animate().scaleY(1f);
            }
            animator.a(delay);
            animator.b(duration);
        }
    }
}
