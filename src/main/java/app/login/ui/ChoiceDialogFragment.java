/*
 * Shows a cancelable alert dialog whose content is a list of strings passed in the fragment
 * arguments, under the key TAG, with optional "title" and "message" strings. When an item is
 * tapped, its position is sent back to the host ModuleActivity as a JSON object through
 * sendNativeApiCallback, using the "statusCallback" int argument as the callback id, and the
 * dialog is dismissed. The fragment instance is retained across configuration changes.
 */
package app.login.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.resources.ids.LayoutRes;
import app.login.StyleIds;
import app.resources.ids.ViewIds;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a dialog with a list of choices.
 */
public class ChoiceDialogFragment extends AppCompatDialogFragment  implements ListView.OnItemClickListener {
    /**
     * Also used as the argument key under which the choice strings are stored.
     */
    public static final String TAG = ChoiceDialogFragment.class.getSimpleName();

    public class ChoiceAdapter extends ArrayAdapter<String> {

        public ChoiceAdapter(Context context, int resource,
                             String[] objects) {
            super(context, resource, objects);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes instead of recreating it.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, StyleIds.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Bundle args = this.getArguments();
        // Inflated without a parent because the AlertDialog hosts the view through setView below.
        View contentView = LayoutInflater.from(getContext()).inflate(LayoutRes.fragment_simple_dialog, null, false);
        final ListView listView = contentView.findViewById(ViewIds.dlg_choices);
        FragmentActivity hostActivity = getActivity();
        // When the fragment is not attached, the application's current activity is used to build
        // the dialog.
        if (hostActivity == null) {
            hostActivity = KurogoApplication.instance.getCurrentActivity();
        }
        String[] choiceStrings = null;
        String title = null;
        String message = null;
        // Without arguments no adapter is set, so the list shows nothing and the title and message
        // stay null.
        if (args != null) {
            choiceStrings = args.getStringArray(TAG);
            listView.setAdapter(new ChoiceAdapter(getContext(),
                    android.R.layout.simple_selectable_list_item, choiceStrings));

            title = args.getString("title");
            message = args.getString("message");
        }

        String finalTitle = title;
        String finalMessage = message;

        listView.setOnItemClickListener(this);

        // title, message, cancelable and the custom content view
        AlertDialog.Builder builder;
        // Both branches set the same message, cancelable flag and content view; only a non-null
        // title adds setTitle.
        if (finalTitle != null) {
            builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(finalTitle);
            builder.setMessage(finalMessage);
            // The dialog is cancelable, and the list view is the custom content.
            builder.setCancelable(true);
            builder.setView(contentView);
        } else {
            builder = new AlertDialog.Builder(hostActivity);
            builder.setMessage(finalMessage);
            builder.setCancelable(true);
            builder.setView(contentView);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onItemClick(final AdapterView<?> av, final View v, final int pos, final long id) {
        final JSONObject response = new JSONObject();
        try {
            // "button" carries the zero-based list position, so tapping the third item sends
            // {"button":2}.
            response.put("button", pos);
            // The callback is sent only while attached and when arguments exist; getInt returns 0
            // if "statusCallback" is absent, and the cast requires the host to be a
            // ModuleActivity.
            if (getActivity() != null) {
                if (getArguments() != null) {
                    ((ModuleActivity) getActivity()).sendNativeApiCallback(getArguments().getInt("statusCallback"), response, null);
                }
            }
            // Sits inside the try, so if put throws, the dialog is not dismissed.
            dismiss();
        } catch (JSONException e) {
            // ignored
        }
    }
}
