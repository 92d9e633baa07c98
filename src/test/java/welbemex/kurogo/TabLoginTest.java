/*
 * Tests login through TabLoginActivity and the deep link back into the app. The custom-tab link on
 * the links page starts TabLoginActivity for a result, and that same intent is then replayed
 * twice. It is replayed once with only a plain http browser registered, which should get the login
 * url directly. It is replayed again after that browser's package also offers a CustomTabsService,
 * which should get a tab intent carrying a session. The login form is then fetched and submitted
 * outside the app, and the intent uri from the answer must resolve to LoginActivity. Driving
 * LoginActivity and the ModuleActivity it starts must end on the signed-in page, with a ticket
 * sent to return.json.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;

/** Login in a custom tab, and the return by deep link. */
public class TabLoginTest extends SiteTest {

    /**
     * An invented browser component, registered only in the shadow package manager. Its names just
     * have to match between the registrations below.
     */
    static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Main");

    @Test
    public void opensTheLoginInACustomTabOrTheBrowserAndComesBack() throws IOException, URISyntaxException {
        ModuleActivity activity = startApp();
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "All kinds of links"));
        waitFor("the links page", () -> pageUrl(activity).contains("/main/links"));
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "Sign in (custom tab)"));
        // Taking the started intent consumes it from the shadow, so later started intents are read
        // afresh.
        Intent tabLogin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TabLoginActivity.class.getName(), tabLogin.getComponent().getClassName());

        // a browser without custom tabs: the login page opens in it
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(BROWSER);
        // A VIEW filter with DEFAULT category and http scheme lets ordinary web intents resolve to
        // the fake browser.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(BROWSER, web);
        TabLoginActivity tab = Robolectric.buildActivity(TabLoginActivity.class, tabLogin).setup().get();
        Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(BROWSER, view.getComponent());
        assertTrue(view.getDataString().contains("/main/login?_kgologin_action=login"));

        // the browser offers custom tabs: the tab intent goes to it
        ComponentName tabsService = new ComponentName(BROWSER.getPackageName(), "org.example.browser.Tabs");
        // Registering a service for the CustomTabsService action makes the browser's package count
        // as a custom tabs provider.
        packages.addServiceIfNotPresent(tabsService);
        packages.addIntentFilterForService(tabsService, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // A fresh activity is built from the same intent, so the choice between browser and tab is
        // made again, now with the service present.
        tab = Robolectric.buildActivity(TabLoginActivity.class, tabLogin).setup().get();
        Intent tabIntent = shadowOf(tab).getNextStartedActivity();
        assertEquals(BROWSER.getPackageName(), tabIntent.getPackage());
        assertTrue(tabIntent.hasExtra("android.support.customtabs.extra.SESSION"));
        // the tabs service is bound once: its client is kept, so a second bind binds nothing more
        assertNotNull(tab.tabSession.client);
        // A second bind is called on purpose. The single bound connection checked next shows that
        // it bound nothing new.
        tab.tabSession.bindToService(tab);
        assertEquals(1, shadowOf(tab.getApplication()).getBoundServiceConnections().size());

        // the browser signs in, and the server's answer comes back by deep link
        String html = new String(new URL(tabIntent.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer = LoginTest.submit(html, "bob", "builder");
        // URI_INTENT_SCHEME parses the intent: form of the uri found in the login answer.
        Intent back = Intent.parseUri(answer[1], Intent.URI_INTENT_SCHEME);
        // Resolving against the manifest shows the deep link would open LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                activity.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // peek leaves the intent in place, so getNextStartedActivity can still take it on the next
        // line.
        waitFor("the module with the page", () -> shadowOf(login).peekNextStartedActivity() != null);
        ModuleActivity signedIn = Robolectric.buildActivity(ModuleActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor("the signed-in page", () -> pageUrl(signedIn) != null && pageHtml(signedIn).contains("Signed in as Bob Builder"));
        assertTrue(server.lastRequest("/main/login/return.json").query.contains("ticket="));
    }
}
