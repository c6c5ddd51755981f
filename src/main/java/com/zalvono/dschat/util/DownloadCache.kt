package com.zalvono.dschat.util

import android.content.Context
import android.text.format.Formatter
import androidx.annotation.WorkerThread
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import javax.inject.Inject

/**
 * The app's cache folder: downloaded files and Glide's image cache.
 */
class DownloadCache @Inject constructor(context: Context) {

    private val mContext: Context = context.applicationContext

    /** The bytes in the cache folder for display, such as "1.2 MB". */
    fun getStringOfCacheUsedSize(): String = Formatter.formatShortFileSize(mContext, sizeOf(mContext.cacheDir))

    /** Empties the cache: Glide's image cache through Glide (it keeps a journal), the rest by deleting it. */
    @WorkerThread
    fun clear() {
        Glide.get(mContext).clearDiskCache()
        mContext.cacheDir.listFiles()?.forEach {
            if (it.name != DiskCache.Factory.DEFAULT_DISK_CACHE_DIR) it.deleteRecursively()
        }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
