/*
 * Parses a search form's action URL, input name and placeholder from JSON. The placeholder stays
 * an empty string, not null, when its key is missing or JSON null, while the other two fields stay
 * null.
 */
package app.page.model;

import com.fasterxml.jackson.databind.JsonNode;

public class SearchForm {
    public String actionURL;
    public String textInputName;
    public String textInputPlaceholder = "";

    /**
     * Called from Menu.parse and SitePage.parse with the value of siteSearchForm.
     */
    public static SearchForm parse(JsonNode jsonNode) {
        SearchForm item = new SearchForm();

        JsonNode actionURLNode = jsonNode.get("actionURL");
        if (actionURLNode != null && !actionURLNode.isNull()) {
            item.actionURL = actionURLNode.asText();
        }

        JsonNode textInputNameNode = jsonNode.get("textInputName");
        if (textInputNameNode != null && !textInputNameNode.isNull()) {
            item.textInputName = textInputNameNode.asText();
        }

        JsonNode textInputPlaceholderNode = jsonNode.get("textInputPlaceholder");
        if (textInputPlaceholderNode != null && !textInputPlaceholderNode.isNull()) {
            item.textInputPlaceholder = textInputPlaceholderNode.asText();
        }

        return item;
    }
}
