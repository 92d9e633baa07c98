/*
 * Parses a page JSON object into a SitePage implementing Page, with the same keys and defaults as
 * Menu.parse. Nested parts are delegated: siteSearchForm to SearchForm.parse, each sections
 * element to Section.parse, and footer to Footer.parse. NavigationLoader uses it for the user and
 * navigation menus. Unlike Menu, its fields are not volatile.
 */
package app.page.model;

import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SitePage implements Page {

    public String title;
    public KgoUrlRef image;
    public SearchForm searchForm;
    public Footer footer;
    public List<Section> sections;
    public String titleOpen;

    /**
     * Every key is optional, and a key that is absent or JSON null leaves its field null. obj
     * itself must not be null, since get is called on it directly.
     */
    public static SitePage parse(JsonNode obj) {
        SitePage sitePage = new SitePage();

        JsonNode jsonTitle = obj.get("title");
        if (jsonTitle != null && !jsonTitle.isNull()) {
            sitePage.title = jsonTitle.asText();
        }

        JsonNode jsonImage = obj.get("image");
        if (jsonImage != null && !jsonImage.isNull()) {
            // A value that create rejects leaves image null instead of failing the whole page.
            final KgoUrlRef url = KgoUrlCreator.INSTANCE.create(jsonImage.asText());
            if (url != null) {
                sitePage.image = url;
            }
        }

        JsonNode searchForm = obj.get("siteSearchForm");
        if (searchForm != null && !searchForm.isNull()) {
            sitePage.searchForm = SearchForm.parse(searchForm);
        }

        JsonNode sections = obj.get("sections");
        if (sections != null && !sections.isNull()) {
            // A missing key gives null, an empty array gives an empty list, and null elements are
            // dropped, so [s1, null, s2] yields two Sections.
            final ArrayList<Section> sectionList = new ArrayList<>();
            if (!sections.isNull()) {
                Iterator<JsonNode> it = sections.elements();
                while (it.hasNext()) {
                    JsonNode node = it.next();
                    if (node != null && !node.isNull()) {
                        sectionList.add(Section.parse(node));
                    }
                }
            }
            sitePage.sections = sectionList;
        }

        JsonNode footer = obj.get("footer");
        if (footer != null && !footer.isNull()) {
            sitePage.footer = Footer.parse(footer);
        }

        JsonNode titleOpenNode = obj.get("titleOpen");
        if (titleOpenNode != null && !titleOpenNode.isNull()) {
            sitePage.titleOpen = titleOpenNode.asText();
        }

        JsonNode titleCloseNode = obj.get("titleClose");
        if (titleCloseNode != null && !titleCloseNode.isNull()) {
            titleCloseNode.asText();
        }

        return sitePage;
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

    /**
     * The list is returned as it is, not copied, so a caller that modifies it changes this
     * SitePage.
     */
    @Override
    public List<Section> getSections() {
        return sections;
    }

    @Override
    public String getTitle() {
        return title;
    }

}
