// Small working replacement of PersistentCookieJar (com.franmontiel:PersistentCookieJar), which no
// registry serves: an OkHttp cookie jar whose cookies are held in a CookieCache and, when they
// outlive the session, kept in SharedPreferences by a SharedPrefsCookiePersistor. Written from the
// app's calls (WebCookieJar), with only the members it uses.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    /** Starts with the cookies the persistor kept from earlier runs. */
    public PersistentCookieJar(CookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    /**
     * Every cookie goes to the cache, replacing one of the same name, domain and path; persistent
     * ones are also stored, and a session cookie removes a stored cookie it replaces.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        List<Cookie> persistent = new ArrayList<>();
        List<Cookie> session = new ArrayList<>();
        for (Cookie cookie : cookies) {
            (cookie.persistent() ? persistent : session).add(cookie);
        }
        // Unlike the library, which only saves the persistent cookies, a session cookie here also
        // deletes the stored cookie it replaces.
        persistor.removeAll(session);
        persistor.saveAll(persistent);
    }

    /** The unexpired cookies that match the url; expired ones are dropped from cache and store. */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        persistor.removeAll(expired);
        return valid;
    }

    /** Forgets the session cookies: the cache keeps only what the persistor stored. */
    public synchronized void clearSession() {
        cache.clear();
        cache.addAll(persistor.loadAll());
    }

    /** Forgets every cookie, stored or not. */
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
