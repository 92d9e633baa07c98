/*
 * Applies a navigation API response to SiteManager: a map of link groups, a home navigation flag,
 * and any user or navigation menus listed under menus. Link groups are set in memory as parsed
 * Links and also saved as raw JSON. Menus are matched by their id and parsed with SitePage.parse,
 * not Menu.parse.
 */
package app.page.model;

import app.site.SiteManager;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NavigationLoader {


    /**
     * Returns false only for a null response; otherwise each part that is present is applied and
     * the result is true.
     */
    public static boolean loadNavigation(JsonNode apiResponse) {
        if (apiResponse != null) {
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            factory.setCodec(mapper);

            JsonNode navigationGroupLinksNode = apiResponse.get("navigationGroupLinks");
            if (navigationGroupLinksNode != null && !navigationGroupLinksNode.isNull()) {
                Map<String, Link> navigationGroupLinks = parseLinkGroups(navigationGroupLinksNode);
                SiteManager.setNavigationGroupLinks(navigationGroupLinks);
                SiteManager.saveNavigationGroupLinks(navigationGroupLinksNode);
            }

            JsonNode siteHomeHasNavigationBarNode = apiResponse.get("siteHomeHasNavigationBar");
            if (siteHomeHasNavigationBarNode != null && !siteHomeHasNavigationBarNode.isNull()) {
                // The flag is passed on as text from asText, so a JSON true arrives as "true".
                SiteManager.setSiteHasHomeNavigation(siteHomeHasNavigationBarNode.asText());
            }

            JsonNode menus = apiResponse.get("menus");
            if (menus != null && !menus.isNull()) {
                Iterator<JsonNode> items = menus.elements();
                while (items.hasNext()) {
                    JsonNode jsonNode = items.next();
                    // Entries without an id are skipped, and ids other than user and navigation
                    // are ignored; if two entries share an id, the later one is the one left set.
                    if (jsonNode != null && !jsonNode.isNull() && jsonNode.has("id")) {
                        String menuId = jsonNode.get("id").asText();
                        if (menuId.equals("user")) {
                            Page menu = SitePage.parse(jsonNode);
                            SiteManager.setUserMenu(menu);
                        } else if (menuId.equals("navigation")) {
                            Page menu = SitePage.parse(jsonNode);
                            SiteManager.setNavigationMenu(menu);
                        }
                    }
                }
            }


            return true;
        }
        return false;
    }

    /**
     * Builds a map keyed by each field name of the JSON object, dropping entries whose value is
     * JSON null. Each Link's id is overwritten with its key, so {"home":{"id":"x"}} gives a Link
     * with id home.
     */
    public static Map<String, Link> parseLinkGroups(JsonNode jsonNode) {
        final Map<String, Link> hashMap = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> itemsIterator = jsonNode.fields();
        while (itemsIterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = itemsIterator.next();
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isNull()) {
                Link item = Link.parse(entry.getValue());
                item.id = entry.getKey();
                hashMap.put(item.id, item);
            }
        }
        return hashMap;
    }

}
