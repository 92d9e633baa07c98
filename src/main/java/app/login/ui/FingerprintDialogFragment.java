/*
 * Asks the user to confirm their identity with an enrolled fingerprint, with buttons to switch to
 * password login or to cancel. Listening starts on every resume with a fresh cancellation signal
 * and stops on pause. The callback's results drive showFingerprintSuccess and
 * showFingerprintError, which update the icon and status text. Success ends with an animation
 * whose listener opens login for the "url" argument and dismisses the dialog. Cancelling goes to a
 * pending URL or the argument URL's navigation parent, while the password button opens a login
 * fragment or a login activity for that URL.
 */
package app.login.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import app.resources.ids.ColorIds;
import app.core.DrawableIds;
import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.dialogs.LoginUtils;
import app.navigation.UrlRouter;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * <p>A Dialog Fragment, which activates the fingerprint sensor to authenticate the current user.</p>
 * <p>The dialog also lets the user either type in the password manually or cancel the current flow.</p>
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = FingerprintDialogFragment.class.getSimpleName();
    /**
     * Created on each resume and cancelled on pause; onPause relies on a resume having created it.
     */
    public CancellationSignal cancelSignal;
    /**
     * statusText and fingerprintIcon are set in onCreateDialog and updated by the static show
     * methods.
     */
    public TextView statusText;
    public ImageView fingerprintIcon;

    /**
     * Returns true only on API 23 or later, with fingerprint hardware and at least one enrolled
     * fingerprint. The hardware check short-circuits, so enrollment is queried only when hardware
     * exists.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat hardwareManager;
        boolean hardwareDetected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (hardwareManager = FingerprintManagerCompat.from(context)) != null
                && hardwareManager.isHardwareDetected();
        if (!hardwareDetected) {
            return false;
        }
        FingerprintManagerCompat enrolledManager;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (enrolledManager = FingerprintManagerCompat.from(context)) != null
                && enrolledManager.hasEnrolledFingerprints();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the views' fields and the signal stay with the
        // same fragment instance.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintAuthCallback fingerprintAuthCallback = new FingerprintAuthCallback();
        // A fresh signal on each resume, since the previous one was cancelled on pause and a
        // cancelled signal stays cancelled.
        cancelSignal = new CancellationSignal();
        if (getContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManagerCompat manager = FingerprintManagerCompat.from(getContext());
                if (manager != null) {
                    // No crypto object, no flags and no handler are passed; results arrive through
                    // FingerprintAuthCallback.
                    manager.authenticate(null, 0, cancelSignal, fingerprintAuthCallback, null);
                }
            }
        }
        Dialog dialog = getDialog();
        // Cancelling, including the cancel button, first tries a pending URL when the toolbar
        // carries the login loader tag; only if that opens nothing does it fall back to the
        // argument URL.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ModuleActivity activity = (ModuleActivity) getActivity();
                if (activity != null) {
                    if (activity.getToolbar().getTag(ViewIds.loginLoader) != null) {
                        if (UrlRouter.openPendingUrl(activity)) {
                            return;
                        }
                    }
                    Bundle args = getArguments();
                    if (args != null) {
                        KgoUrlRef returnURL = KgoUrlCreator.INSTANCE.create(args.getString("url"));
                        // The pending-login flag is cleared before navigating. If the argument URL
                        // does not parse, the activity goes back instead. A URL with no navigation
                        // parent leads to no navigation.
                        UrlRouter.loginPending = false;
                        if (returnURL != null) {
                            KgoUrlRef parentUrl = UrlRouter.getNavigationParent(returnURL);
                            if (parentUrl != null) {
                                UrlRouter.navigateToPage(activity, parentUrl);
                            }
                        } else {
                            UrlRouter.goBack(activity);
                            Log.e(TAG, "no login refer params, no site backup url");
                        }
                    }
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View v = LayoutInflater.from(getContext()).inflate(LayoutRes.fragment_fingerprint,null,false);
        statusText = (TextView)v.findViewById(ViewIds.fin_textViewStatus);
        fingerprintIcon = (ImageView)v.findViewById(ViewIds.fin_imageViewFingerprint);


        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Falls back to the application's current activity when the fragment has none yet, so
            // the builder still gets a context.
            activity = KurogoApplication.instance.getCurrentActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringIds.fingerprint_optin_title);
        // attach the custom content view
        // The inflated layout is set as the dialog's custom view, and the builder is set not
        // cancelable (the fragment applies its own cancelable flag to the dialog later).
        builder.setView(v);
        builder.setCancelable(false);

        // Button roles differ from their labels: the negative button is the password option and
        // the positive button is cancel, and onClick dispatches on these roles.
        builder.setNegativeButton(StringIds.pwd, this);
        builder.setPositiveButton(android.R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                // The cancel button cancels instead of dismissing, so the cancel listener set in
                // the resume step does the navigation.
                dialogInterface.cancel();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Bundle args = getArguments();
                if (args != null) {
                    KgoUrlRef returnURL = KgoUrlCreator.INSTANCE.create(args.getString("url"));
                    ModuleActivity activity = (ModuleActivity) getActivity();
                    if (returnURL != null && activity != null) {
                        // Native-browser logins dismiss first and then show the login fragment.
                        // Other logins start the tab login activity for a result with the password
                        // request code, then dismiss.
                        if (LoginUtils.isNativeBrowserLogin(returnURL)) {
                            dialogInterface.dismiss();
                            UrlRouter.showLoginFragment(activity, returnURL);
                        } else {
                            UrlRouter.startActivityWithFlags(activity, TabLoginActivity.createIntent(activity, returnURL), TabLoginActivity.PASSWORD_LOGIN_REQUEST_CODE);
                            dialogInterface.dismiss();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelSignal.cancel();
    }

    /**
     * Errors, help hints and failed matches all go through showFingerprintError; only success
     * leads on to login.
     */
    public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            showFingerprintError(FingerprintDialogFragment.this, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            showFingerprintError(FingerprintDialogFragment.this, helpString);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            showFingerprintError(FingerprintDialogFragment.this, FingerprintDialogFragment.this.getString(StringIds.fingerprint_auth_failed));
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            showFingerprintSuccess(FingerprintDialogFragment.this);
        }
    }

    public static void showFingerprintSuccess(FingerprintDialogFragment fragment) {
        // Skipped when the fragment is detached, since the colour lookup needs resources and the
        // activity's theme.
        if (fragment.getActivity() != null) {
            fragment.fingerprintIcon.setImageResource(DrawableIds.ic_fingerprint_success);
            fragment.statusText.setText(fragment.getString(StringIds.fingerprint_auth_success));
            fragment.statusText.setTextColor(fragment.getResources().getColor(ColorIds.success_color, fragment.getActivity().getTheme()));
            // The icon starts rotated 60 degrees and eases back to 0 over 500 ms; the listener
            // opens login when that animation ends.
            fragment.fingerprintIcon.setRotation(60);
            fragment.fingerprintIcon.animate().rotation(0).setInterpolator(new DecelerateInterpolator(1.4f)).setDuration(500).setListener(new AuthSuccessListener(fragment));
        }
    }

    /**
     * Each error turns the icon a further 90 degrees from its current angle with an overshoot, so
     * two errors in a row leave it 180 degrees from where it began.
     */
    public static void showFingerprintError(FingerprintDialogFragment fragment, CharSequence errString) {
        if (fragment.getActivity() != null) {
            fragment.fingerprintIcon.setImageResource(DrawableIds.ic_fingerprint_error);
            fragment.statusText.setText(errString);
            fragment.statusText.setTextColor(fragment.getResources().getColor(ColorIds.warning_color, fragment.getActivity().getTheme()));
            fragment.fingerprintIcon.animate().rotationBy(90).setInterpolator(new OvershootInterpolator(1.4f)).setDuration(500);
        }
    }

}
