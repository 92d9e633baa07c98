/*
 * Answers HTTP 401 and 407 challenges for the OkHttp client. It looks up stored credentials by
 * request URL or challenge realm and hands the work to a basic or digest authenticator, both of
 * which read the single shared sharedCredentials object. When no usable credentials are found,
 * authenticate returns null, so the call ends with the challenge response, and a login dialog
 * opens carrying a PendingAuth with that response and route. The dialog's result arrives in
 * loginFromDialog, which stores the entered credentials, builds an authorized request and enqueues
 * it. handleDialogResponse then loads a successful page on the UI thread or drops the stored
 * credentials on failure. A CredentialAuthenticator must be constructed before any of this runs,
 * because the constructor creates the two authenticators the static methods use.
 */
package app.net;

import android.text.TextUtils;
import android.util.Log;

import app.connectivity.NetworkAwareActivity;
import app.login.ui.BasicAuthDialogFragment;
import app.navigation.HttpAuthRunnable;
import app.navigation.PageLoader;
import app.resources.ids.StringIds;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import app.util.LogUtils;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.http.HttpHeaders;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class CredentialAuthenticator implements Authenticator {
    /**
     * Single credentials object given to both authenticators by the constructor; its user name and
     * password are overwritten just before each authenticate call, so the authenticators always
     * see whatever was set last, across all hosts.
     */
    public static final Credentials sharedCredentials
             = new Credentials("user", "password");

    /**
     * Filled by the constructor under the keys basic and digest.
     */
    public static final Map<String, CachingAuthenticator>
            authenticators = new ConcurrentHashMap<String, CachingAuthenticator>();

    public static final HashMap<String,Credentials>
            credentialsByHost = new HashMap<String, Credentials>();
    /**
     * Fallback credentials keyed by challenge realm, consulted when the URL entry is missing or
     * incomplete.
     */
    public static final HashMap<String,Credentials>
            credentialsByChallenge = new HashMap<String, Credentials>();
    /**
     * Both authenticators stay null until a CredentialAuthenticator is constructed.
     */
    public static BasicAuthenticator basicAuthenticator = null;
    public static DigestAuthenticator digestAuthenticator;
    /**
     * Last URL string seen by authenticate; handleDialogResponse resets it to empty when the app
     * is in the background.
     */
    static public String host;

    /**
     * Tries the URL entry first and falls back to the realm entry when the URL entry is missing or
     * has an empty user name or password. Returns null unless the chosen entry has both fields
     * non-empty. For example, a URL entry with user a and an empty password makes the realm entry
     * the candidate, and if that is also incomplete the result is null.
     */
    static public Credentials findCredentials(String host, String realm)
    {
        Credentials cred = credentialsByHost.get(host);
        if (cred == null || TextUtils.isEmpty(cred.getUserName()) ||
                TextUtils.isEmpty(cred.getPassword())) {
            cred = credentialsByChallenge.get(realm);
        }
        if (cred != null) {
            if (!TextUtils.isEmpty(cred.getUserName()) &&
                    !TextUtils.isEmpty(cred.getPassword())) {
                LogUtils.newBuilder("returning credential ")
                        .append(cred.getUserName()).toString();
                return cred;
            }
        }
        return null;
    }

    /**
     * Reads WWW-Authenticate for 401 and Proxy-Authenticate for 407 and returns only the first
     * parsed challenge. Any other status code, or a header with no parsable challenge, gives null.
     */
    public static Challenge getChallenge(Response response) {
        String headerName = null;
        List<Challenge> challenges = null;
        if (response.code() == 401) {
            headerName = "WWW-Authenticate";
            challenges = HttpHeaders.parseChallenges(
                    response.headers(), headerName);
        } else if (response.code() == 407) {
            headerName = "Proxy-Authenticate";
            challenges = HttpHeaders.parseChallenges(
                    response.headers(), headerName);
        } else {
            challenges = Collections.emptyList();
        }

        Challenge challenge = null;
        if (challenges.isEmpty()) {
            return null;
        } else {
            challenge = challenges.get(0);
        }
        return challenge;
    }

    /**
     * Holds the challenged response and route while the login dialog is open; loginFromDialog may
     * replace response with a rebuilt copy.
     */
    public class PendingAuth {
        public Response response;
        public Route route;
    }

    /**
     * Shows the dialog for the challenged host and realm on the current activity and attaches the
     * pending response so the dialog can resume the attempt. The response is left open here and is
     * closed later by loginFromDialog or its callbacks.
     */
    public void showLoginDialog(Response response, Route route) {
        final PendingAuth challenged = new PendingAuth();
        challenged.response = response;
        challenged.route = route;
        Challenge challenge = getChallenge(response);

        BasicAuthDialogFragment authDlg =
                BasicAuthDialogFragment.newInstance(response.request().url().host(),
                        challenge.realm());
        authDlg.authCallback = challenged;
        authDlg.show(KurogoApplication.instance.getCurrentActivity()
                .getSupportFragmentManager(), BasicAuthDialogFragment.TAG);
    }

    // this is going to be called the dialog has been completed
    public static void loginFromDialog(ModuleActivity activity,
                                       String username, String password,
                                       final PendingAuth challenged) {
        // With no live activity there is nowhere to show a result, so the pending response is
        // closed and nothing is retried.
        if (activity == null || activity.isFinishing()) {
            if (challenged.response != null) {
                challenged.response.close();
            }
            return;
        }
        Credentials credential = new Credentials(username, password);
        // Copied into the shared object because the basic and digest authenticators read
        // credentials from it, not from the new instance.
        sharedCredentials.setUserName(credential.getUserName());
        sharedCredentials.setPassword(credential.getPassword());
        Request auth = null;

        Challenge challenge = getChallenge(challenged.response);
        // Empty unless the challenge carries a realm; this value is captured for
        // handleDialogResponse.
        String realm = "";

        if (challenge != null) {
            if (challenge.realm() != null) {
                realm = challenge.realm();
            }
        }

        // Uses the same full-URL key that authenticate passes to findCredentials, so the next
        // challenge on this URL finds these credentials without a dialog.
        String host = challenged.response.request().url().toString();
        String challengeKey = challenge.realm();
        if (!TextUtils.isEmpty(host)) {
            credentialsByHost.put(host, credential);
        }
        if (!TextUtils.isEmpty(challengeKey)) {
            credentialsByChallenge.put(challengeKey, credential);
        }
        if (challenge.scheme() == null) {
            Log.e("e.a.m.b", "no scheme, need to know type");
        } else {
            // Blank out an existing Authorization header before re-authenticating
            String authString =
                    challenged.response.request().header("Authorization");
            if (authString != null) {
                // The response is rebuilt around the modified request because the authenticators
                // receive the request only through the response.
                Request.Builder reqBuilder =
                        challenged.response.request().newBuilder();
                reqBuilder.header("Authorization", "");
                Request newRequest = reqBuilder.build();
                Response.Builder
                        respBuilder = challenged.response.newBuilder();
                respBuilder.request(newRequest);
                challenged.response = respBuilder.build();

            }
            try {
                // Compared case-insensitively; every scheme other than basic goes to the digest
                // authenticator.
                if ("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH))) {
                    auth = basicAuthenticator.authenticate(
                            challenged.route, challenged.response);
                } else {
                    auth = digestAuthenticator.authenticate(
                            challenged.route, challenged.response);
                }
            } catch (IOException ex) {
                // An IOException leaves auth null, which falls into the failure branch below.
                Log.e("e.a.m.b", ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (auth != null) {

            // Copied into a final local so the anonymous callback can capture it.
            final String capturedRealm = realm;
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    Log.e(BasicAuthDialogFragment.TAG,
                            LogUtils.newBuilder("http authentication failure ")
                                    .append(ex.getMessage()).toString());
                    NetworkAwareActivity.showToastErrorFromCallback(StringIds.fingerprint_auth_failed);
                    if (challenged.response != null) {
                        challenged.response.close();
                    }
                }

                @Override
                public void onResponse(Call call,
                                      Response response)  {
                    // Responses rejected by PageInterceptor are dropped after closing the pending
                    // response; otherwise handleDialogResponse takes over closing both.
                    if (!PageInterceptor.isUnusableResponse(response)) {
                        handleDialogResponse(activity, response,
                                capturedRealm, challenged);
                    } else  if (challenged.response != null) {
                        challenged.response.close();
                    }
                }
            };

            // Sent asynchronously, so both callback methods run off the UI thread.
            Call call = NetworkClient.getHttpClient()
                    .newCall(auth);
            call.enqueue(callback);

        } else {
            // bad username/password/challenge/everything?
            if (challenged.response.request().header("Authorization") == null) {
                // Without an Authorization header on the pending request an error toast is shown;
                // with one, only a warning is logged. The pending response is closed in both
                // cases.
                NetworkAwareActivity.showToastErrorFromCallback(StringIds.generic_error_description);
                Log.e("e.a.m.b", "loginFromDialog failed");

            } else {
                /// willl call the original request
                Log.w("e.a.m.b", "loginFromDialog will retry with a call to the original request");

            }
            if (challenged.response != null) {
                challenged.response.close();
            }
        }
    }

    /**
     * Runs on the network callback thread after the dialog's authorized request completes. On
     * success it parses the page and posts it to the UI thread with the host and realm. On failure
     * it removes the credentials that loginFromDialog stored under the same URL and realm keys, so
     * the next challenge prompts again. The pending challenged response is closed on every path.
     */
    static public void handleDialogResponse(ModuleActivity activity,
                                            Response response, String realm, PendingAuth challenged)  {
        if (response.isSuccessful()) {
            // A successful page is dropped, not loaded, while the app is in the background.
            if (!KurogoApplication.isInForeground()) {
                // no activity to load response
                Log.e("e.a.m.b", "http authentication - no activity to load response");
                response.close();
                if (challenged.response != null) {
                    challenged.response.close();
                }
                host = "";
                return;
            }
            String host = response.request().url().host();
            PageLoader.allowStateLoss = true;
            String[] htmlData = PageLoader.parseContent(response);
            activity.runOnUiThread(new HttpAuthRunnable(htmlData, activity, host, realm));

            response.close();
        } else {
            Log.e("e.a.m.b", LogUtils.newBuilder("http auth dialog response failed ")
                    .append(response.code()).append(": ")
                    .append(response.message()).toString());
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.fingerprint_auth_failed);
            // Full URL string, matching the key loginFromDialog stored under.
            String host = response.request().url().toString();
            if (!TextUtils.isEmpty(host)) {
                credentialsByHost.remove(host);
            }
            if (!TextUtils.isEmpty(realm)) {
                credentialsByChallenge.remove(realm);
            }
        }
        if (challenged.response != null) {
            challenged.response.close();
        }
    }

    @Override
    /**
     * Returns a request that includes a credential needed to respond to a
     * challenge, or null to give up.
     * */
    public Request authenticate(Route r,
                        Response response) throws IOException {

        // Counts this response plus each prior response in the chain. A first 401 gives 1 and a
        // 401 after one retry gives 2, so the third challenge within one call stops retrying.
        int attempts = 1;
        Response parent = response;
        while((parent = parent.priorResponse()) != null) {
            attempts++;
        }

        if (attempts >= 3) {
            Log.w("e.a.m.b", "max retries");
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.generic_error_description);
            return  null;
        }

        Challenge challenge = getChallenge(response);

        // Without a parsable challenge there is nothing to answer, so the call ends with this
        // response.
        if (challenge == null) {
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.generic_error_description);
            return null;
        }
        Request auth = null;
        HttpUrl url = response.request().url();
        if ((url.scheme() == null)) {
            throw new IOException();
        }

        // Also serves as the lookup key matching credentialsByHost.
        host = url.toString();
        // need host, realm and authorization header
        Credentials credential =
                findCredentials(host, challenge.realm());
        if (credential == null) {
            Log.e("e.a.m.b", "no credentials");
            // The dialog continues the attempt later through loginFromDialog; returning null ends
            // this call with the challenge response.
            showLoginDialog(response, r);
            return null;
        }

        LogUtils.newBuilder("new authenticate with cred: ")
                .append(credential.getUserName()).toString();
        // Set before delegating because both authenticators read from sharedCredentials.
        sharedCredentials.setUserName(credential.getUserName());
        sharedCredentials.setPassword(credential.getPassword());

        if ("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH))) {
            auth = basicAuthenticator.authenticate(r, response);
        } else {
            auth = digestAuthenticator.authenticate(r, response);
        }
        if (auth != null) {
            // Rebuild the request with the cache control setting
            Request.Builder builder = auth.newBuilder();
            // FORCE_NETWORK keeps the authorized retry from being answered from the cache.
            builder.cacheControl(CacheControl.FORCE_NETWORK);
            return builder.build();

        } else {
            Log.e("e.a.m.b", LogUtils.newBuilder("bad credentials? ")
                    .append(credential.getUserName()).toString());
            // nothing failed here yet except the credentials
            // the realm might have changed, or they were never
            // correct. Do a reasonable thing.
            showLoginDialog(response, r);
            return null;
        }

    }

    /**
     * Each new instance creates fresh delegates over sharedCredentials and stores them in the
     * static fields, replacing those used by every static method.
     */
    public CredentialAuthenticator() {
        basicAuthenticator = new BasicAuthenticator(sharedCredentials);
        authenticators.put("basic", basicAuthenticator);
        digestAuthenticator = new DigestAuthenticator(sharedCredentials);
        authenticators.put("digest", digestAuthenticator);
    }
}
