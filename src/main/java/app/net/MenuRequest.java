/*
 * Requests the "menus" endpoint, and accept returns whatever Menu.loadMenus gives for the parsed
 * node.
 */
package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import okhttp3.Callback;

import app.page.model.Menu;

public class MenuRequest extends BaseRequest implements Callback, ResponseParser.NodeHandler {

    /**
     * @param type can be "navigation" or "user"
     */
    public MenuRequest(String type) {
        super("kurogo", "menus");

        // Only "user" or "navigation" adds a menu parameter; any other type sends no menu
        // parameter, and a null type throws.
        if (type.equals("user")){
            addParamValues("menu", Collections.singletonList("user"));
        } else if (type.equals("navigation")) {
            addParamValues("menu", Collections.singletonList("navigation"));
        }
    }

    @Override
    public boolean accept(JsonNode n) {
        return Menu.loadMenus(n);
    }
}
