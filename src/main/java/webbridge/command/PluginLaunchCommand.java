/*
 * Starts the activity of the plugin named by the command path and version, then turns its activity
 * result into the page's native API callback. execute resolves the plugin the same way as the
 * capabilities command and launches its component class with request code 999. onResult sends the
 * plugin's JSON on success, an error for any other code except a cancel, and an empty answer on
 * cancel.
 */
package webbridge.command;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;

import app.resources.ids.StringIds;
import app.core.PluginRegistry;
import app.dialogs.VersionUtils;
import app.error.NativeError;
import app.error.SimpleError;
import app.plugin.ActivityPlugin;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLaunchCommand extends NativeCommand {

    public PluginLaunchCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("h", "plugin return not processed");
            return;
        }

        // A successful result must carry the plugin's JSON under this extra; without it or with
        // bad JSON the page is answered with an error.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("webbridge.plugin.result_data")) {
            // Bad JSON in the extra is reported as a native error built from the parse exception.
            String json = data.getStringExtra("webbridge.plugin.result_data");
            try {
                JSONObject jso = new JSONObject(json);
                activity.sendNativeApiCallback(callbackId, jso, null);

            } catch (JSONException e) {
                e.printStackTrace();
                activity.sendNativeApiCallback(callbackId, null, NativeError.fromException(e));
            }

        } else if (resultCode != Activity.RESULT_CANCELED) {
            Log.w("h", "Result is not ok, return code: " + resultCode);
            activity.sendNativeApiCallback(callbackId, null,
                    new SimpleError(resultCode, activity.getString(StringIds.error_webbridge), null));

        } else {
            // A cancel answers with neither data nor error.
            activity.sendNativeApiCallback(callbackId, null, null);
        }

    }

    @Override
    public void execute() {

        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("e.a.z.h", "chrome client activity reference is null");
            return;
        }

        String version = "1";
        if (params.containsKey("_kgourl_version")) {
            List<String> vals = params.get("_kgourl_version");
            if (vals != null && !vals.isEmpty()) {
                version = vals.get(vals.size() - 1);
            }
        }

        ActivityPlugin plugin = (ActivityPlugin) PluginRegistry.getPluginByName(
                VersionUtils.trimAffixes(command, "/"), version);

        if (plugin != null) {
            Intent launch = new Intent(activity, plugin.componentClass);
            launch.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launch.putExtra("webbridge.plugin.did_invoke", true);
            activity.startHandlerActivity(launch, this, 999);

        } else {
            // A missing plugin reuses onResult: 404 is neither RESULT_OK (-1) nor RESULT_CANCELED
            // (0), so the page gets a SimpleError with code 404.
            onResult(HttpURLConnection.HTTP_NOT_FOUND, null);
        }
    }
}
