/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.net;

/** Looks up a web API by its name (e.g. "SYNO.API.Auth"). */
public interface ApiRetriever {

    Api retrieve(String key);
}
