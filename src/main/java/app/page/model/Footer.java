/*
 * Builds a Footer from a JSON object by copying four optional keys into public fields; a key that
 * is absent or JSON null leaves its field at the default, null for the strings and 0 for height.
 */
package app.page.model;

import com.fasterxml.jackson.databind.JsonNode;

public class Footer {

    public String html;
    public String siteText;
    public String siteTextURL;
    public int height;

    public static Footer parse(JsonNode obj) {
        Footer footer = new Footer();
        JsonNode html = obj.get("html");
        if (html != null && !html.isNull()) {
            footer.html = (html.asText());
        }

        JsonNode siteText = obj.get("siteText");
        if (siteText != null && !siteText.isNull()) {
            footer.siteText = (siteText.asText());
        }

        JsonNode siteTextUrl = obj.get("siteTextURL");
        if (siteTextUrl != null && !siteTextUrl.isNull()) {
            footer.siteTextURL = (siteTextUrl.asText());
        }

        JsonNode height = obj.get("height");
        if (height != null && !height.isNull()) {
            // asInt yields 0 for a value it cannot convert, such as non-numeric text, so a bad
            // height looks the same as a missing one.
            footer.height = (height.asInt());
        }

        return footer;
    }
}
