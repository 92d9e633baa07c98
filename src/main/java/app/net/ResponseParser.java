/*
 * Parses a JSON response whose top level is an object with optional error and response members and
 * several hash fields. parseResponseJson records a server error from the error object and passes
 * the response object to a caller-supplied NodeHandler. Only when no error is set does it copy
 * each present hash and the unread message count into its own fields and into SiteManager. The
 * fields are volatile so other threads can read the latest results. error is never reset to null,
 * so once any parse on an instance records an error, later calls on it return false.
 */
package app.net;

import app.error.KurogoError;
import app.error.NativeError;
import app.error.ServerError;
import app.site.SiteManager;
import app.util.LogUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResponseParser {

    /**
     * Receives the response object; its return value becomes responseOk.
     */
    public interface NodeHandler {
        /** @param dataNode Response node inside a parsed response.
         * @return whether the node was handled successfully
         */
        boolean accept(JsonNode dataNode);
    }

    /**
     * Set from the error object or from any exception during parsing; this class never resets it
     * to null.
     */
    public volatile KurogoError error;

    /**
     * Left unchanged when the response member is absent, null or not an object.
     */
    public volatile boolean responseOk;

    /**
     * Each hash field keeps the text from the last error-free parse that contained it and
     * otherwise keeps its previous value.
     */
    public volatile String stateHash = "";

    public volatile String deployHash = "";

    public volatile String navigationMenuHash = "";

    public volatile String userMenuHash = "";

    public volatile String siteConfigHash = "";

    /**
     * Kept as text: a JSON number 3 is stored as "3".
     */
    public volatile String unreadMessageCount = "";

    /* Parse a Kurogo json response the callback with data node if no errors found.
     * error and stateHash properties will be set if they are found in the response.
     * */
    public boolean parseResponseJson(String jsonString, NodeHandler handler) {
        // Stays false for null input, so a null string returns false and leaves every field
        // untouched.
        boolean rc = false;

        if (jsonString != null) {
            try {
                // The parser needs a codec for readValueAsTree, so the factory is given an
                // ObjectMapper built on itself.
                JsonFactory factory = new JsonFactory((ObjectCodec) null);
                factory.setCodec(new ObjectMapper(factory));

                JsonParser parser = factory.createParser(jsonString);
                JsonToken token = parser.nextValue();
                // A top-level array or scalar skips all processing and, with no error recorded,
                // still returns true.
                if (JsonToken.START_OBJECT == token) {
                    JsonNode objectNode = parser.readValueAsTree();

                    // First look for an error and set member field if it is present
                    JsonNode errorNode = objectNode.get("error");
                    if ((errorNode != null) && !errorNode.isNull() && errorNode.isObject()) {
                        error = parseError(errorNode);
                    }

                    // Callback to handle successes
                    JsonNode responseNode = objectNode.get("response");
                    if ((responseNode != null) && (!responseNode.isNull()) && responseNode.isObject()) {
                        // The handler runs even when an error object was also present; the method
                        // still reports failure in that case.
                        responseOk = handler.accept(responseNode);
                    }

                    // Also false when an earlier call on this instance recorded an error, which
                    // blocks every hash update.
                    if (error == null) {
                        JsonNode hashNode = objectNode.get("stateHash");

                        if ((hashNode != null) && (!hashNode.isNull())) {
                            stateHash = hashNode.asText();
                            SiteManager.setStateHash(stateHash);
                        }

                        hashNode = objectNode.get("deployHash");

                        if ((hashNode != null) && (!hashNode.isNull())) {
                            deployHash = hashNode.asText();
                            SiteManager.setDeployHash(deployHash);
                        }

                        hashNode = objectNode.get("navigationMenuAPIHash");

                        if ((hashNode != null) && (!hashNode.isNull())) {
                            navigationMenuHash = hashNode.asText();
                            SiteManager.setNavigationMenuHash(navigationMenuHash);
                        }

                        hashNode = objectNode.get("userMenuAPIHash");

                        if ((hashNode != null) && (!hashNode.isNull())) {
                            userMenuHash = hashNode.asText();
                            SiteManager.setUserMenuHash(userMenuHash);
                        }

                        hashNode = objectNode.get("siteConfigAPIHash");

                        if ((hashNode != null) && (!hashNode.isNull())) {
                            siteConfigHash = hashNode.asText();
                            SiteManager.setSiteConfigHash(siteConfigHash);
                        }

                        JsonNode countNode = objectNode.get("unreadMessageCount");

                        if ((countNode != null) && (!countNode.isNull())) {
                            unreadMessageCount = countNode.asText();
                            SiteManager.setUnreadMessageCount(unreadMessageCount);
                        }
                    }
                }

                // Depends only on error, not on the handler's result.
                rc = (error == null);
            } catch (Exception e) {
                // Any exception, including one thrown by the handler or SiteManager, becomes a
                // native error and makes the result false.
                error = NativeError.fromException(e);
                LogUtils.appendError(e, LogUtils.newBuilder("Error in parseResponseJSON: "));
            }
        }
        return rc;
    }

    /** @return error in response or null if no error was present */
    public final KurogoError parseError (JsonNode errNode) {
        KurogoError err = null;

        if (errNode != null) {
            int code = 0;

            JsonNode codeNode = errNode.get("code");
            if ((codeNode != null) && (!codeNode.isNull())) {
                code = codeNode.asInt(0);
            }

            String title = "";
            JsonNode titleNode = errNode.get("title");
            if ((titleNode != null) && (!titleNode.isNull())) {
                title = titleNode.asText();
            }

            String message = "";
            JsonNode messageNode = errNode.get("message");
            if ((messageNode != null) && (!messageNode.isNull())) {
                message = messageNode.asText();
            }

            String data = null;
            JsonNode dataNode = errNode.get("data");
            if ((dataNode != null) && (!dataNode.isNull())) {
                data = dataNode.asText();
            }

            err = new ServerError(code, title, message);

            if (data != null) {
                data.isEmpty();
            }
        }

        return err;
    }
}
