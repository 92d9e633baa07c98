package app.login.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertController;

import b.a.k.x;

import app.resources.ids.StringIds;
import app.net.LoginHandler;
import app.site.SiteManager;

import java.lang.ref.WeakReference;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * Asks whether to save login credentials for fingerprint or device-lock unlock, and always reports
 * the login result when dismissed.
 */
public class FingerprintOptInDialog extends x implements DialogInterface.OnClickListener {

    public static final String logTag = FingerprintOptInDialog.class.getSimpleName();

    public static WeakReference<LoginHandler.LoginListener> callbackRef;

    public static String appendHost(String s) {
        // Gives "authority + host", so a key only applies to the current site; a null homeUrl
        // makes parsing fail.
        return s + Uri.parse(SiteManager.homeUrl).getHost();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        D = true;
        a(0, a0);
    }

    @Override
    public Dialog g(Bundle savedInstanceState) {
        super.g(savedInstanceState);

        int title;
        int prompt;

        if (FingerprintDialogFragment.isFingerprintAvailable(h())) {
            title = StringIds.fingerprint_optin_title;
            prompt = StringIds.fprint_optin_prompt;
        } else {
            title = StringIds.opt_title;
            prompt = StringIds.opt_body;
        }

        b.a.k.l.a_2 builder = new b.a.k.l.a_2(e());
        builder.a(title);
        AlertController.b_2 params = builder.a;
        params.h = params.a.getText(prompt);
        builder.a.r = true;
        builder.a(StringIds.no, this);
        builder.b(StringIds.yes, this);
        builder.a.t = this;
        return builder.a();


    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                Bundle args = h_2;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The credential is read from the arguments under the class name key, with the
                    // token API under "loginTokenAPI".
                    h().startService(EncryptServiceV23.createStartIntent(h(), args.getString(logTag), args.getString("loginTokenAPI")));
                } else {
                    h().startService(EncryptService.createIntent(h(), args.getString(logTag), args.getString("loginTokenAPI")));
                }
                d(false);

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                d(false);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs the dismiss step unless f0 shows it has already been done by a button.
        if (!f0) {
            d(true);
        }

        // The result is reported on every dismiss, yes or no, so the login flow goes on either
        // way.
        if (callbackRef.get() != null) {
            callbackRef.get().onLoginResult(h_2.getString("returnURL"), true);
        } else {
            Log.e(logTag, "calling object is null");
        }
    }


}
