/*
 * Registers or unregisters this device with the site's messaging module; the request type is also
 * the URL tag. The constructor always adds platform=android. For register it also adds the stored
 * token and the package name, and it adds device_id and pass_key whenever a previous registration
 * saved them. It clears registrationEnabled when the module id or the token is missing. When only
 * the token is missing, it asks Firebase for one, saves it on success and sends a fresh register
 * request. send checks the stored values again before passing to BaseRequest, and accept saves the
 * returned ids or forgets the module id.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.core.AppPrefs;
import app.site.SiteManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Subclass of fetch request that register with push server
 */
public class PushRegistrationRequest extends BaseRequest implements ResponseParser.NodeHandler
{
    /**
     * Only "register" and "unregister" are handled; for other values send relies on
     * registrationEnabled alone and accept returns false.
     */
    public String requestType;
    /**
     * Cleared by the constructor when a needed value is missing; send checks it first.
     */
    public boolean registrationEnabled = true;

    public PushRegistrationRequest(Context context, String type) {
        // A null module id is appended as the text null, but registrationEnabled is then cleared
        // below, so nothing is sent.
        super(SiteManager.getMessagingModuleId(), type);
        this.requestType = type;

        /* add query parameters */
        Map<String, List<String>> params = new HashMap<String, List<String>>();

        List<String> valueList = new ArrayList<String>();
        valueList.add("android");
        params.put("platform", valueList);

        if (this.requestType.equals("register")) {
            valueList = new ArrayList<String>();
            // May be null here; that case disables registration further down.
            valueList.add(AppPrefs.getGlobalString("notifications.gcm.token", null));
            params.put("device_token", valueList);

            valueList = new ArrayList<String>();
            valueList.add(context.getPackageName());
            params.put("app_id", valueList);
        }

        // passKey and deviceId will be not null if registration was done before
        String deviceId = AppPrefs.getGlobalString("notifications.device_id", null);
        // TextUtils.isEmpty treats null and "" alike, so neither adds the parameter.
        if (!TextUtils.isEmpty(deviceId)) {
            valueList = new ArrayList<String>();
            valueList.add(deviceId);
            params.put("device_id", valueList);
        }
        String passKey = AppPrefs.getGlobalString("notifications.pass_key", null);
        if (!TextUtils.isEmpty(passKey)) {
            valueList = new ArrayList<String>();
            valueList.add(passKey);
            params.put("pass_key", valueList);
        }

        addQueryParams(params);

        // set registrationEnabled to false to block sending of registration request
        // if no module id or token
        if (SiteManager.getMessagingModuleId() == null) {
            this.registrationEnabled = false;
        } else if (AppPrefs.getGlobalString("notifications.gcm.token", null) == null) {
            this.registrationEnabled = false;
            KurogoApplication app = KurogoApplication.instance;
            if (app != null) {
                FirebaseApp apiClient = app.getGcmClient();
                if (apiClient != null) {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(apiClient);
                    if (instanceId != null) {
                        AppCompatActivity currentActivity = app.getCurrentActivity();
                        // The listener is bound to the current activity, and the Tasks API removes
                        // it when that activity stops; a token arriving later is then not saved by
                        // this path.
                        if ( currentActivity != null ) {
                            // once the token arrives, store it and register again
                            instanceId.getInstanceId().addOnSuccessListener(currentActivity, new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceId) {
                                    AppPrefs.saveGlobalString("notifications.gcm.token", instanceId.getToken());
                                    PushRegistrationRequest registerRequest =
                                            new PushRegistrationRequest(app, "register");
                                    registerRequest.send();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean accept(JsonNode node)
    {
        boolean result = false;
        switch (requestType) {
            case "register":
                JsonNode idNode = node.get("device_id");
                String deviceId = null;
                // A missing field and a JSON null both leave the value null.
                if ((idNode != null) && !idNode.isNull()) {
                    deviceId = idNode.asText();
                }
                idNode = node.get("pass_key");
                String passKey = null;
                if ((idNode != null) && !idNode.isNull()) {
                    passKey = idNode.asText();
                }

                // Both values are required; if either is missing, neither is saved.
                if ((deviceId != null) && (passKey != null)) {
                    result = true;
                    AppPrefs.saveGlobalString("notifications.device_id", deviceId);
                    AppPrefs.saveGlobalString("notifications.pass_key", passKey);
                } else {
                    // Logs true for whichever value was missing.
                    Log.e("e.a.m.q", "Error with Firebase device ID (" + (deviceId == null) + ") " +
                            "or pass key (" + (passKey == null) + ")");
                }
                break;

            case "unregister":
                // Only a null or empty node counts as success: {} has size 0 and gives true, while
                // {"error":1} gives false.
                result = (node == null) || (node.size() == 0);
                if (result) {
                    // forget the messaging module id
                    SiteManager.removePreference("MessagingModuleId");
                }
                break;
        }

        return result;
    }

    @Override
    public void send()
    {
        // Stored values are read again here because prefs can change between construction and
        // sending.
        boolean sendRequest = registrationEnabled;

        if (sendRequest) {
            switch (requestType) {
                case "register":
                    sendRequest =
                            (AppPrefs.getGlobalString("notifications.gcm.token", null) != null) &&
                                    (SiteManager.getMessagingModuleId() != null);
                    break;

                case "unregister":
                    // Unregistering needs the device_id and pass_key saved by an earlier
                    // successful register.
                    sendRequest =
                            (SiteManager.getMessagingModuleId() != null) &&
                                    (AppPrefs.getGlobalString("notifications.device_id", null) != null) &&
                                    (AppPrefs.getGlobalString("notifications.pass_key", null) != null);
                    if (!sendRequest) {
                        Log.w("e.a.m.q", "dropping " + requestType + " request");
                    }
                    break;
            }
        }

        if (sendRequest) {
            // BaseRequest.send still drops the call if the same URL is already pending.
            super.send();
        }
    }
}
