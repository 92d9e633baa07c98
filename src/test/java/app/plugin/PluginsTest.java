package app.plugin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.PluginRegistry;
import com.welbemex.qrscanner.QRScannerActivity;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Plugins: the manifest's QR scanner activity ("qrscanner") is registered as the app
 * starts; a service plugin that the app is built with is bound and handed the page's URL. The
 * scanner's launch from a link and its result are in QRScannerTest.
 */
public class PluginsTest extends SiteTest {

    /** A service plugin such as a build of the app brings along: it keeps the URL it is handed. */
    public static class PageUrlPlugin extends Service implements PluginCallback {
        /**
         * Null until handle runs; the test reads it only after the activity has restarted.
         */
        String url;

        @Override
        public IBinder onBind(Intent intent) {
            return new PluginBinder(this);
        }

        @Override
        public void handle(Activity currentActivity, String url) {
            this.url = url;
        }
    }

    @Test
    public void pluginsAreRegisteredAndAServicePluginGetsThePageUrl() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        ModuleActivity activity = controller.get();
        // The registry is read only after the home page has loaded, so the registration done at
        // start-up has run.
        waitFor("the home page", () -> pageUrl(activity) != null && pageUrl(activity).contains("/main/home"));
        assertSame(QRScannerActivity.class, PluginRegistry.pluginActivities.get("qrscanner").componentClass);

        // the plugin as the package declares it; the system answers its bind with its binder
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = PageUrlPlugin.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", "pageurl");
        info.metaData.putString("com.welbemex.PluginVersion", "1.0");
        // Both the package listing with its plugin meta-data and the bind answer are set up before
        // registerPlugins runs.
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        // This created instance is the one the bind hands back, so the plugin must later hold this
        // very object.
        PageUrlPlugin service = Robolectric.buildService(PageUrlPlugin.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PageUrlPlugin.class),
                new ComponentName(app, PageUrlPlugin.class), service.onBind(null));
        PluginRegistry.registerPlugins();
        // Idle the main looper before the registry is read, so the bind can be answered.
        shadowOf(Looper.getMainLooper()).idle();

        // Service plugins are keyed by the class's simple name, not by the "pageurl" meta-data
        // name.
        ServicePlugin plugin = PluginRegistry.pluginServices.get(PageUrlPlugin.class.getSimpleName());
        assertTrue(PluginRegistry.listeningServices.contains(plugin));
        assertSame(service, plugin.service);
        // Taking the activity through stop, restart and start is what hands the listening service
        // the current page URL.
        controller.pause().stop().restart().start();
        assertTrue(service.url, service.url.startsWith(server.baseUrl("main") + "/home"));
    }
}
