/*
 * Keeps preference values in static volatile fields and moves them to and from three kinds of
 * SharedPreferences files, all named from the package name. The files are a global one, an
 * app-wide one tied to the app ID, and one per site ID. The app ID comes from the host and port of
 * the app URL, so getAppUrl feeds getAppId, which picks the app-wide file. Changing the app URL
 * therefore switches which app-wide file is read and written. Setters update the cached field and
 * then persist with apply(). Getters fill null fields lazily from storage or from
 * KurogoApplication.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.resources.ids.StringIds;
import app.dialogs.UrlUtils;
import app.dialogs.VersionUtils;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

import app.util.LogUtils;

/**
 * This class caches the SharedPreferences values into static variables.
 */
public class AppPrefs {
    /**
     * Each of these stays null until a setter or lazy getter fills it; volatile makes a write from
     * one thread visible to readers on others.
     */
    public static volatile String packageName;
    public static volatile String userAgent;
    public static volatile String appUrl;
    public static volatile String lastAppVersion;
    public static volatile String rootServer;
    public static volatile String useLegacyNavigation;
    public static volatile String supportsExternalLinkAnalytics;
    public static volatile String siteIdsList;

    public static String sizeClass; // "small" or "large", determined by the screen layout

    public enum ScreenType {
        HANDSET,
        TABLET
    }

    public static String getAppName() {
        Resources resources = KurogoApplication.instance.getResources();
        return resources.getString(StringIds.app_name);
    }

    /**
     * Returns null when there is no app URL or parsing throws; a null ID makes getAppPrefs return
     * null, which turns saveAppString into a no-op.
     */
    public static String getAppId() {
        String appId = null;
        try {
            if (getAppUrl() != null) {
                // Colons become dashes, so a host-with-port result of host:8080 gives the ID
                // host-8080, which then ends the app-wide preference file name.
                appId = "" + UrlUtils.getHostWithPort(Uri.parse(getAppUrl())).replace(':', '-');
            }
        } catch (Exception e) {
            LogUtils.logError(e, LogUtils.startLog("Error getting ID for app: "));
        }
        return appId;
    }

    /**
     * Null or empty input is ignored, so the previous URL and its app-wide file stay in effect.
     */
    public static void setAppUrl(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        appUrl = value;
        // Stored globally rather than app-wide, because the app-wide file name is itself derived
        // from this URL through getAppId.
        saveGlobalString("LastAppUrl", appUrl);
    }

    /**
     * Persisted in the app-wide file, so the value belongs to the current app ID and is not
     * written when there is no app ID.
     */
    public static void setRootServer(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        rootServer = value;
        saveAppString("LastRootServer", rootServer);
    }

    public static void setSupportsExternalLinkAnalytics(String value) {
        // Repeating the current value returns before logging or saving.
        if (value == null || value.equals(supportsExternalLinkAnalytics)) {
            return; // don't process if new value is same as existing value
        }

        supportsExternalLinkAnalytics = value;
        LogUtils.logMessage("Set supports external link analytics flag to: ", supportsExternalLinkAnalytics);

        // Only a value that Boolean.valueOf reads as true is saved; a later change to false
        // updates the field but leaves the saved value as it was.
        if (Boolean.valueOf(supportsExternalLinkAnalytics)) {
            saveAppString("SupportsExternalLinkAnalytics", supportsExternalLinkAnalytics);
        }
    }

    public static void setUseLegacyNavigation(String value) {
        if (value == null) {
            return;
        }

        useLegacyNavigation = value;

        // Anything Boolean.valueOf does not read as true (such as "false" or "yes") is saved;
        // "true" only updates the field.
        if (!Boolean.valueOf(useLegacyNavigation)) {
            saveAppString("UseLegacyNavigation", useLegacyNavigation);
        }
    }

    /**
     * Lookup order is the cached field, then the global LastAppUrl entry, then the URL from
     * KurogoApplication; whichever is found is cached.
     */
    public static String getAppUrl() {
        if (appUrl == null) {
            appUrl = getGlobalString("LastAppUrl", null);
            if (appUrl == null) {
                appUrl = KurogoApplication.getKurogoUrl();
            }
        }

        return appUrl;
    }

