/*
 * Sends one fixed key and value to the page as the native API payload when a dialog button is
 * tapped, using the owning AlertCommand's callback id, then closes the dialog.
 */
package webbridge.command;

import android.content.DialogInterface;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogButtonListener implements DialogInterface.OnClickListener {

    public final AlertCommand owner;
    public final String key;
    public final String value;
    public final ModuleActivity activity;

    public DialogButtonListener(AlertCommand owner, String key, String value,
            ModuleActivity activity) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            JSONObject nativeApiData = new JSONObject();
            // The payload holds just this pair, e.g. {"button": "destructive"}; the tapped
            // button's index is not used.
            nativeApiData.put(key, value);
            activity.sendNativeApiCallback(owner.callbackId, nativeApiData, null);
            dialog.dismiss();
        } catch (JSONException e) {
        }
    }
}
