/*
 * Holds the active site's state in static volatile fields and keeps a per-site copy in
 * SharedPreferences picked by siteId, which setBaseUrl derives from the base URL. Hash setters
 * fire when no hash is known or the server sends a different one; they then start the matching
 * work (menu, site config, hello, push registration or sites) and drop cached data that no longer
 * applies. Getters for the theme, home-navigation flag and group links read back a one-field JSON
 * object keyed by the hash current when it was saved, and use it only if that key matches the
 * current hash or none is known yet. The menu getters take whatever hash they find saved.
 * AppPrefs.isLegacyNavigation chooses the mode: which hash (site config or state) guards saved
 * data and which preference keys are used. setBaseUrl has to run before any preference access,
 * because every preference read and write goes through siteId.
 */
package app.site;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.net.MenuRequest;
import app.net.PushRegistrationRequest;
import app.net.SiteConfigRequest;
import app.net.SitesRequest;
import app.net.NetworkClient;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.url.KgoUrlCreator;
import app.url.KgoUrl;
import app.url.KgoUrlRef;
import app.core.AppPrefs;
import app.page.model.Page;
import app.page.model.Menu;
import app.page.model.Link;
import app.page.model.NavigationLoader;
import app.dialogs.VersionUtils;
import app.dialogs.UrlUtils;
import app.util.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Models the concept of an active or available site behind the application
 *
 */
public final class SiteManager {
    private static final String sTAG = "e.a.w.a";

    /**
     * Last base URL accepted by setBaseUrl, in the trimmed form that setBaseUrl also compares,
     * stores and persists; saveSiteInfo writes it as "baseURL".
     */
    public volatile static String baseUrl;

    /**
     * Takes a site root URL, derives siteId from it and, when it differs from the current baseUrl,
     * resets every hash and cached menu so the getters reload them for the new site. Passing the
     * same URL again leaves all state as it is. A string that java.net.URL rejects ends the call
     * with MalformedURLException.
     */
    public static void setBaseUrl(String baseURL) throws MalformedURLException {
        LogUtils.buildMessage("Set mBaseURL to: ").append(baseURL == null ? "" : baseURL).toString();
        // An empty or null value wipes every site field. java.net.URL rejects an empty string, so
        // that path always finishes by throwing MalformedURLException after the wipe.
        if(TextUtils.isEmpty(baseURL)){
            // an empty base URL clears the active site state
            deployHash = null;
            stateHash = null;
            siteConfigHash = null;
            userMenuHash = null;
            navigationMenuHash = null;
            unreadMessageCount = null;
            baseUrl = null;
            homeUrl = null;
            siteId = null;
            siteTitle = null;
            navigationMenu = null;
            siteTheme = null;
            siteHasHomeNavigation = null;
            navigationGroupLinks = null;
            userMenu = null;
            authority = null;
            device = null;
            // Reset to "" rather than null, the same value the field starts with.
            authFailedUrl = "";
            // Listeners are dropped only on this path; a normal site change below keeps them
            // registered.
            menuListeners.clear();
            Log.e (sTAG, "Empty base URL cleared site state");
        }

        // force a MalformedURLException early
        new URL(baseURL);
        
        if (baseURL != null) {
            // The trimmed string is what gets compared, stored and persisted, so calling again
            // with the same input does nothing after the first call.
            baseURL = VersionUtils.trimTrailing(baseURL, "/");

            if (!baseURL.equals(SiteManager.baseUrl)) {

                AppPrefs.setRootServer(baseURL);

                SiteManager.baseUrl = baseURL;

                Uri uri = Uri.parse(baseURL);

                StringBuilder sb = new StringBuilder();
                // siteId is the host-with-port string from UrlUtils with every ':' turned into
                // '-', followed by "_" and the trimmed path with every '/' turned into '-'.
                // Example: host part h:8443 and path /a/b give h-8443_-a-b, because the leading
                // slash becomes '-' too.
                sb.append(UrlUtils.getHostWithPort(uri).replace(':', '-'));

                String path = uri.getPath();
                // A root URL has a null or empty path, and then siteId is only the host part.
                if (path != null && !TextUtils.isEmpty(path)) {
                    sb.append("_");
                    path = VersionUtils.trimTrailing(path, "/");
                    sb.append(path.replace("/", "-"));
                }

                // siteId selects the store that AppPrefs.getSitePrefs returns. From here on,
                // getPreference, savePreference and removePreference all work against the new
                // site.
                siteId = sb.toString();
                // Cleared so that getMessagingModuleId reloads the value from the new site's
                // preferences.
                messagingModuleId = null;

                LogUtils.buildMessage("Site ID has changed to: ", siteId);

                // All hashes and menus need to be fully invalidated
                stateHash = null;
                deployHash = null;
                siteConfigHash = null;
                userMenuHash = null;
                navigationMenuHash = null;
                unreadMessageCount = null;
                // The theme, home-navigation flag, menus and group links are nulled as well, so
                // each getter falls back to the new site's saved copy the next time it is called.
                siteHasHomeNavigation = null;
                siteTheme = null;
                userMenu = null;
                navigationMenu = null;
                navigationGroupLinks = null;
            }
        }
        return;
    }

