package app.login.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.dialogs.AlertDialogs;
import app.net.CredentialAuthenticator;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Dialog that collects credentials for HTTP basic authentication.
 */
public class BasicAuthDialogFragment extends AppCompatDialogFragment {
    public static final String TAG = BasicAuthDialogFragment.class.getSimpleName();

    /**
     * Construct an instance of this fragment to show the user a dialog.
     *
     * @param host  The host shown in the dialog title.
     * @param realm The realm of the challenge.
     */
    public static BasicAuthDialogFragment newInstance(String host, String realm) {
        Bundle bundle = new Bundle();
        bundle.putString("host", host);
        // An empty realm is left out, so the dialog can tell a missing realm from a present one
        // with containsKey.
        if (!TextUtils.isEmpty(realm)) {
            bundle.putString("realm", realm);
        }

        BasicAuthDialogFragment authDialog = new BasicAuthDialogFragment();
        authDialog.setArguments(bundle);

        return authDialog;
    }

    /**
     * The callback this object must invoke to complete the pending basic authentication operation.
     */
    public CredentialAuthenticator.PendingAuth authCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        this.setStyle(STYLE_NORMAL, getTheme());
    }

    /**
     * Get an AlertDialog suitable to be shown to the user to collect manual authentication credentials.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = this.getArguments();
        String host = args.getString("host");
        String realm = (args.containsKey("realm")) ? args.getString("realm") : null;

        // Construct the title for the dialog
        String title;
        if (TextUtils.isEmpty(host)) {
            title = this.getString(StringIds.credentials);
        } else {
            title = this.getString(StringIds.append_credentials) + " " + host;
        }

        // Now setup the extra fields, attach them to the dialog, and return it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        // With a realm, the realm and the title are both set on the builder; without one, only the
        // title is set.
        if (!TextUtils.isEmpty(realm)) {
            builder.setTitle(realm);
            builder.setMessage(title);
        } else {
            builder.setMessage(title);
        }

        final View view = LayoutInflater.from(this.getContext()).inflate(LayoutRes.basic_auth_form, null);
        builder.setView(view);

        final ModuleActivity activity = (ModuleActivity) this.getActivity();

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reloads the current web fragment when it qualifies and its WebView
                // exists, then answers the pending auth with null credentials, so the waiting
                // request always gets a result.
                BaseWebFragment webFragment = activity.getCurrentPageFragment();
                if (webFragment != null) {
                    if (webFragment.isInLayout() || webFragment.isVisible()) {
                        if (webFragment.webView != null) {
                            webFragment.onResume();
                        }
                    }
                }
                CredentialAuthenticator.loginFromDialog(null, null, null, authCallback);
                BasicAuthDialogFragment.this.dismiss();
            }
        });

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText usernameText = (EditText) view.findViewById(ViewIds.basic_auth_username_text);
                EditText passwordText = (EditText) view.findViewById(ViewIds.basic_auth_password_text);

                // Input is trimmed, so entries made only of spaces count as empty and show the
                // credentials toast while the dialog stays open.
                String username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString().trim();

                // Ensure both the username and password have been entered.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    AlertDialogs.showToast(BasicAuthDialogFragment.this.getString(StringIds.credentials), Toast.LENGTH_SHORT);
                } else {
                    // Only non-empty credentials go to the authenticator; the dialog is dismissed
                    // only after it gets them.
                    CredentialAuthenticator.loginFromDialog(activity, username, password, authCallback);
                    BasicAuthDialogFragment.this.dismiss();
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, okListener);

        final AlertDialog alertDialog = builder.create();
        // The dialog's own OK handling would close it even with empty fields, so once shown, OK
        // calls the listener alone.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        final ModuleActivity activity = (ModuleActivity) BasicAuthDialogFragment.this.getActivity();

        // A dismissal that did not pass through the fragment is routed through its own dismiss
        // (unless its view is gone) so its state stays consistent.
        super.onDismiss(dialog);

        // Whatever way the dialog closed, a live activity gets its loader hidden and the current
        // page reloaded when it qualifies.
        if (activity != null && !activity.isFinishing()) {
            activity.setLoaderVisible(false);
            BaseWebFragment webFragment = activity.getCurrentPageFragment();
            if (webFragment != null && webFragment.isVisible()) {
                webFragment.onResume();
            }
        }
    }
}
