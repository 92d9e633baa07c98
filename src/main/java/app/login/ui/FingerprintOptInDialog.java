/*
 * Asks the user after a login whether to keep it for later, and words the question for fingerprint
 * when the device supports it. getInstance packs the authority, token API and return URL into the
 * arguments. A yes starts the encrypt service with the authority and token API. Closing the dialog
 * reports the return URL to the listener held in callbackRef.
 */
package app.login.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.resources.ids.StringIds;
import app.net.LoginHandler;
import app.site.SiteManager;

import java.lang.ref.WeakReference;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class FingerprintOptInDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final String logTag = FingerprintOptInDialog.class.getSimpleName();

    /**
     * Static and weak: it must be set before the dialog is dismissed, since onDismiss reads it,
     * and it does not keep the listener alive.
     */
    public static WeakReference<LoginHandler.LoginListener> callbackRef;

    /**
     * Makes the dialog for a login that gave a token API: the authority goes under logTag, the
     * token API under "loginTokenAPI" and the URL to go on to under "returnURL".
     */
    public static FingerprintOptInDialog getInstance(String authority, String tokenApi, String returnUrl) {
        Bundle args = new Bundle();
        args.putString(logTag, authority);
        args.putString("loginTokenAPI", tokenApi);
        args.putString("returnURL", returnUrl);
        FingerprintOptInDialog dialog = new FingerprintOptInDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds a storage key by plain concatenation with the home site's host, e.g. s "auth" and
     * host "h" give "authh"; LoginFragment builds the same key to remove stored entries.
     */
    public static String appendHost(String s) {
        return s + Uri.parse(SiteManager.homeUrl).getHost();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so the pending arguments and
        // dialog survive a rotation.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        int title;
        int prompt;

        // Only the title and prompt change with fingerprint support; the buttons act the same
        // either way.
        if (FingerprintDialogFragment.isFingerprintAvailable(getContext())) {
            title = StringIds.fingerprint_optin_title;
            prompt = StringIds.fprint_optin_prompt;
        } else {
            title = StringIds.opt_title;
            prompt = StringIds.opt_body;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(prompt);
        builder.setCancelable(true);
        builder.setNegativeButton(StringIds.no, this);
        builder.setPositiveButton(StringIds.yes, this);
        builder.setOnDismissListener(this);
        return builder.create();


    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                Bundle args = getArguments();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The authority is read from the arguments under the class name key, with the
                    // token API under "loginTokenAPI".
                    getContext().startService(EncryptServiceV23.createStartIntent(getContext(), args.getString(logTag), args.getString("loginTokenAPI")));
                } else {
                    getContext().startService(EncryptService.createIntent(getContext(), args.getString(logTag), args.getString("loginTokenAPI")));
                }
                // Both buttons dismiss the dialog, which runs onDismiss and its callback.
                dismiss();

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismiss step (it dismisses the fragment unless its view is gone).
        super.onDismiss(dialog);

        if (callbackRef.get() != null) {
            // The true passed here is fixed, so the listener is told the login succeeded whether
            // the user chose yes or no.
            callbackRef.get().onLoginResult(getArguments().getString("returnURL"), true);
        } else {
            Log.e(logTag, "calling object is null");
        }
    }


}
