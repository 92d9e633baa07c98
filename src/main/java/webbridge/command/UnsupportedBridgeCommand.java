/*
 * Sends the page an unsupported-bridge error with code 0, the localized title and a detail string
 * formatted with the request's full URL; no data goes with it.
 */
package webbridge.command;

import android.content.res.Resources;
import android.util.Log;

import app.resources.ids.StringIds;
import app.error.BasicError;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

public class UnsupportedBridgeCommand extends NativeCommand {

    public UnsupportedBridgeCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("j", "chrome client activity reference is null");
            return;
        }

        Resources res = activity.getResources();

        // The detail resource is a format string that receives the full URL as its argument.
        String failDetail = String.format(
                res.getString(StringIds.error_unsupported_bridge_detail),
                bridge.getFullUrl());

        BasicError unsupportedError = new BasicError(0,
                res.getString(StringIds.error_unsupported_bridge),
                failDetail);

        activity.sendNativeApiCallback(this.callbackId, null, unsupportedError);
    }
}