    /**
     * Built once and cached, so later changes to screen size or app version are not reflected
     * until the field is cleared.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            KurogoApplication app = KurogoApplication.instance;
            if (sizeClass == null) {
                Configuration config = app.getResources().getConfiguration();
                ScreenType screenClass;
                // The size values 1 to 3 share no bit with the xlarge value 4, so only an xlarge
                // screen layout counts as a tablet here.
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0)
                {
                    screenClass = ScreenType.TABLET;
                }
                else
                {
                    screenClass = ScreenType.HANDSET;
                }

                switch(screenClass)
                {
                    case HANDSET:
                        sizeClass = "small";
                        break;
                    case TABLET:
                        sizeClass = "large";
                        break;
                    default:
                        break;
                }
            }

            String deviceType = sizeClass.equals("large") ? "Kurogo Android Tablet" : "Kurogo Android";
            // The final string reads like: base agent, KurogoVersion/2.11, the device type in
            // parentheses, KurogoOSVersion/release, KurogoAppVersion/versionName and the package
            // name in parentheses.
            String prefix = app.getUserAgent() + " KurogoVersion/2.11"
                + " (" + deviceType + ")" + " KurogoOSVersion/" + Build.VERSION.RELEASE
                + " KurogoAppVersion/";
            PackageManager packageManager = KurogoApplication.instance.getPackageManager();
            String appVersion = "Unknown";
            try {
                appVersion = packageManager.getPackageInfo(KurogoApplication.instance.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // keep "Unknown" as the app version
            }
            userAgent = prefix + appVersion + " (" + getAppPackage() + ")";
        }

        return userAgent;
    }

    /**
     * With the field unset, a missing or true saved value returns true without caching anything;
     * otherwise the saved value is cached and the last line negates it.
     */
    public static boolean isLegacyNavigation() {
        if (useLegacyNavigation == null) {
            String useLegacyPref = AppPrefs.getAppString("UseLegacyNavigation", null);
            if (useLegacyPref == null || Boolean.valueOf(useLegacyPref)) {
                return true;
            } else {
                LogUtils.logMessage("mUseLegacyNavigationAPI is null, using saved preference: ", useLegacyPref);
                useLegacyNavigation = useLegacyPref;
            }
        }

        return !Boolean.valueOf(useLegacyNavigation);
    }

    /**
     * Stores the given version and sets the navigation flag from its comparison with 2.12.9.
     */
    public static void setAppVersion(String value) {
        if (value == null || value.equals(lastAppVersion)) {
            return; // don't process if new value is same as existing value
        }

        lastAppVersion = value;

        // The result only feeds the flag below; the built log string is discarded.
        int compareResult = VersionUtils.compareVersions("2.12.9", lastAppVersion);
        LogUtils.startLog("Version compare result (2.12.9 vs ").append(lastAppVersion).append("): ")
            .append(compareResult).toString();

        // A result of zero or more stores "false" through setUseLegacyNavigation, which saves it;
        // any negative result stores "true" in memory only.
        if (compareResult >= 0) {
            setUseLegacyNavigation(String.valueOf(false));
        } else {
            setUseLegacyNavigation(String.valueOf(true));
        }
    }

    /**
     * Gets the saved site list as a JSON object.
     */
    public static JSONObject getSiteIdsJson() {
        // Returns null when no list was ever saved and an empty object when the saved text fails
        // to parse; the raw text is cached after the first read.
        JSONObject json = null;
        if (siteIdsList == null) {
            siteIdsList = getAppString("SiteIdsList", null);
        }

        try {
            if (siteIdsList != null) {
                json = new JSONObject(siteIdsList);
            }
        } catch (Exception e) {
            json = new JSONObject();
            LogUtils.logError(e, LogUtils.startLog("getSiteListAsJSON Exception: "));
        }

        return json;
    }

