/*
 * Opens the contacts app's insert screen prefilled from the bridge query and reports {"added":
 * true} to the page when it returns RESULT_OK. execute fills name, email, phone and job title and
 * starts it with request code 8 through the activity; other result codes send nothing back.
 */
package webbridge.command;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a command that opens the appropriate native UI for adding a
 * contact.
 */
public class ContactCommand extends NativeCommand {

    public ContactCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The activity may be gone by the time the editor returns; the result is then dropped.
            if (activityRef.get() != null) {
                JSONObject nativeApiData = new JSONObject();
                try {
                    nativeApiData.put("added", true);
                    activityRef.get().sendNativeApiCallback(callbackId, nativeApiData, null);
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    public void execute() {

        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("b", "chrome client activity reference is null");
            return;
        }

        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // A full name parameter wins; otherwise first and last names are joined with one space,
        // e.g. "A" and "B" give "A B".
        if(bridge.hasParam("name")){
            i.putExtra(ContactsContract.Intents.Insert.NAME, bridge.getQueryParam("name"));
        }else{
            String firstName = bridge.getQueryParam("firstname");
            String lastName = bridge.getQueryParam("lastname");

            if (firstName != null) {
                if (lastName != null) {
                    i.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
                } else {
                    i.putExtra(ContactsContract.Intents.Insert.NAME, firstName);
                }
            } else {
                // With no first name the last name is used alone, and it is itself null when
                // neither is given.
                i.putExtra(ContactsContract.Intents.Insert.NAME, lastName);
            }
        }

        if(bridge.hasParam("email")){
            i.putExtra(ContactsContract.Intents.Insert.EMAIL, bridge.getQueryParam("email"));
        }

        if(bridge.hasParam("phone")){
            i.putExtra(ContactsContract.Intents.Insert.PHONE, bridge.getQueryParam("phone"));
        }
        
        if(bridge.hasParam("title")){
            i.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, bridge.getQueryParam("title"));
        }

        i.putExtra("finishActivityOnSaveCompleted", true);
        activity.startHandlerActivity(i, this, 8);
    }


}
