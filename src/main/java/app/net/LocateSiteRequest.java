/*
 * Fetches the site-locating response and shows its prompt fields to the user in an alert. accept
 * stores each non-null field of the "prompt" object as text in prompts. handleResponse parses the
 * body with a fresh ResponseParser and alerts only when the parse reported ok, an activity is
 * current and inProgress is false. The static inProgress flag is cleared for each response that
 * passes the unusable check.
 */
package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.dialogs.AlertDialogs;
import welbemex.kurogo.application.KurogoApplication;

public class LocateSiteRequest extends BaseRequest {
    public static volatile boolean inProgress = false;

    /**
     * A repeated key keeps its last value; handleResponse decides from this map whether to alert.
     */
    public volatile HashMap<String, String> prompts = new HashMap<String, String>();

    public LocateSiteRequest() {
        super("kurogo", "locatesite");
    }

    /**
     * Returns true only when "prompt" is present and non-null, even if it has no fields.
     */
    @Override
    public boolean accept(JsonNode n) {
        // prompt
        JsonNode p = n.get("prompt");

        if (p != null && !p.isNull()) {
            String key = null;
            String value = null;
            Iterator<Map.Entry<String, JsonNode>> itr = p.fields();
            while (itr.hasNext()) {
                Map.Entry<String, JsonNode> entry = itr.next();
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    if (!entry.getValue().isNull()) {
                        key = entry.getKey();
                        value = entry.getValue().asText();
                        prompts.put(key, value);
                    }
                }
            }

            // summary
            JsonNode children = n.get("summary");
            if (children != null && !children.isNull()) {

            }

            return true;
        }

        return false;
    }

    public void handleResponse(Response response) throws IOException {
        parser = new ResponseParser();
        if (PageInterceptor.isUnusableResponse(response)) {
            return;
        }
        if (response.isSuccessful() && response.body() != null) {
            String bodyStr = response.body().string();

            boolean rc = parser.parseResponseJson(bodyStr, this);
            // Whether to alert is decided from the parser's responseOk flag, not from rc.
            boolean success = parser.responseOk;
            // With no current activity or a response that did not parse as ok, no prompt is shown.
            if (KurogoApplication.instance.getCurrentActivity() == null || !success) {
                inProgress = false;
                response.close();
                return;
            }
            // The alert appears only if inProgress is still false and at least one prompt was
            // collected.
            if (!inProgress) {
                if (!prompts.isEmpty()) {
                    // We need to show this to the user
                    AlertDialogs.showAlertFromParams(prompts);
                }
            }
        }
        inProgress = false;
        response.close();
    }

}
