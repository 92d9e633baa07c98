/*
 * Looks up the activity plugin named by the command path and version, then sends the page a JSON
 * object of its capabilities, or a 404 error when no such plugin is registered. Capabilities come
 * from a static supportedCapabilities method on the plugin's component class, found by reflection.
 * A failing lookup or call, or a result that is not a map, yields an empty object.
 */
package webbridge.command;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.PluginRegistry;
import app.dialogs.VersionUtils;
import app.error.SimpleError;
import app.plugin.ActivityPlugin;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCapabilitiesCommand extends NativeCommand {

    public PluginCapabilitiesCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("e.a.z.g", "chrome client activity reference is null");
            return;
        }

        // Version defaults to "1", and a repeated _kgourl_version uses its last value, e.g. 1 then
        // 2 gives "2".
        String pluginVersion = "1";
        if (params.containsKey("_kgourl_version")) {
            List<String> vals = params.get("_kgourl_version");
            if (vals != null && !vals.isEmpty()) {
                pluginVersion = vals.get(vals.size() - 1);
            }
        }

        ActivityPlugin plugin = (ActivityPlugin) PluginRegistry.getPluginByName(
                VersionUtils.trimAffixes(command, "/"), pluginVersion);
        if (plugin != null) {
            Map<String, Object> capabilities = null;
            try {
                Method m = plugin.componentClass.getMethod("supportedCapabilities");
                // Invoking with a null receiver works only for a static method; a missing,
                // non-static or throwing method lands in the catch and gives an empty map.
                Object o = m.invoke(null);
                if (o instanceof Map<?, ?>) {
                    capabilities = (Map<String, Object>) o;
                }
            } catch (Exception e) {
                // Plugin is not defining its own capabilities map,
                // so just return an empty one
                capabilities = new HashMap<String, Object>();
            }

            if (capabilities == null) {
                // If capabilities were null,
                // just return empty capabilities dictionary
                capabilities = new HashMap<String, Object>();
            }

            JSONObject nativeApiData = new JSONObject();

            // Each entry is copied; a value JSONObject rejects, such as a Double NaN, is stored as
            // JSON null and logged.
            for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
                try {
                    nativeApiData.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    try {
                        // If the value was not serializable, set it as null
                        nativeApiData.put(entry.getKey(), JSONObject.NULL);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    Log.e("e.a.z.g", "Capability structure is not valid for key: " + entry.getKey());
                }
            }

            activity.sendNativeApiCallback(callbackId, nativeApiData, null);

        } else {
            // HTTP_NOT_FOUND is reused here as the error code for an unknown plugin.
            activity.sendNativeApiCallback(
                    callbackId,
                    null,
                    new SimpleError(HttpURLConnection.HTTP_NOT_FOUND, "Plugin not found", ""));
        }
    }

}
