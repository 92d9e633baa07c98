/*
 * Parses a menu JSON object into a Menu that implements Page, and loadMenus applies an API
 * response that may hold a user menu and a navigation menu. For each menu present, loadMenus
 * parses it, wraps the raw JSON in a one-key object keyed by the current menu hash, saves that
 * text as a preference and hands the parsed Menu to SiteManager. Fields are volatile, so writes to
 * them are visible across threads once a Menu is shared through SiteManager.
 */
package app.page.model;

import app.site.SiteManager;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Menu implements Page {

    public volatile String title;
    public volatile KgoUrlRef image;
    public volatile SearchForm searchForm;
    public volatile Footer footer;
    public volatile List<Section> sections;
    public volatile String titleOpen;

    /**
     * Returns false only when apiResponse is null; a response holding neither user nor navigation
     * still returns true and leaves SiteManager untouched.
     */
    public static boolean loadMenus(JsonNode apiResponse) {
        if (apiResponse != null) {
            JsonFactory factory = new JsonFactory();
            // The mapper here serves only to create the wrapper ObjectNode for each saved menu.
            ObjectMapper mapper = new ObjectMapper(factory);
            factory.setCodec(mapper);

            JsonNode userMenuNode = apiResponse.get("user");
            if (userMenuNode != null && !userMenuNode.isNull()) {
                Menu userMenu = Menu.parse(userMenuNode);
                ObjectNode cachedMenu = mapper.createObjectNode();
                // The hash may still be null here. Calling getUserMenu is expected to populate it
                // from storage before it is used as the cache key; if it stays null the key is "".
                if (SiteManager.userMenuHash == null) {
                    SiteManager.getUserMenu();
                }
                // The wrapper has a single key, the current user menu hash, whose value is the raw
                // menu JSON; with hash h1 the saved text is {"h1":{...}}, which pairs the stored
                // menu with the hash it was saved under.
                cachedMenu.set(SiteManager.userMenuHash != null ? SiteManager.userMenuHash : "", userMenuNode);
                String pref = cachedMenu.toString();
                // The raw JSON goes to storage under the key UserMenu, while the parsed Menu goes
                // to SiteManager in memory.
                SiteManager.savePreference("UserMenu", pref);
                SiteManager.setUserMenu(userMenu);
            }

            JsonNode navigationMenuNode = apiResponse.get("navigation");
            if (navigationMenuNode != null && !navigationMenuNode.isNull()) {
                Menu navigationMenu = Menu.parse(navigationMenuNode);
                ObjectNode cachedMenu = mapper.createObjectNode();
                // Same steps as for the user menu, using the navigation hash, the preference key
                // NavigationMenu and setNavigationMenu.
                if (SiteManager.navigationMenuHash == null) {
                    SiteManager.getNavigationMenu();
                }
                cachedMenu.set(SiteManager.navigationMenuHash != null ? SiteManager.navigationMenuHash : "", navigationMenuNode);
                String pref = cachedMenu.toString();
                SiteManager.savePreference("NavigationMenu", pref);
                SiteManager.setNavigationMenu(navigationMenu);
            }


            return true;
        }
        return false;
    }

    /**
     * Every key is optional, and an absent or JSON-null key leaves its field null. The search form
     * is read from siteSearchForm, not searchForm.
     */
    public static Menu parse(JsonNode jsonNode) {
        final Menu menu = new Menu();

        JsonNode jsonTitle = jsonNode.get("title");
        if (jsonTitle != null && !jsonTitle.isNull()) {
            menu.title = jsonTitle.asText();
        }

        JsonNode jsonImage = jsonNode.get("image");
        if (jsonImage != null && !jsonImage.isNull()) {
            final KgoUrlRef url = KgoUrlCreator.INSTANCE.create(jsonImage.asText());
            if (url != null) {
                menu.image = url;
            }
        }

        JsonNode searchForm = jsonNode.get("siteSearchForm");
        if (searchForm != null && !searchForm.isNull()) {
            menu.searchForm = SearchForm.parse(searchForm);
        }

        JsonNode sections = jsonNode.get("sections");
        if (sections != null && !sections.isNull()) {
            // A missing sections key leaves sections null, while an empty array gives an empty
            // list, so getSections can return either.
            final ArrayList<Section> sectionList = new ArrayList<>();
            if (!sections.isNull()) {
                Iterator<JsonNode> it = sections.elements();
                while (it.hasNext()) {
                    JsonNode node = it.next();
                    // JSON-null elements are skipped, so [s1, null, s2] yields two Sections.
                    if (node != null && !node.isNull()) {
                        sectionList.add(Section.parse(node));
                    }
                }
            }
            menu.sections = sectionList;
        }

        JsonNode footer = jsonNode.get("footer");
        if (footer != null && !footer.isNull()) {
            menu.footer = Footer.parse(footer);
        }

        JsonNode titleOpenNode = jsonNode.get("titleOpen");
        if (titleOpenNode != null && !titleOpenNode.isNull()) {
            menu.titleOpen = titleOpenNode.asText();
        }

        JsonNode titleCloseNode = jsonNode.get("titleClose");
        if (titleCloseNode != null && !titleCloseNode.isNull()) {
            titleCloseNode.asText();
        }

        return menu;
    }

    @Override
    public SearchForm getSearchForm() {
        return searchForm;
    }

    @Override
    public String getTitleOpen() {
        return titleOpen;
    }

    @Override
    public KgoUrlRef getImage() {
        return image;
    }

    @Override
    public Footer getFooter() {
        return footer;
    }

    @Override
    public List<Section> getSections() {
        return sections;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
