/*
 * Stand-in for the outside library PersistentCookieJar (com.franmontiel.persistentcookiejar), which no
 * registry serves. Written from this project's callers only.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/** A {@link CookieJar} whose cookies can be dropped. */
public interface ClearableCookieJar extends CookieJar {

    /** Drops the session cookies (those not persisted) and reloads the persisted ones. */
    void clearSession();

    /** Drops every cookie, in memory and in the persistor. */
    void clear();
}