    /**
     * Save a string to persistent app-wide storage.
     */
    public static void saveAppString(String key, String value) {
        // Does nothing when there is no app ID, since getAppPrefs then returns null.
        SharedPreferences appSettings = getAppPrefs();

        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            // Save values into app-wide storage as key-value pairs.
            editor.putString(key, value);
            // apply() writes asynchronously, so the value is visible to readers of the same
            // preferences at once but may reach disk later.
            editor.apply();
        }
    }

    /**
     * Save a string to persistent global storage.
     */
    public static void saveGlobalString(String key, String value) {
        SharedPreferences globalSettings = getGlobalPrefs();

        if (globalSettings != null) {
            SharedPreferences.Editor editor = globalSettings.edit();
            // Save values into global storage as key-value pairs.
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Save a boolean to persistent global storage.
     */
    public static void saveGlobalBoolean(String key, boolean value) {
        SharedPreferences globalSettings = getGlobalPrefs();

        if (globalSettings != null) {
            SharedPreferences.Editor editor = globalSettings.edit();
            // Save values into global storage as key-value pairs.
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * Get a saved string from persistent global storage, pass in a default value as an argument.
     */
    public static String getGlobalString(String key, String defValue) {
        SharedPreferences globalSettings = getGlobalPrefs();
        String stringVal;
        if (globalSettings != null) {
            stringVal = globalSettings.getString(key, null);
            if (stringVal != null) {
                String message = "Load from persistent global storage: | Key: " +
                        key + " | Value: " + stringVal;
            } else {
                stringVal = defValue;
            }
        } else {
            stringVal = defValue;
        }

        return stringVal;
    }

    /**
     * Get a saved string from persistent app-wide storage, pass in a default value as an argument.
     */
    public static String getAppString(String key, String defValue) {
        // Builds the same file name as getAppPrefs, so for a non-null app ID reads here meet
        // writes from saveAppString.
        String appSettingsName = getAppPackage() + ".AppPrefs." + getAppId();
        SharedPreferences appSettings = KurogoApplication.instance.getSharedPreferences(appSettingsName, Context.MODE_PRIVATE);
        String stringVal;
        if (appSettings != null) {
            stringVal = appSettings.getString(key, defValue);
        } else {
            stringVal = defValue;
        }

        return stringVal;
    }

    /**
     * Get saved boolean from persistent global storage.
     */
    public static boolean getGlobalBoolean(String key, boolean defValue) {
        SharedPreferences globalSettings = getGlobalPrefs();
        boolean boolVal;
        if (globalSettings != null) {
            boolVal = globalSettings.getBoolean(key, defValue);
        } else {
            boolVal = defValue;
        }
        return boolVal;
    }

    /**
     * Get SharedPreferences object containing global preferences.
     */
    public static SharedPreferences getGlobalPrefs() {
        String globalSettings = getAppPackage() + ".GlobalPrefs";
        return KurogoApplication.instance.getSharedPreferences(globalSettings, Context.MODE_PRIVATE);
    }

    /**
     * Get SharedPreferences object containing app preferences, or null when there is no app ID.
     */
    public static SharedPreferences getAppPrefs() {
        // getAppId is called twice, and each call parses the app URL again.
        if (getAppId() != null) {
            String appSettings = getAppPackage() + ".AppPrefs." + getAppId();
            return KurogoApplication.instance.getSharedPreferences(appSettings, Context.MODE_PRIVATE);
        }

        return null;
    }

    /**
     * Get SharedPreferences object containing site preferences.
     */
    public static SharedPreferences getSitePrefs(String siteId) {
        // Each site ID gets its own file, so site settings never mix across sites.
        String sitePrefs = getAppPackage() + ".SitePrefs." + siteId;
        return KurogoApplication.instance.getSharedPreferences(sitePrefs, Context.MODE_PRIVATE);
    }

    public static String getAppPackage() {
        // Cached after the first call; the package name does not change while the process runs.
        if (packageName == null) {
            packageName = KurogoApplication.instance.getPackageName();
        }

        return packageName;
    }
}
