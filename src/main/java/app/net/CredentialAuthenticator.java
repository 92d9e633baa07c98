package app.net;

import android.text.TextUtils;
import android.util.Log;

import app.connectivity.NetworkAwareActivity;
import app.login.ui.BasicAuthDialogFragment;
import app.navigation.HttpAuthRunnable;
import app.navigation.PageLoader;
import app.resources.ids.StringIds;
import c.b.a.c.c_2;
import app.util.LogUtils;

import f.a0;
import f.d0;
import f.g0;
import f.u;
import f.z;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Credentials live in static maps and a shared credential object, so every instance and request
 * uses the same state; the constructor replaces the static authenticators.
 */
public class CredentialAuthenticator implements f.b_2 {
    public static final c.b.a.c.b_2 sharedCredentials
             = new c.b.a.c.b_2("user", "password");

    public static final Map<String, c.b.a.c.a_2>
            authenticators = new ConcurrentHashMap<String, c.b.a.c.a_2>();

    public static final HashMap<String,c.b.a.c.b_2>
            credentialsByHost = new HashMap<String, c.b.a.c.b_2>();
    public static final HashMap<String,c.b.a.c.b_2>
            credentialsByChallenge = new HashMap<String, c.b.a.c.b_2>();
    public static c.b.a.b.a_2 basicAuthenticator = null;
    public static c_2 digestAuthenticator;
    static public String host;

    /**
     * Prefers the entry stored for the host and falls back to the realm entry when the host entry
     * is missing or has an empty part; returns null unless both parts are non-empty.
     */
    static public c.b.a.c.b_2 findCredentials(String host, String realm)
    {
        c.b.a.c.b_2 cred = credentialsByHost.get(host);
        if (cred == null || TextUtils.isEmpty(cred.a) ||
                TextUtils.isEmpty(cred.b)) {
            cred = credentialsByChallenge.get(realm);
        }
        if (cred != null) {
            if (!TextUtils.isEmpty(cred.a) &&
                    !TextUtils.isEmpty(cred.b)) {
                LogUtils.newBuilder("returning credential ")
                        .append(cred.a).toString();
                return cred;
            }
        }
        return null;
    }

    /**
     * Only 401 and 407 responses can yield a challenge, and only the first parsed challenge is
     * used, so a server listing several schemes is handled by whichever comes first.
     */
    public static f.h getChallenge(d0 response) {
        String headerName = null;
        List<f.h> challenges = null;
        if (response.d == 401) {
            headerName = "WWW-Authenticate";
            challenges = f.j0.f.e_2.a(
                    response.g, headerName);
        } else if (response.d == 407) {
            headerName = "Proxy-Authenticate";
            challenges = f.j0.f.e_2.a(
                    response.g, headerName);
        } else {
            challenges = Collections.emptyList();
        }

        f.h challenge = null;
        if (challenges.isEmpty()) {
            return null;
        } else {
            challenge = challenges.get(0);
        }
        return challenge;
    }

    public class PendingAuth {
        public d0 response;
        public g0 request;
    }

    public void showLoginDialog(d0 response, g0 request) {
        final PendingAuth challenged = new PendingAuth();
        challenged.response = response;
        challenged.request = request;
        f.h challenge = getChallenge(response);

        BasicAuthDialogFragment authDlg =
                BasicAuthDialogFragment.newInstance(response.b.a.d,
                        challenge.a());
        authDlg.authCallback = challenged;
        authDlg.show(KurogoApplication.instance.getCurrentActivity()
                .getSupportFragmentManager(), BasicAuthDialogFragment.TAG);
    }

