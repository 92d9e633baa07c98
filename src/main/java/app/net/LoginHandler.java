/*
 * Completes a login flow by calling the login return API and turning its session reply into an
 * onLoginResult call on the listener. handleReturn builds the return URL, adds the from and
 * referer URLs taken from the extras or else from preferences, and enqueues it with this object as
 * callback. onResponse parses the body as a SessionResponse. It then clears a stored login key,
 * shows FingerprintOptInDialog, or reports a URL. handleAction and finishLogin deal with the
 * logout and cancel actions and with the success and failure URLs carried in the extras.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.customtabs.SessionResponse;
import app.core.AppPrefs;
import app.dialogs.LoginUtils;
import app.error.KurogoError;
import app.util.LogUtils;
import app.login.ui.FingerprintOptInDialog;
import app.navigation.UrlRouter;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.MutableKgoUrl;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.application.KurogoApplication;

public class LoginHandler implements Callback {
    /**
     * Held weakly so a pending call does not keep the screen alive; it is cast to Context and
     * AppCompatActivity below, so the listener must be an activity.
     */
    public final WeakReference<LoginListener> activityRef;
    public final Bundle extras;
    public final SharedPreferences preferences;

    public interface LoginListener {
        void onLoginResult(String url, boolean loginSuccess);
    }

    public LoginHandler(LoginListener activity, Bundle extras,
                        SharedPreferences sharedPreferences) {
        this.extras = extras;
        this.activityRef = new WeakReference<>(activity);
        this.preferences = sharedPreferences;
    }

    /**
     * Any exception, including a URL that is not a MutableKgoUrl, is caught and logged.
     */
    public void handleReturn() {
        try {
            UrlRouter.launchingModule = false;
            // If create gives null, nothing is sent.
            KgoUrl url = KgoUrlCreator.INSTANCE.create(extras.getString("_kgologin_return_api"));
            if (url == null) {
                Log.e("m", "Login return API not specified");
                return;
            }

            String fromUrl = LoginUtils.getDecodedExtra(extras, "_kgologin_from_url");
            // Extras take precedence over preferences. Whichever source supplied a non-empty
            // value, the stored preference copy is removed, so it serves one login only.
            if (TextUtils.isEmpty(fromUrl)) {
                fromUrl = preferences.getString("_kgologin_from_url", "");
            }
            if (!TextUtils.isEmpty(fromUrl)) {
                ((MutableKgoUrl)url).addParam("_kgologin_from_url", fromUrl);
                preferences.edit().remove("_kgologin_from_url").apply();
            }

            String refererUrl = LoginUtils.getDecodedExtra(extras, "_kgologin_referer_url");
            if (TextUtils.isEmpty(refererUrl)) {
                refererUrl = preferences.getString("_kgologin_referer_url", null);
            }
            if (!TextUtils.isEmpty(refererUrl)) {
                ((MutableKgoUrl)url).addParam("_kgologin_referer_url", refererUrl);
                preferences.edit().remove("_kgologin_referer_url").apply();
            }

            // The request is sent only while the listener is still alive.
            Context ctx = (Context) activityRef.get();
            if (ctx == null) {
                return;
            }

            NetworkClient.enqueue(url.getFullUrl(), this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("m", e.getMessage());
        }

    }

    /**
     * Returns false only for "cancel", after finishLogin has delivered the result. "logout" clears
     * the login key for the extras' authority when callApiIfLoginSuccess is set and the extras
     * report success. A missing or unknown action returns true and does nothing.
     */
    public static boolean handleAction(boolean callApiIfLoginSuccess, LoginListener activity, Bundle extras, SharedPreferences preferences) {
        boolean finish = true;

        String action = extras.getString("_kgologin_action");
        if (action != null) {
            switch (action) {
                case "logout":
                    UrlRouter.launchingModule = false;
                    if (callApiIfLoginSuccess && LoginUtils.isLoginSuccess(extras)) {
                        String authKey = extras.getString("_kgologin_authority");
                        LoginUtils.clearLoginKey(preferences, authKey);
                    }
                    break;
                case "cancel":
                    UrlRouter.launchingModule = false;
                    finishLogin(activity, extras);
                    finish = false;
                    break;
            }

        }

        return finish;
    }

    /**
     * A success without "_kgologin_success_url" reports onLoginResult(null, false). A failure
     * passes the failure URL, which may be empty.
     */
    public static void finishLogin(LoginHandler.LoginListener activity, Bundle extras) {
        if (LoginUtils.isLoginSuccess(extras)) {
            String url = LoginUtils.getDecodedExtra(extras, "_kgologin_success_url");
            if (TextUtils.isEmpty(url)) {
                activity.onLoginResult(null, false);
            } else {
                activity.onLoginResult(url, true);
            }
        } else {
            String url = LoginUtils.getDecodedExtra(extras, "_kgologin_failure_url");
            activity.onLoginResult(url, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("m", "onFailure");
        if (KurogoApplication.isInForeground() == false) {
            Log.w("m", "user left app, no way to return");
            return;
        }
        Context c = (Context) activityRef.get();
        KurogoError.notifyConnectivity(c);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (PageInterceptor.isUnusableResponse(response)) {
            return;
        }
        LoginListener ctx = activityRef.get();
        if (ctx == null) {
            final String TAG = "e.a.m.m";
            Log.w(TAG, "user left activity, no way to return");
            response.close();
            return;
        }
        // Set before any branch below delivers a result, the failure branch included.
        UrlRouter.setReturningFromLogin(true);

        if (!response.isSuccessful()) {
            String TAG = "e.a.m.m";

            Log.w(TAG, LogUtils.builder("login connection error: ")
                    .append(response.code()).append(": ").append(response.message()).toString());
            // With a "_kgologin_status" extra the failure URL is reported; otherwise null.
            if (extras.containsKey("_kgologin_status")) {
                // Extract and call failure url
                String url = LoginUtils.getDecodedExtra(extras, "_kgologin_failure_url");
                ctx.onLoginResult(url, false);
            } else {
                ctx.onLoginResult(null, false);
            }
            response.close();
            return;
        }
        if (response.body() != null) {
            ResponseBody body = response.body();
            String response_str = body.string();
            // The body is read fully before the response is closed, and all later steps work on
            // that string.
            response.close();

            SessionResponse session = new SessionResponse(response_str);

            LogUtils.builder("got LoginResult ").append(session.returnUrl).toString();
            boolean authKeyExists = false;
            String authority = session.authority;
            // The authority falls back to the extras.
            if (authority == null) {
                String extrasAuth = extras.getString("_kgologin_authority");
                authority = extrasAuth;
            }

            // authKeyExists checks the handler's preferences under the key
            // FingerprintOptInDialog.appendHost(authority); the branch below clears the key from
            // the global preferences instead.
            String loginKey = FingerprintOptInDialog.appendHost(authority);
            authKeyExists = this.preferences.contains(loginKey);
            UrlRouter.launchingModule = false;
            Context context = (Context) ctx;
            // On a secure keyguard, an explicit loginState false for a "login" action clears the
            // stored key and reports the return URL as a failure. With no return URL it only logs
            // and falls through.
            if (UrlRouter.isKeyguardSecure(context)) {
                if (session.loginState != null && !session.loginState && "login".equals(session.loginAction)) {
                    // clear auth-key
                    LoginUtils.clearLoginKey(AppPrefs.getGlobalPrefs(), authority);
                    // load return url
                    if (!TextUtils.isEmpty(session.returnUrl)) {
                        ctx.onLoginResult(session.returnUrl, false);
                        return;
                    }
                    String TAG = "e.a.m.m";
                    Log.e(TAG, "login api return url empty");
                }
            }

            // Opt-in case: secure keyguard, a login token API and a "login" action.
            // session.loginState is unboxed next, so it must be non-null here. The dialog is
            // offered only when no key is stored, and showing it returns without calling
            // onLoginResult.
            if (!TextUtils.isEmpty(session.loginTokenApi) && "login".equals(session.loginAction) && UrlRouter.isKeyguardSecure(context)) {
                if (session.loginState) {
                    if (TextUtils.isEmpty(session.returnUrl)) {
                        String url = LoginUtils.getDecodedExtra(extras, "_kgologin_success_url");
                        session.returnUrl = url;
                    }

                    if (!authKeyExists) {
                        LogUtils.builder("open dialog, return url ").append(session.returnUrl).toString();
                        try {
                            FingerprintOptInDialog optOutDialog = FingerprintOptInDialog
                                    .getInstance(authority, session.loginTokenApi, session.returnUrl);
                            FingerprintOptInDialog.callbackRef = new WeakReference<>(ctx);
                            optOutDialog.show(((AppCompatActivity) ctx).getSupportFragmentManager(), FingerprintOptInDialog.logTag);
                            // no callback
                            return;
                        } catch (Exception e) {
                            StringBuilder b2 = LogUtils.builder("Exception creating OptOutDialog: ");
                            LogUtils.logException(e, b2);
                        }
                    }
                }
            }

            // The return URL counts as success only when loginState is exactly TRUE, so null
            // counts as failure. Without a URL, the extras decide through finishLogin, or
            // null/false is reported.
            if (!TextUtils.isEmpty(session.returnUrl)) {
                ctx.onLoginResult(session.returnUrl, Boolean.TRUE.equals(session.loginState));
            } else {
                if (extras.containsKey("_kgologin_status")) {
                    finishLogin(ctx, extras);
                } else {
                    String TAG = "e.a.m.m";
                    Log.e(TAG, "error with API call, no URL provided");
                    ctx.onLoginResult(null, false);
                }
            }
        }
    }


}
