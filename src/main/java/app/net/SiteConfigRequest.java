/*
 * Loads <base>/kurogo/siteconfig.json, with location parameters when available, and applies the
 * reply. accept installs and saves the site theme. With legacy navigation it also stores the
 * navigation group links, parsed by parseSiteMap into an id-to-Link map, and the home navigation
 * bar flag.
 */
package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import app.page.model.Link;
import app.core.AppPrefs;
import app.site.LocationProvider;
import app.site.SiteManager;
import app.site.SiteTheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteConfigRequest extends BaseRequest
{
    // a map of id->Link
    public static Map<String,Link> parseSiteMap( JsonNode node ) {
        Map<String,Link> result = new HashMap<>();

        // fields() yields nothing for a node that is not an object, so such input gives an empty
        // map.
        Iterator<Map.Entry<String,JsonNode>> children = node.fields();
        while ( children.hasNext() ) {
            Map.Entry<String,JsonNode> next = children.next();

            // Entries whose value is JSON null are skipped.
            if ( next.getKey() != null && next.getValue() != null && !next.getValue().isNull() ) {

                Link link = Link.parse( next.getValue() );
                // The map key replaces any id that Link.parse set, so map keys and link ids always
                // agree.
                link.id = next.getKey();
                result.put( link.id, link );
            }
        }

        return result;
    }


    public SiteConfigRequest() {
        // specify module and tag
        super( "kurogo","siteconfig" );
        if ( LocationProvider.getInstance().getLocationParams() != null ) {
            addQueryParams(LocationProvider.getInstance().getLocationParams());
        }
    }

    @Override
    public boolean accept( JsonNode node ) {



        if ( node != null ) {
            JsonNode theme = node.get("theme");
            if (theme != null && !theme.isNull()) {
                // The model is installed and the raw theme saved before listeners are notified.
                SiteTheme model = new SiteTheme();
                model.applyStyles(theme);
                SiteManager.setSiteTheme(model);
                SiteManager.saveSiteTheme(theme);
                model.notifyListeners();
            }

            // Without legacy navigation these two fields are ignored even if present.
            if (AppPrefs.isLegacyNavigation()) {

                JsonNode navigationGroupLinks = node.get("navigationGroupLinks");
                if (navigationGroupLinks != null && !navigationGroupLinks.isNull()) {
                    Map<String, Link> result = SiteConfigRequest.parseSiteMap(navigationGroupLinks);
                    SiteManager.setNavigationGroupLinks(result);
                    SiteManager.saveNavigationGroupLinks(navigationGroupLinks);
                }

                JsonNode siteHomeHasNavigationBar = node.get("siteHomeHasNavigationBar");
                if (siteHomeHasNavigationBar != null && !siteHomeHasNavigationBar.isNull()) {
                    SiteManager.setSiteHasHomeNavigation(siteHomeHasNavigationBar.asText());
                }
            }

        } else {
            return false;
        }
        // Any non-null node is accepted, even one with none of the expected fields.
        return true;
    }
}
