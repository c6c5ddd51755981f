/*
 * Resolves API names to their version range and path, using a map loaded lazily from
 * PreferencesHelper and saved back after each change. get loads the map under the write lock on
 * first use, then reads it under the read lock; support and retrieve build on get. putAll replaces
 * the whole map from ApiVo data, and retrieve adapts an entry to the ApiRetriever type.
 */
package com.zalvono.dschat.data

import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Api
import com.zalvono.dschat.data.vo.ApiVo
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever
import java.util.HashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.inject.Inject
import kotlin.concurrent.read
import kotlin.concurrent.write

class ApiManager @Inject constructor(private val mPreferencesHelper: PreferencesHelper) : ApiRetriever {

    private var map: MutableMap<String, Api>? = null

    private val readWriteLock = ReentrantReadWriteLock()


    operator fun get(name: String): Api? {
        if (map == null) {
            // Read the cache at first.
            readWriteLock.write {
                map = mPreferencesHelper.apis ?: HashMap()
                // An empty stored map gets the info API entry and is saved, so looking up that
                // entry works before putAll has ever run.
                if (map != null && map!!.isEmpty()) {
                    map?.put(API_INFO_API, Api(API_INFO_API, 1, 1, API_INFO_PATH, ""))
                    mPreferencesHelper.putApis(map)
                }

            }
        }
        readWriteLock.read {
            return map?.get(name)
        }
    }

    fun support(name: String, version: Int): Boolean {
        val api = get(name)
        // An unknown name gives false, and so does a maxVersion of 2 asked for version 3.
        return api != null && api.maxVersion >= version
    }

    fun putAll(all: Map<String, ApiVo>) {
        readWriteLock.write {
            if (map == null) {
                map = HashMap()
            }
            // Clearing first drops every name missing from all, including the seeded info entry.
            map?.clear()
            all.forEach { name, vo ->
                map?.put(name, Api(name, vo))
            }
            mPreferencesHelper.putApis(map)
        }
    }

    override fun retrieve(key: String): com.zalvono.sylib.syapi.webapi.net.Api {
        val api = get(key) ?: throw RuntimeException("Api $key not found")
        return com.zalvono.sylib.syapi.webapi.net.Api(api.maxVersion, api.minVersion, api.path)
    }

    companion object {
        private const val API_INFO_PATH = "query.cgi"
        private const val API_INFO_API = "SYNO.API.Info"
    }

}
