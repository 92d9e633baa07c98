/*
 * Turns one JSON link object into a Link. Text keys are copied as they are, while url and image go
 * through KgoUrlCreator.INSTANCE.create to become KgoUrlRef values. Any absent or JSON-null key
 * leaves its field null, and the JSON key title fills linkTitle.
 */
package app.page.model;

import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A single link. Urls that create rejects stay null.
 */
public class Link {

    public String id;
    public String linkTitle;
    public String subtitle;
    public KgoUrlRef url;
    public KgoUrlRef linkImage;
    public String imageAlt;

    public static Link parse(JsonNode obj) {
        Link object = new Link();
        JsonNode id = obj.get("id");
        if (id != null && !id.isNull()) {
            // This id can be replaced later: NavigationLoader.parseLinkGroups overwrites it with
            // the map key the link was found under.
            object.id = id.asText();
        }

        JsonNode title = obj.get("title");
        if (title != null && !title.isNull()) {
            object.linkTitle = title.asText();
        }

        JsonNode subtitle = obj.get("subtitle");
        if (subtitle != null && !subtitle.isNull()) {
            object.subtitle = subtitle.asText();
        }

        JsonNode url = obj.get("url");
        if (url != null && !url.isNull()) {
            // create is called once per link with the raw text, so whatever normalization it
            // applies decides what url holds.
            final KgoUrlRef pageUrl = KgoUrlCreator.INSTANCE.create(url.asText());
            if (pageUrl != null) {
                object.url = pageUrl;
            }
        }

        JsonNode image = obj.get("image");
        if (image != null && !image.isNull()) {
            final KgoUrlRef thumbnail = KgoUrlCreator.INSTANCE.create(image.asText());
            if (thumbnail != null) {
                object.linkImage = thumbnail;
            }
        }

        JsonNode imageAlt = obj.get("imageAlt");
        if (imageAlt != null && !imageAlt.isNull()) {
            object.imageAlt = imageAlt.asText();
        }
        return object;
    }

    /**
     * The only accessor; every other field is read directly as a public field.
     */
    public String getImageAlt() {
        return imageAlt;
    }

}
