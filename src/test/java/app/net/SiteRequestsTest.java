package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.core.AppPrefs;
import app.page.model.Menu;
import app.page.model.SitePage;
import app.site.LocationProvider;
import app.site.SiteManager;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * The kurogo/* data requests against the site server stand-in. Those that need no screen run in
 * the app as it is before its first hello: its site is the configured root server.
 */
public class SiteRequestsTest extends SiteTest {

    @Test
    public void helloStoresTheSite() {
        startApp();

        assertEquals("2.14.0", AppPrefs.lastAppVersion);
        assertEquals(server.rootUrl(), AppPrefs.getAppUrl());
        assertTrue(SiteManager.homeUrl.startsWith(server.baseUrl("main") + "/home?"));
        assertEquals("main_login", SiteManager.authority);
        assertTrue(SiteManager.authFailedUrl.startsWith(server.baseUrl("main") + "/login?"));
        assertEquals("notifications", SiteManager.getMessagingModuleId());
    }

    @Test
    public void sitesRequestSavesTheSiteList() throws Exception {
        new SitesRequest().send();
        waitFor("the site list", () -> AppPrefs.getSiteIdsJson() != null);

        assertEquals(server.baseUrl("north"),
                AppPrefs.getSiteIdsJson().getJSONObject("sites").getJSONObject("north").getString("rootURL"));
    }

    @Test
    public void siteConfigRequestSetsTheTheme() {
        new SiteConfigRequest().send();
        waitFor("the site theme", () -> SiteManager.siteTheme != null);

        assertEquals(Color.parseColor("#A51C30"), SiteManager.siteTheme.navbarBackgroundColor);
        assertEquals(Color.parseColor("#FAFAFA"), SiteManager.siteTheme.bodyBackgroundColor);
    }

    @Test
    public void menuRequestsLoadTheMenus() {
        new MenuRequest("navigation").send();
        new MenuRequest("user").send();
        waitFor("both menus", () -> SiteManager.navigationMenu != null && SiteManager.userMenu != null);

        Menu navigation = (Menu) SiteManager.navigationMenu;
        assertEquals("Main Campus", navigation.getTitle());
        assertEquals("News", navigation.getSections().get(0).links.get(1).linkTitle);
        assertEquals(server.baseUrl("main") + "/search", navigation.getSearchForm().actionURL);
        assertEquals("Sign in", SiteManager.userMenu.getSections().get(0).links.get(0).linkTitle);
    }

    @Test
    public void navigationRequestLoadsMenusAndGroupLinks() {
        startApp();
        // the start's own menu requests (menus.json) are done before the navigation is asked for
        waitFor("the start's menus", () -> SiteManager.navigationMenu instanceof Menu
                && SiteManager.userMenu instanceof Menu && BaseRequest.pendingUrls.isEmpty());
        new NavigationRequest().send();
        waitFor("the navigation", () -> SiteManager.navigationMenu instanceof SitePage
                && SiteManager.userMenu instanceof SitePage);

        assertEquals("Main Campus", SiteManager.navigationMenu.getTitle());
        assertEquals("Directory", SiteManager.navigationGroupLinks.get("people").linkTitle);
        assertEquals("false", SiteManager.siteHasHomeNavigation);
    }

    @Test
    public void outboundLinksRequestReportsTheLink() {
        OutboundLinksRequest request = new OutboundLinksRequest();
        request.addParamValues("url", Collections.singletonList("https://www.example.org/"));
        request.send();
        waitFor("the answer", () -> request.parser != null && request.parser.responseOk);

        assertEquals("https://www.example.org/", server.lastRequest(Uri.parse(request.getUrl()).getPath()).param("url"));
    }

    @Test
    public void locateSiteRequestOffersTheNearestSite() {
        ModuleActivity activity = startApp();
        Location north = new Location("gps");
        north.setLatitude(42.4184);
        north.setLongitude(-71.1062);
        new RequestTask(activity, LocationProvider.buildLocationParams(north)).execute();
        waitFor("the switch prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString()
                .endsWith("Switch from Main Campus to North Campus?"));
        assertEquals("Switch to North Campus", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
