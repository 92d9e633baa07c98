// Small working replacement of PersistentCookieJar's CookieCache (no registry serves the library):
// the in-memory cookies of a PersistentCookieJar. Its iterator's remove() drops a cookie.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies, each replacing a cached one with the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
