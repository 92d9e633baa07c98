/*
 * Parses a JSON session reply in the constructor. Top-level hash fields and the unread count are
 * pushed into SiteManager as a side effect. Fields of the nested "response" object fill this
 * object's public fields. Parse errors are caught and printed, not rethrown.
 */
package app.customtabs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.site.SiteManager;

public class SessionResponse {

    public String authority;
    public String loginAction;
    public String returnUrl;
    public String loginTokenApi;
    /**
     * Stays null when the response has neither a login nor a logout key, so callers can tell that
     * case apart from false.
     */
    public Boolean loginState = null;

    public SessionResponse(String s) {
        JSONObject json = null;
        try {
            // Input that is not a JSON object throws here, which leaves every field null and
            // SiteManager unchanged.
            json = new JSONObject(s);

            // Each value is forwarded only when its key is present, so a missing key leaves
            // SiteManager's stored value as it was.
            if (json.has("deployHash")) {
                SiteManager.setDeployHash(json.getString("deployHash"));
            }
            if (json.has("stateHash")) {
                SiteManager.setStateHash(json.getString("stateHash"));
            }
            if (json.has("navigationMenuAPIHash")) {
                SiteManager.setNavigationMenuHash(json.getString("navigationMenuAPIHash"));
            }
            if (json.has("userMenuAPIHash")) {
                SiteManager.setUserMenuHash(json.getString("userMenuAPIHash"));
            }
            if (json.has("siteConfigAPIHash")) {
                SiteManager.setSiteConfigHash(json.getString("siteConfigAPIHash"));
            }
            if (json.has("unreadMessageCount")) {
                SiteManager.setUnreadMessageCount(json.getString("unreadMessageCount"));
            }
            if (json.has("response")) {
                // The lookups below read the nested object; if "response" is not an object, the
                // SiteManager updates above have already been made.
                json = json.getJSONObject("response");

                // Login takes precedence when both keys exist; for example {"logout":true} gives
                // loginAction "logout" and loginState TRUE.
                if (json.has("login")) {
                    this.loginAction = "login";
                    this.loginState = Boolean.valueOf(json.getBoolean("login"));
                } else if (json.has("logout")) {
                    this.loginAction = "logout";
                    this.loginState = Boolean.valueOf(json.getBoolean("logout"));
                }

                if (json.has("authority")) {
                    this.authority = json.getString("authority");
                }

                if (json.has("userId")) {
                    String user_id = json.getString("userId");
                }

                if (json.has("returnURL")) {
                    String encodedUrl = json.getString("returnURL");
                    // The value arrives URL-encoded; for example "a%2Fb+c" decodes to "a/b c".
                    this.returnUrl = URLDecoder.decode(encodedUrl, "utf-8");
                }

                if (json.has("loginTokenAPI")) {
                    String loginTokenAPI = json.getString("loginTokenAPI");
                    this.loginTokenApi = URLDecoder.decode(loginTokenAPI, "utf-8");
                }
            }
        } catch (JSONException e) {
            // Fields set before the failure keep their values and later ones stay null, so callers
            // must check fields for null.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
