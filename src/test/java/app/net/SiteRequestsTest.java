/*
 * Sends each site data request and waits for the SiteManager field it fills, then checks values
 * from the server's data. Most tests send requests without starting any screen. The navigation
 * test starts the app and first waits out the start's own menu requests, because both kinds of
 * request write the same two menu fields and only the object type shows which one wrote last.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;

import java.util.Collections;

import app.page.model.Menu;
import app.page.model.SitePage;
import app.site.SiteManager;
import welbemex.kurogo.SiteTest;

/**
 * The kurogo/* data requests against the site server stand-in. Those that need no screen run in
 * the app as it is before its first hello: its site is the configured root server.
 */
public class SiteRequestsTest extends SiteTest {

    @Test
    public void siteConfigRequestSetsTheTheme() {
        new SiteConfigRequest().send();
        // siteTheme is set only when the answer has been parsed and applied.
        waitFor("the site theme", () -> SiteManager.siteTheme != null);

        // The colours are compared as parsed ints, so the server's hex strings must parse to
        // exactly these values.
        assertEquals(Color.parseColor("#A51C30"), SiteManager.siteTheme.navbarBackgroundColor);
        assertEquals(Color.parseColor("#FAFAFA"), SiteManager.siteTheme.bodyBackgroundColor);
    }

    @Test
    public void menuRequestsLoadTheMenus() {
        new MenuRequest("navigation").send();
        new MenuRequest("user").send();
        // The two menu requests run at the same time, and the wait needs both fields set, in
        // either order.
        waitFor("both menus", () -> SiteManager.navigationMenu != null && SiteManager.userMenu != null);

        // The cast holds because menus.json fills navigationMenu with a Menu, while a navigation
        // request puts a SitePage there instead.
        Menu navigation = (Menu) SiteManager.navigationMenu;
        assertEquals("Main Campus", navigation.getTitle());
        assertEquals("News", navigation.getSections().get(0).links.get(1).linkTitle);
        // The search form's action URL is checked against the main base URL.
        assertEquals(server.baseUrl("main") + "/search", navigation.getSearchForm().actionURL);
        assertEquals("Sign in", SiteManager.userMenu.getSections().get(0).links.get(0).linkTitle);
    }

    @Test
    public void navigationRequestLoadsMenusAndGroupLinks() {
        startApp();
        // the start's own menu requests (menus.json) are done before the navigation is asked for
        waitFor("the start's menus", () -> SiteManager.navigationMenu instanceof Menu
                && SiteManager.userMenu instanceof Menu && BaseRequest.pendingUrls.isEmpty());
        // NavigationRequest replaces both menus with SitePage objects, and that type change shows
        // its answer has been applied.
        new NavigationRequest().send();
        waitFor("the navigation", () -> SiteManager.navigationMenu instanceof SitePage
                && SiteManager.userMenu instanceof SitePage);

        assertEquals("Main Campus", SiteManager.navigationMenu.getTitle());
        assertEquals("Directory", SiteManager.navigationGroupLinks.get("people").linkTitle);
        // siteHasHomeNavigation is kept as a string, so it is compared with "false" as text.
        assertEquals("false", SiteManager.siteHasHomeNavigation);
    }

    @Test
    public void outboundLinksRequestReportsTheLink() {
        OutboundLinksRequest request = new OutboundLinksRequest();
        // The reported link goes in the url parameter as a one-value list.
        request.addParamValues("url", Collections.singletonList("https://www.example.org/"));
        request.send();
        waitFor("the answer", () -> request.parser != null && request.parser.responseOk);

        // The path comes from the request's own URL, so the check finds the call wherever the
        // request sends it.
        assertEquals("https://www.example.org/", server.lastRequest(Uri.parse(request.getUrl()).getPath()).param("url"));
    }
}
