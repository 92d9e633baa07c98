package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.PluginRegistry;
import com.welbemex.qrscanner.QRScannerActivity;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * The manifest's plugins: the QR scanner activity ("qrscanner") and the app's PageUrlService
 * ("pageurl"), registered as the app starts.
 */
public class PluginsTest extends SiteTest {

    @Test
    public void pluginsOfTheManifestAreRegisteredLaunchedFromALinkAndAnswerTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        ModuleActivity activity = controller.get();
        waitFor("the home page", () -> pageUrl(activity) != null && pageUrl(activity).contains("/main/home"));

        assertSame(QRScannerActivity.class, PluginRegistry.pluginActivities.get("qrscanner").componentClass);
        ServicePlugin pageUrl = PluginRegistry.pluginServices.get("PageUrlService");
        assertTrue(PluginRegistry.listeningServices.contains(pageUrl));
        // the app bound the service as it started; the system creates it and hands its binder over
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(pageUrl.connection));
        PageUrlService service = Robolectric.buildService(PageUrlService.class).create().get();
        pageUrl.connection.onServiceConnected(new ComponentName(app, PageUrlService.class),
                service.onBind(new Intent(app, PageUrlService.class)));
        assertSame(service, pageUrl.service);

        activity.loadFragment(server.baseUrl("main") + "/links");
        waitFor("the links page", () -> pageUrl(activity).contains("/main/links"));
        Matcher link = Pattern.compile("href=\"(kgo://native_plugin/[^\"]+)\"").matcher(pageHtml(activity));
        assertTrue(link.find());
        WebView view = activity.getCurrentPageFragment().webView;
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(45, scanner.requestCode);

        // the scanner covers the page; when it finishes the page's activity starts again, which
        // hands the service the page's URL, and gets the result the scanner gives for a scanned
        // URL (ActivityPlugin.selectPlugin: 111 and the URL to open)
        controller.pause().stop();
        controller.restart().start();
        assertTrue(service.url.startsWith(server.baseUrl("main") + "/links"));
        shadowOf(activity).receiveResult(scanner.intent, 111, new Intent().putExtra("url", server.baseUrl("main") + "/news"));
        controller.resume();
        waitFor("the scanned page", () -> pageUrl(activity).contains("/main/news"));
    }
}
