/*
 * Checks that UrlOverrideClient hands a navigated https URL to an outside activity instead of
 * loading it in the WebView. It registers a viewer with a matching intent filter on the shadow
 * package manager. It then expects the client to return true and to start an activity whose intent
 * carries the URL and names that viewer.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlOverrideClientTest {

    @Test
    public void navigationOpensInTheDevicesViewerInsteadOfTheView() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        // ACTION_VIEW with CATEGORY_DEFAULT and the https scheme is what an implicit view intent
        // for an https link needs to match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        WebView view = new WebView(app);
        // True means the WebView itself does not load the page.
        assertTrue(new UrlOverrideClient().shouldOverrideUrlLoading(view, "https://www.example.org/map"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.example.org/map", opened.getDataString());
        // The started intent must name the registered viewer's component.
        assertEquals(viewer, opened.getComponent());
    }
}