    // this is going to be called the dialog has been completed
    public static void loginFromDialog(ModuleActivity activity,
                                       String username, String password,
                                       final PendingAuth challenged) {
        if (activity == null || activity.isFinishing()) {
            if (challenged.response != null) {
                challenged.response.close();
            }
            return;
        }
        c.b.a.c.b_2 credential = new c.b.a.c.b_2(username, password);
        // The authenticators read the shared credential object, so its fields are set just before
        // each authenticate call; running two logins at once could mix them.
        sharedCredentials.a = credential.a;
        sharedCredentials.b = credential.b;
        a0 auth = null;

        f.h challenge = getChallenge(challenged.response);
        String realm = "";

        if (challenge != null) {
            if (challenge.a() != null) {
                realm = challenge.a();
            }
        }

        String host = challenged.response.b.a.h;
        // challenge is dereferenced here although the block above allows it to be null.
        String challengeKey = challenge.a();
        if (!TextUtils.isEmpty(host)) {
            // Entries are stored before the server accepts them; handleDialogResponse removes them
            // when the retried request fails.
            credentialsByHost.put(host, credential);
        }
        if (!TextUtils.isEmpty(challengeKey)) {
            credentialsByChallenge.put(challengeKey, credential);
        }
        if (challenge.a == null) {
            Log.e("e.a.m.b", "no scheme, need to know type");
        } else {
            // Blank out an existing Authorization header before re-authenticating
            String authString =
                    challenged.response.b.c_4.a("Authorization");
            if (authString != null) {
                a0.a_2 reqBuilder =
                        challenged.response.b.c();
                // Replacing the old Authorization header with an empty value keeps the
                // authenticator from treating the challenge as already answered with those
                // credentials.
                reqBuilder.c_4.c("Authorization", "");
                a0 newRequest = reqBuilder.a();
                d0.a_2
                        respBuilder = challenged.response.o();
                respBuilder.a = newRequest;
                challenged.response = respBuilder.a();

            }
            try {
                if ("basic".equals(challenge.a.toLowerCase(Locale.ENGLISH))) {
                    auth = basicAuthenticator.a(
                            challenged.request, challenged.response);
                } else {
                    auth = digestAuthenticator.a(
                            challenged.request, challenged.response);
                }
            } catch (IOException ex) {
                Log.e("e.a.m.b", ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (auth != null) {

            final String capturedRealm = realm;
            f.f_2 callback = new f.f_2() {
                @Override
                public void a(f.e_2 call, IOException ex) {
                    Log.e(BasicAuthDialogFragment.TAG,
                            LogUtils.newBuilder("http authentication failure ")
                                    .append(ex.getMessage()).toString());
                    NetworkAwareActivity.showToastErrorFromCallback(StringIds.fingerprint_auth_failed);
                    if (challenged.response != null) {
                        challenged.response.close();
                    }
                }

                @Override
                public void a(f.e_2 call,
                                      d0 response)  {
                    // Unusable responses are dropped; only the original challenged response is
                    // closed.
                    if (!PageInterceptor.isUnusableResponse(response)) {
                        handleDialogResponse(activity, response,
                                capturedRealm, challenged);
                    } else  if (challenged.response != null) {
                        challenged.response.close();
                    }
                }
            };

            f.e_2 call = NetworkClient.getHttpClient()
                    .a(auth);
            ((z) call).a(callback);

        } else {
            // bad username/password/challenge/everything?
            if (challenged.response.b.c_4.a("Authorization") == null) {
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

    static public void handleDialogResponse(ModuleActivity activity,
                                            d0 response, String realm, PendingAuth challenged)  {
        // Success is parsed and loaded on the UI thread only while the app is in the foreground;
        // without a visible activity the result is discarded.
        if (response.n()) {
            if (!KurogoApplication.isInForeground()) {
                // no activity to load response
                Log.e("e.a.m.b", "http authentication - no activity to load response");
                if (challenged.response != null) {
                    challenged.response.close();
                }
                // Clears the static host field; the local host below shadows it.
                host = "";
                return;
            }
            String host = response.b.a.d;
            PageLoader.allowStateLoss = true;
            String[] htmlData = PageLoader.parseContent(response);
            activity.runOnUiThread(new HttpAuthRunnable(htmlData, activity, host, realm));

            response.close();
        } else {
            Log.e("e.a.m.b", LogUtils.newBuilder("http auth dialog response failed ")
                    .append(response.d).append(": ")
                    .append(response.e).toString());
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.fingerprint_auth_failed);
            // A failed retry removes the stored credentials so the next challenge asks again
            // instead of reusing them.
            String host = response.b.a.h;
            if (!TextUtils.isEmpty(host)) {
                credentialsByHost.remove(host);
            }
            if (!TextUtils.isEmpty(realm)) {
                credentialsByChallenge.remove(realm);
            }
        }
        // Reached on both paths, so the challenged response may already be closed; a second close
        // is allowed.
        if (challenged.response != null) {
            challenged.response.close();
        }
    }

    @Override
    /**
     * Returns a request that includes a credential needed to respond to a
     * challenge, or null to give up.
     * */
    public a0 a(g0 r,
                        d0 response) throws IOException {

        int attempts = 1;
        d0 parent = response;
        // Counts this response plus each earlier one in the chain; the third challenge in a row
        // gives up, so at most two authenticated retries are made.
        while((parent = parent.k) != null) {
            attempts++;
        }

        if (attempts >= 3) {
            Log.w("e.a.m.b", "max retries");
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.generic_error_description);
            return  null;
        }

        f.h challenge = getChallenge(response);

        if (challenge == null) {
            NetworkAwareActivity.showToastErrorFromCallback(StringIds.generic_error_description);
            return null;
        }
        a0 auth = null;
        u url = response.b.a;
        // A URL without its scheme field is treated as an I/O failure rather than retried.
        if ((url.a == null)) {
            throw new IOException();
        }

        // The static host is overwritten on every challenge, so concurrent requests see whichever
        // ran last.
        host = url.h;
        // need host, realm and authorization header
        c.b.a.c.b_2 credential =
                findCredentials(host, challenge.a());
        if (credential == null) {
            Log.e("e.a.m.b", "no credentials");
            // The dialog finishes the login asynchronously; returning null ends this chain now,
            // and loginFromDialog sends the request again itself.
            showLoginDialog(response, r);
            return null;
        }

        LogUtils.newBuilder("new authenticate with cred: ")
                .append(credential.a).toString();
        sharedCredentials.a = credential.a;
        sharedCredentials.b = credential.b;

        // Any scheme other than basic, including unknown ones, goes to the digest authenticator.
        if ("basic".equals(challenge.a.toLowerCase(Locale.ENGLISH))) {
            auth = basicAuthenticator.a(r, response);
        } else {
            auth = digestAuthenticator.a(r, response);
        }
        if (auth != null) {
            // Rebuild the request with the cache control setting
            a0.a_2 builder = new a0.a_2(auth);
            // The cache setting is applied to the authenticated request so the retry does not get
            // a cached reply.
            builder.a(f.d_2.n);
            a0 modified = builder.a();

            return modified;

        } else {
            Log.e("e.a.m.b", LogUtils.newBuilder("bad credentials? ")
                    .append(credential.a).toString());
            // nothing failed here yet except the credentials
            // the realm might have changed, or they were never
            // correct. Do a reasonable thing.
            showLoginDialog(response, r);
            return null;
        }

    }

    public CredentialAuthenticator() {
        basicAuthenticator = new c.b.a.b.a_2(sharedCredentials);
        authenticators.put("basic", basicAuthenticator);
        digestAuthenticator = new c_2(sharedCredentials);
        authenticators.put("digest", digestAuthenticator);
    }
}
