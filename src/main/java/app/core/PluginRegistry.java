/*
 * Builds an in-memory plugin registry from the app's own manifest and resolves URL references to
 * those plugins. registerPlugins must run first; until then the static maps are empty and every
 * lookup returns null. It keys activity plugins by plugin name and binds each service plugin,
 * keying it by simple class name. Services whose class implements PluginCallback are also kept in
 * listeningServices. resolvePlugin turns a KgoUrlRef into a path request that resolvePluginRequest
 * looks up by first path segment. That lookup checks the version and writes the query parameters
 * into the shared plugin object's extras.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.dialogs.VersionUtils;
import app.plugin.ActivityPlugin;
import app.plugin.Plugin;
import app.plugin.PluginCallback;
import app.plugin.PluginServiceConnection;
import app.plugin.ServicePlugin;
import app.plugin.UrlPathHelper;
import app.url.KgoUrl;
import app.url.KgoUrlRef;

import java.util.Collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import welbemex.kurogo.application.KurogoApplication;

public class PluginRegistry {

    public static HashMap<String, ActivityPlugin> pluginActivities =
            new HashMap<>();
    public static HashMap<String, ServicePlugin> pluginServices =
            new HashMap<>();
    public static HashSet<ServicePlugin> listeningServices =
            new HashSet<>();

    /**
     * Reads activities, services and their meta-data from this app's package; if the package
     * lookup fails, nothing is registered.
     */
    public static void registerPlugins() {
        KurogoApplication app = KurogoApplication.instance;
        PackageManager pm = app.getPackageManager();

        PackageInfo pkgInfo = null;
        try {
            int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA |
                PackageManager.GET_SERVICES;
            pkgInfo = pm.getPackageInfo(app.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("f", e.getMessage());
        }

        if(pkgInfo != null) {
            ActivityInfo[] activities = pkgInfo.activities;
            for (ActivityInfo ai : activities) {
                // A null result means the activity is not a plugin and is skipped. The raw cast is
                // what lets the Plugin-typed result go into the ActivityPlugin map, and a later
                // plugin with the same name replaces the earlier one.
                Plugin p = Plugin.fromActivityInfo(ai);
                if (p != null) {
                    ((HashMap) pluginActivities).put(p.name, p);
                }
            }

            ServiceInfo[] services = pkgInfo.services;
            if (services != null) {
                for (ServiceInfo si : services) {
                    Plugin p = Plugin.fromServiceInfo(si);
                    if (p instanceof ServicePlugin) {
                        ServicePlugin sp = (ServicePlugin) p;
                        // The connection is created once per plugin and reused. BIND_AUTO_CREATE
                        // starts the service if it is not running.
                        if (sp.connection == null) sp.connection = new PluginServiceConnection(sp);
                        Intent intent = new Intent(app, sp.componentClass);
                        app.bindService(intent, sp.connection, Context.BIND_AUTO_CREATE);

                        // Only services whose class implements PluginCallback go into
                        // listeningServices; every service plugin is still bound and mapped.
                        if (PluginCallback.class.isAssignableFrom(p.componentClass)) {
                            listeningServices.add(sp);
                        }
                        pluginServices.put(p.componentClass.getSimpleName(), sp);
                    }
                }
            }
        }
    }

    /**
     * Web and external refs name a plugin through the _kgourl_nativeplugin parameter, while
     * native_plugin refs are the plugin URL itself; every other type yields null.
     */
    public static Plugin resolvePlugin(KgoUrlRef ref) {
        if ("web".equals(ref.getType()) || "external".equals(ref.getType())) {
            String nativePluginRequest = null;
            if (ref.getParams().containsKey("_kgourl_nativeplugin")) {
                List<String> paramValues = ref.getParams().get("_kgourl_nativeplugin");
                Intrinsics.checkParameterIsNotNull(paramValues, "$this$lastOrNull");
                // When the parameter repeats, the last value wins; an empty value list leaves the
                // request null, so no plugin is resolved.
                nativePluginRequest = paramValues.isEmpty() ? null : paramValues.get(paramValues.size() - 1);
            }

            if (nativePluginRequest != null) {
                // The parameter value is URI-decoded before being parsed as a plugin path.
                return resolvePluginRequest(new UrlPathHelper(Uri.decode(nativePluginRequest)));
            }
        } else if ("native_plugin".equals(ref.getType())){
            return resolvePluginRequest(new UrlPathHelper(ref.getUrl()));
        }

        return null;
    }

    /**
     * The plugin name is the first path segment; unknown names and rejected versions both return
     * null.
     */
    public static Plugin resolvePluginRequest(UrlPathHelper pathHelper) {
        String name = pathHelper.getFirstPathSegment();
        ActivityPlugin plugin = pluginActivities.get(name);
        if (plugin != null) {
            KgoUrl url = pathHelper.url;
            if (url == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // Requests without _kgourl_version are treated as version "1".
            String requestVersion = url.hasParam("_kgourl_version")
                    ? pathHelper.url.getQueryParam("_kgourl_version") : "1";

            int comparison = VersionUtils.compareVersions(requestVersion, plugin.version);

            // A comparison result of zero or more accepts the request; a negative result returns
            // null and leaves the plugin's extras untouched.
            if (comparison >= 0) {
                Bundle extras = new Bundle();

                String urlForText = "";
                if (pathHelper.url != null) {
                    String urlString = pathHelper.url.getUrlString();
                    if (urlString != null) {
                        urlForText = urlString;
                    }
                }
                if (!TextUtils.isEmpty(urlForText)) {
                    Map<String, List<String>> params = Collections.emptyMap();
                    if (pathHelper.url != null) {
                        Map<String, List<String>> p = pathHelper.url.getAllParams();
                        if (p != null) {
                            params = p;
                        }
                    }
                    if (!params.isEmpty()) {
                        params = Collections.emptyMap();
                        if (pathHelper.url != null) {
                            Map<String, List<String>> p = pathHelper.url.getAllParams();
                            if (p != null) {
                                params = p;
                            }
                        }

                        // Each query key becomes a string extra holding the value getQueryParam
                        // returns for that key.
                        for (String key : params.keySet()) {
                            Intrinsics.checkParameterIsNotNull(key, "key");
                            String value = pathHelper.url != null ? pathHelper.url.getQueryParam(key) : null;

                            extras.putString(key, value);
                        }

                        // The extras are set on the registry's shared plugin object, so the next
                        // resolve overwrites them; callers must read them before resolving again.
                        plugin.extras = extras;
                        return plugin;
                    }
                }
                // An empty URL string or a URL with no parameters clears any extras left by an
                // earlier request.
                plugin.extras = null;
                return plugin;
            }
        }
        return null;
    }

    /**
     * Uses the same version gate as resolvePluginRequest but leaves the plugin's extras as they
     * are.
     */
    public static Plugin getPluginByName(String name, String version) {
        Plugin plugin = pluginActivities.get(name);
        if (plugin != null) {
            int comparison = VersionUtils.compareVersions(version, plugin.version);
            if (comparison >= 0) {
                return plugin;
            }
        }
        return null;
    }
}
