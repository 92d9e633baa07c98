/*
 * Turns an /alert or /action bridge request into a native dialog and reports the tapped button
 * back to the page through the activity's native API callback. execute reads title, message,
 * cancel, destructive and comma separated other button titles from the query, then picks one of
 * two paths. A ChoiceDialogFragment is used when there are several other buttons and a message;
 * otherwise an AlertDialog is built whose buttons use DialogButtonListener or an inline list
 * listener.
 */
package webbridge.command;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.AlertDialogs;
import app.login.ui.ChoiceDialogFragment;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a command that opens the appropriate native UI for handling an
 * alert or an action sheet.
 */
public class AlertCommand extends NativeCommand {

    public AlertCommand(KgoUrlRef bridge, ModuleActivity parent) {
        super(bridge, parent);
    }

    @Override
    public void execute() {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("e.a.z.c", "chrome client activity reference is null");
            return;
        }

        if (command.equals("/alert") || command.equals("/action")) {
            // An absent or empty cancelButtonTitle falls back to the platform's localized Cancel
            // string.
            String cancelButtonTitle = "";
            if (!TextUtils.isEmpty(bridge.getQueryParam("cancelButtonTitle"))) {
                cancelButtonTitle = bridge.getQueryParam("cancelButtonTitle");
            } else {
                cancelButtonTitle = activity.getString(android.R.string.cancel);
            }

            String title = bridge.getQueryParam("title");
            String message = bridge.getQueryParam("message");
            String otherButtonTitles = bridge.getQueryParam("otherButtonTitles");

            String[] otherButtonTitlesList = null;
            if (!TextUtils.isEmpty(otherButtonTitles)) {
                otherButtonTitlesList = otherButtonTitles.split(",");
            }

            // The count stays -1 when no titles are given; split drops trailing empty pieces, so
            // "A," counts 1 and "," counts none.
            int otherButtonCount = -1;
            if (otherButtonTitlesList != null && otherButtonTitlesList.length > 0) {
                otherButtonCount = otherButtonTitlesList.length;
            }

            // Two or more other buttons plus a message go to the fragment; for "A,B" the choices
            // become A, B and then the cancel title last.
            if (otherButtonCount > 1 && !TextUtils.isEmpty(message)) {

                String[] items = new String[otherButtonTitlesList.length + 1];
                for (int i = 0; i < otherButtonTitlesList.length; i++) {
                    items[i] = otherButtonTitlesList[i];
                }
                items[otherButtonTitlesList.length] = cancelButtonTitle;

                int statusCallback = callbackId;

                // Use a DialogFragment
                ChoiceDialogFragment df = new ChoiceDialogFragment();
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(title)) {
                    args.putString("title", title);
                }
                args.putString("message", message);
                args.putStringArray(ChoiceDialogFragment.TAG, items);
                args.putInt("statusCallback", statusCallback);
                df.setArguments(args);
                df.show(activity.getSupportFragmentManager(), ChoiceDialogFragment.TAG);

            } else {
                // Show an AlertDialog
                AlertDialog.Builder builder = otherButtonCount > 1 ? new AlertDialog.Builder(activity).setTitle(title) : AlertDialogs.createAlertBuilder(activity, title, message);

                // set the cancel button
                DialogButtonListener cancelButtonListener = new DialogButtonListener(
                        this, "button", cancelButtonTitle, activity);
                // Several other buttons reach this branch only with an empty message, so that
                // builder carries just the title and the list; otherwise the shared alert builder
                // adds title and message. Cancel reports {"button": cancel title}.
                builder.setNegativeButton(cancelButtonTitle, cancelButtonListener);

                boolean destructiveButtonSet = false;

                // A destructive button takes the positive slot and reports "destructive", which
                // pushes a single other button to the neutral slot below.
                if (!TextUtils.isEmpty(bridge.getQueryParam("destructiveButtonTitle"))) {
                    destructiveButtonSet = true;

                    String destructiveButtonTitle = bridge.getQueryParam("destructiveButtonTitle");
                    DialogButtonListener destructiveButtonListener =
                            new DialogButtonListener(this, "button", "destructive", activity);
                    builder.setPositiveButton(destructiveButtonTitle, destructiveButtonListener);
                }

                if (otherButtonCount > 1) {
                    // List rows report their zero based index as a number, e.g. 1 for the second
                    // title, and the dialog is dismissed after the callback is sent.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject nativeApiData = new JSONObject();
                            try {
                                nativeApiData.put("button", which);
                                activity.sendNativeApiCallback(callbackId, nativeApiData, null);
                                dialog.dismiss();
                            } catch (JSONException e) {

                            }
                        }
                    };
                    builder.setItems(otherButtonTitlesList, listener);
                } else if (otherButtonCount == 1) {
                    // A single other button reports the string "0" rather than a number, on the
                    // positive slot unless the destructive button already holds it.
                    if (!destructiveButtonSet) {
                        String buttonTitle = otherButtonTitlesList[0];
                        DialogButtonListener positiveButtonListener =
                                new DialogButtonListener(this, "button", "0", activity);
                        builder.setPositiveButton(buttonTitle, positiveButtonListener);
                    } else {
                        String buttonTitle = otherButtonTitlesList[0];
                        DialogButtonListener neutralButtonListener =
                                new DialogButtonListener(this, "button", "0", activity);
                        builder.setNeutralButton(buttonTitle, neutralButtonListener);
                    }

                }
                AlertDialog d = builder.create();
                d.show();
            }
        } else {
            // Any other path gets no dialog and no callback, only this log line.
            Log.e("e.a.z.c", "bad parameters for dialog webbridge: " + command);
        }
    }
}
