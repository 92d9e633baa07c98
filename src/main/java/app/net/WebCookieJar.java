/*
 * Keeps OkHttp's persistent cookie jar and Android's WebView CookieManager in step. Cookies from
 * responses are stored in the jar and copied into the WebView, requests get the jar's unexpired
 * persistent cookies plus WebView cookies the jar lacks, and clearing the jar clears the WebView
 * too. The cache and persistor are static fields filled while the constructor calls super, and
 * loadForRequest reads them directly, so the most recently built jar owns them; getInstance
 * creates one shared jar. WebView calls are posted to the main thread, while the flushes in
 * clearSession and saveFromResponse run on the calling thread.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import welbemex.kurogo.application.KurogoApplication;

public final class WebCookieJar extends PersistentCookieJar {

    /**
     * Volatile statics filled on the constructor path; each new jar replaces cookieCache and
     * persistor.
     */
    public static volatile WebCookieJar instance;
    public static volatile CookieCache cookieCache;
    public static volatile SharedPrefsCookiePersistor persistor;
    public final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * The WebView cookie calls are posted to the main thread, whichever thread creates the jar.
     */
    public final Handler mainHandler =  new Handler(Looper.getMainLooper());

    /**
     * Both helpers run as arguments to super(...), the only place code can run before the
     * superclass constructor, so the statics are set before the parent jar is built.
     */
    public synchronized static SharedPrefsCookiePersistor setPersistor(SharedPrefsCookiePersistor persistor){
        WebCookieJar.persistor = persistor;
        return WebCookieJar.persistor;
    }

    public synchronized static CookieCache createCookieCache(){
        WebCookieJar.cookieCache = new SetCookieCache();
        return cookieCache;
    }

    public WebCookieJar(SharedPrefsCookiePersistor persistor) {
        super(createCookieCache(), setPersistor(persistor));
    }

    @Override
    public synchronized void clearSession(){
        super.clearSession();
        // The session-cookie removal jumps to the front of the main-thread queue. The flush and
        // the CookieSyncManager sync below run straight away on the calling thread, outside the
        // posted task.
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                cookieManager.removeSessionCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        Boolean result = (Boolean)value;
                        // The callback's Boolean says whether any session cookie was removed;
                        // false is only logged.
                        if (!result) {
                            Log.w("e.a.m.f", "no session cookies cleared");
                        }
                    }
                });
            }
        });
        cookieManager.flush();
        CookieSyncManager.createInstance(KurogoApplication.instance);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public synchronized void clear(){
        super.clear();
        // Unlike clearSession, this removal is posted at the normal end of the queue.
        mainHandler.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                cookieManager.removeAllCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        Boolean result = (Boolean)value;
                        // written once they are gone, so the cleared cookies do not stay on disk
                        cookieManager.flush();
                    }
                });
            }
        });
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        super.saveFromResponse(url, cookies);
        // host holds the full URL string, which CookieManager.setCookie accepts. Each cookie is
        // set separately in its Set-Cookie form, for example "sid=abc; path=/".
        final String host = url.toString();
        for (final Cookie cookie : cookies) {
            mainHandler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    cookieManager.setCookie(host, cookie.toString(), new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            Boolean result = (Boolean) value;
                        }
                    });
                }
            });
        }
        // This flush runs on the calling thread right after posting, so cookies still waiting in
        // the main-thread queue are not part of it.
        cookieManager.flush();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();

        // Non-persistent cookies are removed along with expired ones, from both the cache and the
        // persistor. From the jar, only persistent, unexpired cookies matching the URL are sent; a
        // cookie whose expiresAt lies one second in the past is dropped.
        for (Iterator<Cookie> it = cookieCache.iterator(); it.hasNext();) {
            Cookie currentCookie = it.next();
            if (!currentCookie.persistent() || currentCookie.expiresAt() < System.currentTimeMillis()) {
                expiredCookies.add(currentCookie);
                it.remove();
            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }

        persistor.removeAll(expiredCookies);

        // WebView cookies for the URL are merged in. getCookie returns a string such as "a=1;
        // b=2", which is split on ';' and then at the first '=' of each part; parts with no '='
        // are skipped.
        List<Cookie> cookies = new ArrayList<>(validCookies);
        String requestedUrl = url.toString();
        String requestCookies = cookieManager.getCookie(requestedUrl);
        StringTokenizer stringTokenizer;
        String domain;

        if(!TextUtils.isEmpty(requestCookies)){
            stringTokenizer = new StringTokenizer(requestCookies, ";");
            // Each added cookie gets the top private domain when OkHttp can find one, else the
            // host: m.example.edu gives example.edu.
            domain = url.host();
            if(url.topPrivateDomain() != null) domain = url.topPrivateDomain();

            // One builder is reused, so each build takes the latest name and value with the shared
            // domain.
            Cookie.Builder builder = new Cookie.Builder();
            while (stringTokenizer.hasMoreTokens()) {
                String cookieKeyValue = stringTokenizer.nextToken();
                int indexOfEquals = cookieKeyValue.indexOf('=');
                if (indexOfEquals != -1) {
                    String cookieKey = cookieKeyValue.substring(0, indexOfEquals).trim();
                    String cookieValue = cookieKeyValue.substring(indexOfEquals + 1).trim();

                    if(domain != null){
                        builder.domain(domain);
                        builder.name(cookieKey);
                        builder.value(cookieValue);
                        Cookie candidateCookie = builder.build();
                        // A WebView cookie is skipped when a jar cookie for this URL has the same
                        // name, so the jar's value wins. Names repeated within the WebView string
                        // are not compared with each other.
                        boolean isDuplicate = false;
                        for (Cookie cookieInOurPersistentStore: validCookies) {
                            String cookieName = cookieInOurPersistentStore.name();
                            if(cookieName != null && cookieName.equals(candidateCookie.name())){
                                isDuplicate = true;
                                break;
                            }
                        }

                        if(!isDuplicate){
                            cookies.add(candidateCookie);
                        }
                    }
                }
            }
        }

        return cookies;
    }

    /**
     * The context matters only on the first call, which creates the jar and its SharedPreferences
     * persistor. Later calls return that same jar.
     */
    public static synchronized WebCookieJar getInstance(Context context) {
        // The lazy creation is synchronized, so threads on first use share one instance.
        if (WebCookieJar.instance == null) {
            WebCookieJar.instance = new WebCookieJar(new SharedPrefsCookiePersistor(context));
        }
        return WebCookieJar.instance;
    }
}
