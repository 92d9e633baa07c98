package app.login.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertController;

import b.a.k.x;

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
public class ChoiceDialogFragment extends x  implements ListView.OnItemClickListener {
    /**
     * Also used as the bundle key for the choice strings.
     */
    public static final String TAG = ChoiceDialogFragment.class.getSimpleName();

    /**
     * Plain string adapter for the choice list; the layout id is passed in by the caller.
     */
    public class ChoiceAdapter extends ArrayAdapter<String> {

        public ChoiceAdapter(Context context, int simple_selectable_list_item,
                             String[] objects) {
            super(context, simple_selectable_list_item, objects);
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // Sets the dialog flag before the theme is applied.
        D = true;
        a(0, StyleIds.AppTheme);
    }

    @Override
    public Dialog g(Bundle savedInstanceState) {
        super.g(savedInstanceState);
        // Arguments are optional; without them the list has no adapter and the dialog has no title
        // or message.
        final Bundle args = this.h_2;
        View contentView = LayoutInflater.from(h()).inflate(LayoutRes.fragment_simple_dialog, null, false);
        final ListView listView = contentView.findViewById(ViewIds.dlg_choices);
        b.l.a.f_2 hostActivity = e();
        // Falls back to the application's current activity when the fragment is not attached yet.
        if (hostActivity == null) {
            hostActivity = KurogoApplication.instance.getCurrentActivity();
        }
        String[] choiceStrings = null;
        String title = null;
        String message = null;
        if (args != null) {
            choiceStrings = args.getStringArray(TAG);
            listView.setAdapter(new ChoiceAdapter(h(),
                    android.R.layout.simple_selectable_list_item, choiceStrings));

            title = args.getString("title");
            message = args.getString("message");
        }

        String finalTitle = title;
        String finalMessage = message;

        listView.setOnItemClickListener(this);

        // title, message, cancelable and the custom content view
        b.a.k.l.a_2 builder;
        // Both branches set the same options; the title is set only when the arguments provide
        // one.
        if (finalTitle != null) {
            builder = new b.a.k.l.a_2(hostActivity);
            AlertController.b_2 params = builder.a;
            params.f = finalTitle;
            params.h = finalMessage;
            // The dialog is cancelable, and the list view is the custom content with zero spacing.
            params.r = true;
            params.z = contentView;
            params.y = 0;
            params.E = false;
        } else {
            builder = new b.a.k.l.a_2(hostActivity);
            AlertController.b_2 params = builder.a;
            params.h = finalMessage;
            params.r = true;
            params.z = contentView;
            params.y = 0;
            params.E = false;
        }

        // Create the AlertDialog object and return it
        return builder.a();
    }

    @Override
    public void onItemClick(final AdapterView<?> av, final View v, final int pos, final long id) {
        // The clicked position is reported to the caller as "button" through the callback id in
        // the arguments.
        final JSONObject response = new JSONObject();
        try {
            response.put("button", pos);
            // The host is cast to ModuleActivity, so this dialog must be hosted by one for the
            // callback to be sent.
            if (e() != null) {
                if (h_2 != null) {
                    ((ModuleActivity) e()).sendNativeApiCallback(h_2.getInt("statusCallback"), response, null);
                }
            }
            // Dismissal sits inside the try, so a JSON failure leaves the dialog open.
            d(false);
        } catch (JSONException e) {
            // ignored
        }
    }
}