    /**
     * Key for the per-site preference store; set only by setBaseUrl.
     */
    public volatile static String  siteId;
    /**
     * Assigning this field directly skips the listener calls that setUserMenu and
     * setNavigationMenu make.
     */
    public volatile static Page    userMenu;
    public volatile static Page    navigationMenu;

    /**
     * Loaded from the saved "SiteInfo" JSON by the constructor and written back by saveSiteInfo.
     */
    public volatile static String  siteTitle           = "";
    public volatile static String  authority           = null;
    public volatile static String  messagingModuleId   = null;
    public volatile static String  authFailedUrl       = "";
    /**
     * Kept as the string the server sent. Null means not known yet, and getSiteHasHomeNavigation
     * then tries preferences.
     */
    public volatile static String  siteHasHomeNavigation = null;
    /**
     * Each hash is the last value seen from the server. Null means unknown, and the setters count
     * null as a change, so the first value always triggers its request.
     */
    public volatile static String  deployHash          = null;
    public volatile static String  stateHash           = null;
    public volatile static String  userMenuHash        = null;
    public volatile static String  navigationMenuHash  = null;
    public volatile static String  siteConfigHash      = null;
    /**
     * Kept as the server's string; getUnreadMessageCount parses it when asked and gives -1 if it
     * can't.
     */
    public volatile static String  unreadMessageCount  = null;

    public volatile static SiteTheme siteTheme = null;
    /**
     * Filled by setNavigationGroupLinks or lazily by getNavigationGroupLinks from saved JSON.
     */
    public volatile static Map<String, Link> navigationGroupLinks;

    public static volatile String device;
    
    /**
     * Set by the constructor from saved site info or by setHomeUrlFromApp; isCurrentSite compares
     * against it.
     */
    public static volatile String homeUrl  = null;

    public static final ArrayList<SiteListener> siteListeners = new ArrayList<>();
    /**
     * Appended to by addMenuListener and walked in insertion order by setUserMenu and
     * setNavigationMenu.
     */
    public static final ArrayList<MenuListener> menuListeners = new ArrayList<>();

    public interface SiteListener {

    }

    /**
     * Receives the full menu Page each time a non-null menu is set. On registration it also gets
     * one immediate call of each method, and those calls may carry null.
     */
    public interface MenuListener {
        void navigationMenuUpdate(Page menu);
        void userMenuUpdate(Page menu);
    }

    /**
     * Switches the static site state to baseURL; the instance itself holds nothing. A null URL
     * returns at once and changes nothing. setBaseUrl must come first because the "SiteInfo" read
     * below goes through siteId, so it reads the new site's saved title and home URL.
     */
    public SiteManager(String baseURL) throws MalformedURLException {
        
        if(baseURL == null) {
            return;
        }

        setBaseUrl(baseURL); // site id defined by (baseurl name)_(baseurl path)

        // The JSON written by saveSiteInfo. "title" is read with getString, so a missing title
        // throws JSONException, which is caught. siteTitle and homeUrl then keep their earlier
        // values.
        String savedSite = getPreference("SiteInfo", null);

        if (savedSite != null) {
            try {
                JSONObject site = new JSONObject(savedSite);
                siteTitle = site.getString("title");
                if (site.has("homeURL")) {
                    homeUrl = site.getString("homeURL");
                } else {
                    Log.w(sTAG, "no home url in saved JSON");
                    // With no saved home URL, the application's own URL stands in.
                    homeUrl = KurogoApplication.getKurogoUrl();
                }
            } catch (Exception e) {
                Log.w(sTAG, LogUtils.buildMessage("Error parsing saved site: ").append(e.toString()).toString());
            }
        }
    }
    
    /**
     * Reports whether url belongs to the current site. It first compares the two strings with
     * their queries stripped, then compares first path segments. It returns false if either
     * homeUrl or url is empty.
     */
    public static boolean isCurrentSite(String url) {
        if (TextUtils.isEmpty(SiteManager.homeUrl) || TextUtils.isEmpty(url)) {
            return false;
        }
        
        String siteURL = UrlUtils.stripQuery(SiteManager.homeUrl);
        String compareURL = UrlUtils.stripQuery(url);
        if (compareURL.equals(siteURL)) {
            return true;
        }
        
        // Example: home /campus/home?a=1 against /campus on the same host. The query-stripped
        // strings differ, the target's segments are [campus] and the home's are [campus, home], so
        // the segment test below returns true. Only paths are compared here, not scheme or host.
        Uri base = Uri.parse(SiteManager.homeUrl);
        Uri target = Uri.parse(url);

        // a single-segment URL matches when it equals the site's first path segment
        List<String> targetPathSegs = target.getPathSegments();
        List<String> basePathSegs = base.getPathSegments();

        // A home URL with no path (the server's root) matches no single-segment URL.
        if (targetPathSegs.size() == 1 && !basePathSegs.isEmpty() && targetPathSegs.get(0).equals(basePathSegs.get(0))) {
            return true;
        }

        return false;
    }    

