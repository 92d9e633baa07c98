package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.login.ui.KgoWebFragment;
import app.login.ui.SplashFragment;
import app.site.SiteManager;
import welbemex.kurogo.activity.ModuleActivity;

public class StartTest extends SiteTest {

    @Test
    public void saysHelloAndShowsTheHomePage() {
        ModuleActivity activity = startApp();

        assertNotNull(server.lastRequest("/kurogo/hello.json"));
        assertEquals(server.baseUrl("main"), SiteManager.baseUrl);
        assertTrue(activity.getCurrentPageFragment() instanceof KgoWebFragment);
        assertEquals("Main Campus", activity.getSupportActionBar().getTitle());
        assertTrue(pageHtml(activity).contains("Welcome"));
    }

    @Test
    public void unreachableServerGivesTheRetryAlert() {
        server.stop();
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitFor("the connection alert", () -> ShadowDialog.getLatestDialog() != null);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
    }
}
