/*
 * Stand-in for the outside library PersistentCookieJar (com.franmontiel.persistentcookiejar), which no
 * registry serves. Written from this project's callers only.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/** Where a jar keeps its persistent cookies across process restarts. */
public interface CookiePersistor {

    List<Cookie> loadAll();

    /** Saves the cookies, each replacing a stored cookie with the same identity. */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
