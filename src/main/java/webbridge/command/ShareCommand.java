package webbridge.command;

import android.content.Intent;
import android.util.Log;

import app.resources.ids.StringIds;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a command that opens the appropriate native UI for sharing a message.
 * The content consists of:
 * <ul>
 * <li>Subject - shareTitle field in the nativeAPI json payload.
 * <li>Message - shareURL field in the nativeAPI json payload.
 * </ul>
 */
public class ShareCommand extends NativeCommand {
    public ShareCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("i", "web bridge activity reference is null");
            return;
        }

        // Source data behind the webbridges
        JSONObject nativeApiData = null;
        // Use the nativeAPI key in the params for extracting the JSON data to
        // fill in the share sheet
        try {
            // Extract the nativeAPI parameter and JSON-ify it
            String payload = bridge.getQueryParam("_nativeAPI");
            nativeApiData = payload == null ? null : new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Are we missing the module payload input?
        if (nativeApiData == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // A key holding JSON null is skipped, so the text "null" is never shared.
        if (!nativeApiData.isNull("shareTitle")
                && nativeApiData.optString("shareTitle", null) != null) {
            String subject = nativeApiData.optString("shareTitle", null);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TITLE, subject);
        }

        if (!nativeApiData.isNull("shareURL")
                && nativeApiData.optString("shareURL", null) != null) {
            intent.putExtra(Intent.EXTRA_TEXT, nativeApiData.optString("shareURL", null));
        }

        // The chooser title is the title parameter when given, otherwise the default share title.
        // Request code 9 routes the result back to onResult.
        activity.startHandlerActivity(
                Intent.createChooser(
                        intent,
                        bridge.getQueryParam("title") != null ?
                                bridge.getQueryParam("title") :
                                activity.getResources().getString(StringIds.share_dialog_title)
                ), this, 9
        );
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("i", "chrome client activity reference is null");
            return;
        }
        // The toolbar is tagged so the page refreshes after sharing.
        activity.getToolbar().setTag(StringIds.refresh, true);
        activity.sendNativeApiCallback(callbackId, null, null);
    }
}
