/*
 * Stand-in for the outside library PersistentCookieJar (com.franmontiel.persistentcookiejar), which no
 * registry serves. Written from this project's callers only.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/** The in-memory cookies of a jar; iterating allows removing. */
public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies, each replacing a held cookie with the same name, domain, path and flags. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
