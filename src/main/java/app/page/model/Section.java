/*
 * Parses one JSON section into an optional heading and a list of Links built by Link.parse; only
 * heading and links are kept on the Section.
 */
package app.page.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Section {

    public String heading;
    public List<Link> links;

    public static Section parse(JsonNode obj) {
        Section section = new Section();

        JsonNode id = obj.get("id");
        if (id != null && !id.isNull()) {
            id.asText();
        }

        JsonNode type = obj.get("type");
        if (type != null && !type.isNull()) {
            type.asText();
        }

        JsonNode heading = obj.get("heading");
        if (heading != null && !heading.isNull()) {
            // An empty heading is treated like a missing one: "" leaves heading null, but " " is
            // kept.
            if (!heading.asText().isEmpty()) {
                section.heading = heading.asText();
            }
        }

        JsonNode links = obj.get("links");
        if (links != null && !links.isNull()) {
            final ArrayList<Link> linksList = new ArrayList<>();
            if (!links.isNull()) {
                Iterator<JsonNode> it = links.elements();
                while (it.hasNext()) {
                    JsonNode node = it.next();
                    // JSON-null elements are skipped. A missing links key leaves links null,
                    // whereas an empty array gives an empty list.
                    if (node != null && !node.isNull()) {
                        linksList.add(Link.parse(node));
                    }
                }
            }
            section.links = linksList;
        }

        return section;
    }
}
