/*
 * Shows a LoaderSnackbar in a plain activity and lets a second of main-looper time pass so its
 * slide-in runs to the end. It then checks that the bar is the screen's first child and that its
 * busy animation is running.
 */
package ui.snackbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.resources.ids.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderSnackbarTest {

    @Test
    public void loaderBarShowsWithItsBusyAnimationRunning() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A FrameLayout set as content gives the bar a parent to attach to.
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);

        // LENGTH_INDEFINITE keeps the bar from hiding itself while the second passes.
        LoaderSnackbar bar = LoaderSnackbar.make(screen, BaseTransientBottomBar.LENGTH_INDEFINITE);
        bar.show();
        // Idling for a second lets the show animation finish, so the scale is read at its end
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(bar.isShown());
        // The bar's view must be the first child of the screen.
        assertEquals(bar.getView(), screen.getChildAt(0));
        ImageView busyBox = bar.getView().findViewById(ViewIds.snack_busyBox);
        assertTrue(((AnimationDrawable) busyBox.getDrawable()).isRunning());
        // The content grows back to full height as the bar slides in.
        assertEquals(1f, ((View) busyBox.getParent()).getScaleY(), 0f);
    }
}