    /**
     * A null menu is logged and ignored, keeping the previous menu. Otherwise each registered
     * listener is called synchronously on the caller's thread, in registration order, and null
     * entries are skipped.
     */
    public static void setUserMenu(Page userMenu) {
        if (userMenu != null) {
            SiteManager.userMenu = userMenu;
            if(menuListeners.isEmpty()){
                Log.w("a", "User menu data updated - no listeners");
            } else {
                for (MenuListener menuListener : menuListeners) {
                    if (menuListener != null) {
                        menuListener.userMenuUpdate(SiteManager.userMenu);
                    }
                }
            }
        } else {
            Log.w("a", "null user menu data passed to site");
        }
    }

    /**
     * Acts only when no hash is known or apiHash differs. A value equal to the current one is
     * ignored, so a repeated server response does not redo the work. A null apiHash against a
     * known hash counts as a change, since equals(null) is false.
     */
    public static void setStateHash(String apiHash) {
        if(stateHash == null || (stateHash != null && !stateHash.equals(apiHash))) {
            // In legacy mode the hash is persisted under "LastKnownStateHash", which getStateHash
            // reads back, and push registration is resent. In the other mode the hash stays in
            // memory and a hello task runs instead.
            if(AppPrefs.isLegacyNavigation()) {
                LogUtils.buildMessage("State hash has changed from ").append(stateHash).append(" to ").append(apiHash).toString();
                stateHash = apiHash;
                savePreference("LastKnownStateHash", stateHash);

                // skip while a hello request is in progress
                if (!HelloRequest.inProgress) {
                    new PushRegistrationRequest(KurogoApplication.instance, "register").send();
                }
            } else {
                LogUtils.buildMessage("Legacy State hash has changed from ").append(stateHash).append(" to ").append(apiHash).toString();
                stateHash = apiHash;

                if (!HelloRequest.inProgress) {
                    new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
                }
            }
        }
    }
    
    
    /**
     * Only in legacy mode. The saved "UserMenu" entry is deleted before the fetch, so getUserMenu
     * cannot bring back the menu from the previous hash while the new one is on its way.
     */
    public static void setUserMenuHash(String apiHash) {
        if(AppPrefs.isLegacyNavigation() && (userMenuHash == null || (userMenuHash != null && !userMenuHash.equals(apiHash)))) {
            LogUtils.buildMessage("User Menu API Hash has changed from '").append(userMenuHash).append("' to '").append(apiHash).append("'").toString();
            userMenuHash = apiHash;

            // if something saved, it has moved on from current hash stored in memory
            removePreference("UserMenu");
            new MenuRequest("user").send();
        }
    }

    /**
     * Mirrors setUserMenuHash for the navigation menu and its "NavigationMenu" preference.
     */
    public static void setNavigationMenuHash(String apiHash) {
        if (!AppPrefs.isLegacyNavigation()) {
            return;
        }
        if(navigationMenuHash == null || (navigationMenuHash != null && !navigationMenuHash.equals(apiHash))){
            LogUtils.buildMessage("Navigation Menu API Hash has changed from '").append(navigationMenuHash)
                    .append("' to '").append(apiHash)
                    .append("'").toString();
            navigationMenuHash = apiHash;

            // if something saved, it has moved on from current hash stored in memory
            removePreference("NavigationMenu");

            new MenuRequest("navigation").send();
        }
    }

    /**
     * Unlike the other hash setters, a null apiHash is ignored here. A changed hash is persisted
     * under "LastKnownSiteConfigAPIHash", which getSiteConfigHash reads back.
     */
    public static void setSiteConfigHash(String apiHash) {
        if (!AppPrefs.isLegacyNavigation() || apiHash == null) {
            return;
        }
        if (siteConfigHash == null || (siteConfigHash != null && !apiHash.equals(siteConfigHash))){
            LogUtils.buildMessage("Site Config API State Hash has changed from '").append(siteConfigHash)
                    .append("' to '").append(apiHash)
                    .append("'").toString();
            siteConfigHash = apiHash;
            savePreference("LastKnownSiteConfigAPIHash", siteConfigHash);

            // The saved theme and home-navigation flag are deleted only when an in-memory copy
            // exists. Otherwise they stay, and because their stored key no longer matches
            // siteConfigHash, getSiteTheme deletes the theme and getSiteHasHomeNavigation ignores
            // the flag.
            if (siteTheme != null) {
                removePreference("SiteTheme");
            }

            if (siteHasHomeNavigation != null) {
                removePreference("LastKnownSiteHomeHasNavigation");
            }

            new SiteConfigRequest().send();
        }
    }

    /**
     * Uses the same change test as setStateHash. The hash is persisted only in legacy mode. The
     * network client is reset and a hello task started in both modes, and a sites request is also
     * sent in legacy mode.
     */
    public static void setDeployHash(String apiHash) {
        if(deployHash == null || (deployHash != null && !deployHash.equals(apiHash))) {
            LogUtils.buildMessage("Deploy hash has changed from ").append(deployHash).append(" to ").append(apiHash).toString();
            deployHash = apiHash;

            if(AppPrefs.isLegacyNavigation()) {
                savePreference("LastKnownDeployHash", deployHash);
            }

            // Re-initialised on every deploy hash change, before the requests started below.
            NetworkClient.initialize(KurogoApplication.instance);
            if (!HelloRequest.inProgress) {
                new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
            }

            if (AppPrefs.isLegacyNavigation()) {
                new SitesRequest().send();
            }
        }
    }

