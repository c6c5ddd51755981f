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

    val cacheDir: File
        get() = mContext.cacheDir

    /** Bytes in the cache folder, all levels. */
    fun getCacheUsedSize(): Long = sizeOf(cacheDir)

    /** The used size for display, such as "1.2 MB". */
    fun getStringOfCacheUsedSize(): String = Formatter.formatShortFileSize(mContext, getCacheUsedSize())

    /**
     * Empties the cache: Glide's image cache through Glide (it keeps a journal), everything else by
     * deleting it.
     */
    @WorkerThread
    fun clear() {
        Glide.get(mContext).clearDiskCache()
        cacheDir.listFiles()?.forEach { child ->
            if (child.name != DiskCache.Factory.DEFAULT_DISK_CACHE_DIR) {
                child.deleteRecursively()
            }
        }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
