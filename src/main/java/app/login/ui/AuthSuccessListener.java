package app.login.ui;

import android.animation.Animator;

import welbemex.kurogo.activity.LoginActivity;

/**
 * Runs once the success animation ends: signs in with the stored token for the argument (login)
 * URL through LoginActivity, then dismisses the dialog.
 */
public class AuthSuccessListener implements Animator.AnimatorListener {
    public final FingerprintDialogFragment fragment;

    public AuthSuccessListener(FingerprintDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fragment.getActivity() != null && fragment.getArguments() != null) {
            fragment.startActivity(LoginActivity.createIntent(fragment.getActivity(), fragment.getArguments().getString("url")));
        }
        // The dialog is dismissed even when the fragment is detached or has no arguments.
        fragment.dismiss();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