    /**
     * An empty or null url clears homeUrl. Otherwise the URL goes through KgoUrlCreator, and a
     * null result leaves homeUrl unchanged.
     */
    public static void setHomeUrlFromApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            KgoUrlCreator factory = KgoUrlCreator.INSTANCE;

            // This local homeUrl hides the static field, which is why the assignment below names
            // SiteManager.homeUrl.
            KgoUrl homeUrl = factory.create(url);

            if (homeUrl != null) {
                SiteManager.homeUrl = homeUrl.getUrlString();
            }
        } else {
            // No local is in scope here, so this clears the static field.
            homeUrl = null;
        }
    }

    /**
     * In non-legacy mode only the in-memory value is returned. In legacy mode a missing hash is
     * filled once from "LastKnownStateHash".
     */
    public static String getStateHash() {
        if (!AppPrefs.isLegacyNavigation()) {
            return stateHash;
        }

        if(stateHash == null) {
            String lastKnownStateHash = getPreference("LastKnownStateHash", null);
            if (lastKnownStateHash != null) {
                stateHash = lastKnownStateHash;
            }
        }
        return stateHash;
    }

    /**
     * The saved "UserMenu" value has the form {"<hash>": <menu JSON>}. It is read only when either
     * the hash or the menu is missing, and the saved hash is adopted whatever the current hash is.
     * An empty saved object makes fieldNames().next() throw NoSuchElementException; that is caught
     * and logged, and the existing userMenu, possibly null, is returned.
     */
    public static Page getUserMenu() {
        if (!AppPrefs.isLegacyNavigation()) {
            return userMenu;
        }

        if(userMenuHash == null || userMenu == null) {
            String savedMenuData = getPreference("UserMenu", null);

            if (savedMenuData != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    factory.setCodec(mapper);

                    JsonParser parser = factory.createParser(savedMenuData);
                    JsonNode savedData = parser.readValueAsTree();
                    if (savedData != null && !savedData.isNull()) {
                        // Only the first field is read; any other fields in the saved object are
                        // ignored.
                        String hash = savedData.fieldNames().next();
                        if (hash != null) {
                            JsonNode menuJson = savedData.get(hash);
                            if (menuJson != null && !menuJson.isNull()) {
                                // Parsing happens before either field is assigned, so a parse
                                // exception leaves userMenuHash and userMenu as they were.
                                Page menu = Menu.parse(menuJson);
                                userMenuHash = hash;
                                userMenu = menu;
                            }
                        }
                    }
                } catch (Exception e) {
                        Log.e(sTAG, LogUtils.buildMessage("Error loading user menu data from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                }
            }
        }

        return userMenu;
    }

    /**
     * A null value is ignored, and so is a value equal to the current one. The value is saved
     * wrapped under the current hash, so getSiteHasHomeNavigation can tell whether it is still
     * valid. Legacy mode keys it by the site config hash, the other mode by the state hash.
     */
    public static void setSiteHasHomeNavigation(String value) {
        if(value != null && (siteHasHomeNavigation == null || (siteHasHomeNavigation != null && !value.equals(siteHasHomeNavigation)))) {
            LogUtils.buildMessage("SiteHasHomeNavigation has changed from '").append(siteHasHomeNavigation).append("' to '").append(value).append("'").toString();
            siteHasHomeNavigation = value;
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode json = mapper.createObjectNode();

                if (AppPrefs.isLegacyNavigation()) {
                    json.put(getSiteConfigHash(), siteHasHomeNavigation);
                    savePreference("LastKnownSiteHomeHasNavigation", json.toString());
                } else {
                    json.put(getStateHash(), siteHasHomeNavigation);
                    savePreference("LastKnownLegacySiteHomeHasNavigation", json.toString());
                }

            } catch (Exception e) {
                Log.e(sTAG, LogUtils.buildMessage("Error saving SiteHomeHasNavigation: ").append(e.toString()).toString());
            }

            // The action bar refresh runs even when saving failed, because the catch above only
            // logs.
            if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                ((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshActionBar();
            }
        }
    }

    /**
     * Lazily restores the flag from preferences. The saved copy is used only if its hash key
     * matches the mode's current hash or that hash is null. A mismatch leaves the field null and,
     * unlike getSiteTheme, keeps the saved entry.
     */
    public static String getSiteHasHomeNavigation() {

        if(siteHasHomeNavigation == null) {
            try {
                String noNavSaveData;
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                factory.setCodec(mapper);

                // The labelled block picks the same key that setSiteHasHomeNavigation wrote for
                // the current mode.
                saver: {
                    if (AppPrefs.isLegacyNavigation()) {
                        noNavSaveData = getPreference("LastKnownSiteHomeHasNavigation", null);
                        break saver;
                    }

                    noNavSaveData = getPreference("LastKnownLegacySiteHomeHasNavigation", null);
                }

                if (noNavSaveData != null) {
                    JsonParser parser = factory.createParser(noNavSaveData);
                    JsonNode savedData = parser.readValueAsTree();
                    if (savedData != null && !savedData.isNull()) {
                        String hash = savedData.fieldNames().next();
                        if (hash != null) {
                            JsonNode noNavJson = savedData.get(hash);
                            if (noNavJson != null && !noNavJson.isNull()) {

                                if (AppPrefs.isLegacyNavigation()) {

                                    if ((siteConfigHash == null || (siteConfigHash != null && siteConfigHash.equals(hash)))) {
                                        // if we don't have a hash or the saved hash matches, the data can be used
                                        siteHasHomeNavigation = noNavJson.asText();
                                        
                                        if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshActionBar();
                                        }
                                    }
                                } else {
                                    if ((stateHash == null || (stateHash != null && stateHash.equals(hash)))) {
                                        // if we don't have a state hash or hash same as state hash, we may assume the data can be used
                                        siteHasHomeNavigation = noNavJson.asText();

                                        if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshActionBar();
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(sTAG, LogUtils.buildMessage("Error loading SiteHomeHasNavigation from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
            }
        }
        return siteHasHomeNavigation;
    }
    
    /**
     * Same loading rules as getUserMenu, using the "NavigationMenu" preference and the navigation
     * fields.
     */
    public static Page getNavigationMenu() {
        if (!AppPrefs.isLegacyNavigation()) {
            return navigationMenu;
        }
        if(navigationMenuHash == null || navigationMenu == null) {
            String savedMenuData = getPreference("NavigationMenu", null);

            if (savedMenuData != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    factory.setCodec(mapper);

                    JsonParser parser = factory.createParser(savedMenuData);
                    JsonNode savedData = parser.readValueAsTree();
                    if (savedData != null && !savedData.isNull()) {
                        String hash = savedData.fieldNames().next();
                        if (hash != null) {
                            JsonNode menuJson = savedData.get(hash);
                            if (menuJson != null && !menuJson.isNull()) {
                                Page menu = Menu.parse(menuJson);
                                navigationMenuHash = hash;
                                navigationMenu = menu;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(sTAG, LogUtils.buildMessage("Error loading navigation menu data from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                }
            }
        }

        return navigationMenu;
    }

    /**
     * Lazily restores group links from the mode's saved JSON. The two modes store different
     * layouts: legacy mode parses with SiteConfigRequest.parseSiteMap and the other mode with
     * NavigationLoader.parseLinkGroups.
     */
    public static Map<String, Link> getNavigationGroupLinks() {
        if (navigationGroupLinks == null) {

            String noNavSaveData;

            if (AppPrefs.isLegacyNavigation()) {
                noNavSaveData = getPreference("NavigationGroupLinks", null);

                if (noNavSaveData != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);

                        JsonParser parser = factory.createParser(noNavSaveData);
                        JsonNode savedData = parser.readValueAsTree();
                        if (savedData != null && !savedData.isNull()) {
                            String hash = savedData.fieldNames().next();

                            // Example: siteConfigHash "B" with saved {"A": …} fails the match, so
                            // the entry is deleted and null is returned. With siteConfigHash still
                            // null, the "A" entry would be parsed and used.
                            if (hash != null && (siteConfigHash == null || (siteConfigHash != null && siteConfigHash.equals(hash)))) {
                                JsonNode noNavJson = savedData.get(hash);
                                if (noNavJson != null && !noNavJson.isNull()) {
                                    navigationGroupLinks = SiteConfigRequest.parseSiteMap(noNavJson);
                                }
                            } else {
                                removePreference("NavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(sTAG, LogUtils.buildMessage("Error loading navigation group links from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                    }
                }
            } else {
                noNavSaveData = getPreference("LegacyNavigationGroupLinks", null);

                if (noNavSaveData != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);

                        JsonParser parser = factory.createParser(noNavSaveData);
                        JsonNode savedData = parser.readValueAsTree();
                        if (savedData != null && !savedData.isNull()) {
                            String hash = savedData.fieldNames().next();

                            if (hash != null && (stateHash == null || (stateHash != null && stateHash.equals(hash)))) {
                                JsonNode noNavJson = savedData.get(hash);
                                if (noNavJson != null && !noNavJson.isNull()) {
                                    navigationGroupLinks = NavigationLoader.parseLinkGroups(noNavJson);
                                }
                            } else {
                                removePreference("LegacyNavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(sTAG, LogUtils.buildMessage("Error loading legacy navigation group links from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                    }
                }
            }

        }
        return navigationGroupLinks;
    }

    /**
     * navigationGroupLinks must not be null, because its size() is read for the log message first.
     * The map is kept only in memory; the JSON form is persisted separately through
     * saveNavigationGroupLinks.
     */
    public static void setNavigationGroupLinks(Map<String, Link> navigationGroupLinks) {
        if (AppPrefs.isLegacyNavigation()) {
            LogUtils.buildMessage("Set navigation group links with ").append(navigationGroupLinks.size()).append(" items in KurogoSite").toString();
        } else {
            LogUtils.buildMessage("Set legacy navigation group links with ").append(navigationGroupLinks.size()).append(" items in KurogoSite").toString();
        }
        SiteManager.navigationGroupLinks = navigationGroupLinks;
    }

    /**
     * Mirrors setUserMenu: a null menu is ignored, and each registered listener gets
     * navigationMenuUpdate in registration order.
     */
    public static void setNavigationMenu(Page navigationMenu) {
        if (navigationMenu != null) {
            SiteManager.navigationMenu = navigationMenu;
            if(menuListeners.isEmpty()){
                Log.w("a", "Navigation menu data updated - no listeners");
            } else {
                for (MenuListener menuListener : menuListeners) {
                    if (menuListener != null) {
                        menuListener.navigationMenuUpdate(SiteManager.navigationMenu);
                    }
                }
            }
        } else {
            Log.w("a", "null navigation menu data passed to site");
        }
    }

    /**
     * A listener already in the list, by equals, is not added again and gets no extra calls. A new
     * listener is immediately sent the current menus, which in legacy mode may be loaded from
     * preferences first.
     */
    public static void addMenuListener(MenuListener listener) {
        if (listener != null){
            if (!menuListeners.contains(listener)) {
                menuListeners.add(listener);
                listener.navigationMenuUpdate(getNavigationMenu()); // force an initial update
                listener.userMenuUpdate(getUserMenu());
            }
        }
    }

    /**
     * Lazily restores the theme from the mode's saved JSON when it matches the current hash, and
     * deletes saved data that doesn't match. On success it also saves the theme again and notifies
     * the theme's listeners.
     */
    public static SiteTheme getSiteTheme() {
        if(siteTheme == null ) {
            String noNavSaveData;
            if (AppPrefs.isLegacyNavigation()) {
                noNavSaveData = getPreference("SiteTheme", null);
                if (noNavSaveData != null) {
                    try {
                        SiteTheme savedTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);

                        JsonParser parser = factory.createParser(noNavSaveData);
                        JsonNode savedData = parser.readValueAsTree();
                        if (savedData != null && !savedData.isNull()) {
                            String hash = savedData.fieldNames().next();

                            if (hash != null && (siteConfigHash == null || (siteConfigHash != null && siteConfigHash.equals(hash)))) {
                                JsonNode noNavJson = savedData.get(hash);
                                if (noNavJson != null && !noNavJson.isNull()) {
                                    savedTheme.applyStyles(noNavJson);
                                    SiteManager.siteTheme = savedTheme;
                                    // This save uses whatever getSiteConfigHash or getStateHash
                                    // returns now. If no current hash is known, nothing is written
                                    // and the existing entry stays.
                                    SiteManager.saveSiteTheme(noNavJson);
                                    savedTheme.notifyListeners();
                                }
                            } else {
                                removePreference("SiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(sTAG, LogUtils.buildMessage("Error loading theme data from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                    }
                }
            } else {
                noNavSaveData = getPreference("LegacySiteTheme", null);
                if (noNavSaveData != null) {
                    try {
                        SiteTheme savedTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);

                        JsonParser parser = factory.createParser(noNavSaveData);
                        JsonNode savedData = parser.readValueAsTree();
                        if (savedData != null && !savedData.isNull()) {
                            String hash = savedData.fieldNames().next();

                            if (hash != null && (stateHash == null || (stateHash != null && stateHash.equals(hash)))) {
                                JsonNode noNavJson = savedData.get(hash);
                                if (noNavJson != null && !noNavJson.isNull()) {
                                    savedTheme.applyStyles(noNavJson);
                                    SiteManager.siteTheme = savedTheme;
                                    SiteManager.saveSiteTheme(noNavJson);
                                    savedTheme.notifyListeners();
                                }
                            } else {
                                removePreference("LegacySiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(sTAG, LogUtils.buildMessage("Error loading theme data from persistent storage: ").append(e.toString()).append(" | ").append(Arrays.toString(e.getStackTrace())).toString());
                    }
                }
            }
        }

        return SiteManager.siteTheme;
    }

    /**
     * Sets the theme in memory only: nothing is saved and no theme listeners are notified.
     * saveSiteTheme is the way to persist a theme.
     */
    public static void setSiteTheme(SiteTheme theme) {
        AppPrefs.isLegacyNavigation();

        SiteManager.siteTheme = theme;
    }
    
    /**
     * Refills memory from the current site's preferences, skipping any field that already has a
     * value.
     */
    public static void restoreSiteState() {
        if (AppPrefs.isLegacyNavigation()) {

            if(deployHash == null) {
                if (AppPrefs.isLegacyNavigation() && deployHash == null) {
                    String lastKnownAPIHash = getPreference("LastKnownDeployHash", null);
                    if(lastKnownAPIHash != null) {
                        deployHash = lastKnownAPIHash;
                    }
                }
                if(deployHash != null) {
                    LogUtils.buildMessage("Restored Deploy Hash to: ").append(deployHash).toString();
                }
            }
            if(stateHash == null){
                getStateHash();
                if(stateHash != null) {
                    LogUtils.buildMessage("Restored State Hash to: ").append(stateHash).toString();
                }
            }
            
            // The site config hash is restored before the theme, home-navigation flag and group
            // links because each of those getters checks its saved hash against siteConfigHash and
            // accepts anything while that hash is null.
            if(siteConfigHash == null){
                getSiteConfigHash(); // will set siteConfigHash
                getSiteTheme();
                getSiteHasHomeNavigation();
                getNavigationGroupLinks();
                if (siteConfigHash != null) {
                    LogUtils.buildMessage("Restored Site Config API Hash to: ").append(siteConfigHash).toString();
                }
            }
            
            if(navigationMenu == null){
                getNavigationMenu(); 
                if(navigationMenuHash != null && navigationMenu != null) {
                    LogUtils.buildMessage("Restored Navigation Menu API Hash to: ").append(navigationMenuHash).toString();
                }
            }

            if(userMenu == null){
                getUserMenu();
                if(userMenuHash != null && userMenu != null) {
                    LogUtils.buildMessage("Restored User Menu API Hash to: ").append(userMenuHash).toString();
                }
            }
            
            if(unreadMessageCount == null){
                getUnreadMessageCount(); // sets unreadMessageCount
                if(unreadMessageCount != null) {
                    LogUtils.buildMessage("Restored Unread Message Count to: ").append(unreadMessageCount).toString();
                }
            }
            
            if(messagingModuleId == null){
                getMessagingModuleId();
                if(messagingModuleId != null) {
                    LogUtils.buildMessage("Restored Messaging Module Id to: ").append(messagingModuleId).toString();
                }
            }

        } else {
            // In this mode stateHash is never read from preferences (getStateHash returns only the
            // in-memory value). So while it is still null, any saved theme, flag or group links
            // are accepted.
            if (siteTheme == null) {
                getSiteTheme();
            }
            if (siteHasHomeNavigation == null) {
                getSiteHasHomeNavigation();
            }
            if (navigationGroupLinks == null) {
                getNavigationGroupLinks();
            }
        }
    }

    /**
     * Fills a missing hash from "LastKnownSiteConfigAPIHash" in either mode.
     */
    public static String getSiteConfigHash() {
        if(siteConfigHash == null) {
            String lastKnownHash = getPreference("LastKnownSiteConfigAPIHash", null);
            if (lastKnownHash != null) {
                siteConfigHash = lastKnownHash;
            }
        }
        return siteConfigHash;
    }

    /**
     * Returns -1 outside legacy mode, when no count is known, or when the stored string is not an
     * integer.
     */
    public static int getUnreadMessageCount() {
        if (AppPrefs.isLegacyNavigation()) {
            if (unreadMessageCount == null) {
                String saved = getPreference("LastKnownUnreadMessageCount", null);

                if (saved != null) {
                    unreadMessageCount = saved;
                }
            }

            if (unreadMessageCount != null) {
                try {
                    return Integer.parseInt(unreadMessageCount);
                } catch (Exception e) {
                    LogUtils.logException(e, LogUtils.buildMessage("Exception in setUnreadMessageCount: "));
                }
            }
        }

        return -1;
    }

    /**
     * Only non-empty strings that parse to a count of 0 or more and differ from the stored string
     * cause an update. Example: stored "3" and new "4" starts a user menu request and saves "4".
     * New "-2" or "abc" leaves -1 after parsing and is ignored. "03" against "3" differs as a
     * string and does trigger.
     */
    public static void setUnreadMessageCount(String unreadMessageStr) {
        if (AppPrefs.isLegacyNavigation() && unreadMessageStr != null && !unreadMessageStr.isEmpty()) {
            int unreadMessageCount = -1;

            try {
                unreadMessageCount = Integer.parseInt(unreadMessageStr);
            } catch (Exception e) {
                LogUtils.logException(e, LogUtils.buildMessage("Exception in setUnreadMessageCount: "));
            }

            if (unreadMessageCount >= 0 && !unreadMessageStr.equals(SiteManager.unreadMessageCount)) {
                LogUtils.buildMessage("Unread message count change (").append(SiteManager.unreadMessageCount).append(" to ").append(unreadMessageStr)
                        .append(") triggering User Menu update").toString();

                // The user menu request is sent before the new count is stored.
                MenuRequest request = new MenuRequest("user");
                request.send();

                SiteManager.unreadMessageCount = unreadMessageStr;
                savePreference("LastKnownUnreadMessageCount", SiteManager.unreadMessageCount);
            }
        }
    }

    /**
     * Null ids and ids equal to the current one are ignored. A new id is saved per site under
     * "MessagingModuleId", which getMessagingModuleId reads back.
     */
    public static void setMessagingModuleId(String id) {
        if(id != null && (messagingModuleId == null || (messagingModuleId != null && !id.equals(messagingModuleId)))) {
            LogUtils.buildMessage("Messaging Module ID has changed from '").append(messagingModuleId).append("' to '").append(id).append("'").toString();
            messagingModuleId = id;
            savePreference("MessagingModuleId", messagingModuleId);
        }
    }

    public static String getMessagingModuleId() {
        if(messagingModuleId  == null) {
            String savedValue = getPreference("MessagingModuleId", null);

            if (savedValue != null) {
                messagingModuleId = savedValue;
            }
        }
        return messagingModuleId;
    }

    /**
     * Save our siteInfo as shared prefs
     */
    public static void saveSiteInfo() {

        // org.json's put removes the key when the value is null, so fields that are not set are
        // left out. The constructor reads back only "title" and "homeURL".
        try {
            JSONObject site = new JSONObject();
            site.put("baseURL", baseUrl);
            site.put("title", siteTitle);
            site.put("homeURL", homeUrl);
            site.put("authority", authority);
            site.put("authfailedURL", authFailedUrl);
            if (deployHash != null) {
                //deployHash can sometimes be null
                site.put("deployHash", deployHash);
            }
            // Written to the store selected by the current siteId, so after a site switch this has
            // to run after setBaseUrl, as switchApp does.
            savePreference("SiteInfo", site.toString());
        } catch (Exception e) {
            String msg = "Error saving site info: " + e.getMessage();
            Log.w(sTAG, msg);
        }
    }
    
    /**
     * Saves the theme as {"<hash>": theme}, keyed by the site config hash in legacy mode and by
     * the state hash otherwise. Nothing is saved when that hash is null. getSiteTheme reads this
     * format back.
     */
    public static void saveSiteTheme(JsonNode theme) {
        if (theme != null && !theme.isNull()) {
            try {

                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode json = mapper.createObjectNode();

                if (AppPrefs.isLegacyNavigation()) {
                    if(getSiteConfigHash() != null){
                        json.set(getSiteConfigHash(), theme);
                        savePreference("SiteTheme", json.toString());
                    }
                } else {
                    if(getStateHash() != null){
                        json.set(getStateHash(), theme);
                        savePreference("LegacySiteTheme", json.toString());
                    }
                }

            } catch (Exception e) {
                Log.e(sTAG, LogUtils.buildMessage("Error saving theme data: ").append(e.toString()).toString());
            }
        }
    }

    /**
     * Same layout and hash rules as saveSiteTheme, for the raw group-link JSON that
     * getNavigationGroupLinks parses back.
     */
    public static void saveNavigationGroupLinks(JsonNode navigationGroupLinks) {
        if (navigationGroupLinks != null && !navigationGroupLinks.isNull()) {
            try {

                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode json = mapper.createObjectNode();

                if (AppPrefs.isLegacyNavigation()) {
                    if(getSiteConfigHash() != null){
                        json.set(getSiteConfigHash(), navigationGroupLinks);
                        savePreference("NavigationGroupLinks", json.toString());
                    }
                } else {
                    if(getStateHash() != null){
                        json.set(getStateHash(), navigationGroupLinks);
                        savePreference("LegacyNavigationGroupLinks", json.toString());
                    }
                }

            } catch (Exception e) {
                Log.e(sTAG, LogUtils.buildMessage("Error saving navigation group links: ").append(e.toString()).toString());
            }
        }
    }

    @Override
    public String toString() {
        // Shows the static baseUrl, which is shared by every instance.
        return (baseUrl != null ? baseUrl : "NO BASE URL") + " (" + super.toString() + ")";
    }
    
    // get a unique preference for the site. 
    // site id is based on base url
    public static String getPreference(String prefKey, String defaultValue) {
        SharedPreferences sitePrefs;
        // When AppPrefs.getSitePrefs gives no store, the default is returned here, and
        // savePreference and removePreference do nothing.
        sitePrefs = AppPrefs.getSitePrefs(siteId);
        if (sitePrefs != null) {
            return sitePrefs.getString(prefKey, defaultValue);
        } else {
            return defaultValue;
        }
    }
    
    public static void savePreference(String key, String value) {
        SharedPreferences sitePrefs;
        sitePrefs = AppPrefs.getSitePrefs(siteId);
        if (sitePrefs != null) {
            SharedPreferences.Editor editor = sitePrefs.edit();
            editor.putString(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getPreference right after sees the new value.
            editor.apply();
        }
    }
    
    public static void removePreference(String key) {
        SharedPreferences sitePrefs;
        sitePrefs = AppPrefs.getSitePrefs(siteId);
        if(sitePrefs != null){
            SharedPreferences.Editor editor = sitePrefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Forgets the last root server and switches back to the default app URL.
     */
    public static void resetRootServer() {
        // Clears "LastRootServer" from the app-wide preferences, not the per-site ones, then
        // switches to the application's default URL. If KgoUrlCreator returns null, no switch
        // happens.
        SharedPreferences preferences = AppPrefs.getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("LastRootServer");
            editor.apply();
        }
        KgoUrlRef urlRef = KgoUrlCreator.INSTANCE.create(KurogoApplication.getKurogoUrl());
        if (urlRef != null) {
            switchApp(urlRef);
        }
    }
    
    /**
     * Switches the active site to the app behind the given URL reference.
     */
    public static boolean switchApp(KgoUrlRef urlRef) {
        // urlRef must not be null. Its URL string has its query stripped and its trailing "/"
        // trimmed, and a null string falls back to the application's default URL. Returns false
        // when the constructor throws, for example MalformedURLException from setBaseUrl;
        // saveSiteInfo is then skipped.
        String appURL = null;

        if(urlRef.getUrlString() != null) {
            appURL = UrlUtils.stripQuery(urlRef.getUrlString());
            appURL = VersionUtils.trimTrailing(appURL, "/");
        } else {
            appURL = KurogoApplication.getKurogoUrl();
        }

        LogUtils.buildMessage("Switching app URL to: ", appURL);
        
        try {
            // Building a SiteManager is what switches the static state; the instance is discarded.
            new SiteManager(appURL);
            SiteManager.saveSiteInfo();
            return true;

        } catch (Exception e) {
            // error thrown from SiteManager constructor
            LogUtils.logException(e, LogUtils.buildMessage("Exception switching apps: "));
            return false;
        }
    }
}
