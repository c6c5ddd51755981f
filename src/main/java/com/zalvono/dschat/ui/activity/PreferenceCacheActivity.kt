/*
 * onResume shows the cache's used size. The clear button opens a confirm dialog, and its positive
 * button runs clearCache. clearCache clears on an io thread with the button off. Whether the
 * clearing succeeds or fails, the button comes back on and the size is read again.
 */
package com.zalvono.dschat.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.R
import com.zalvono.dschat.util.AlertDialogHelper
import com.zalvono.dschat.util.DownloadCache
import com.zalvono.dschat.util.LoggerUtil
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Cache management: shows how much space the app's cache uses and clears it once confirmed.
 */
class PreferenceCacheActivity : AppCompatActivity(), AlertDialogHelper.ClickCallbacks {

    private lateinit var mDownloadCache: DownloadCache
    private lateinit var mCacheSize: TextView
    private lateinit var mClearButton: Button
    /**
     * Held so onDestroy can unsubscribe a clear still running.
     */
    private var mSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference_cache)
        setTitle(R.string.cache_management)

        mDownloadCache = DownloadCache(this)
        mCacheSize = findViewById(R.id.cache_used_size)
        mClearButton = findViewById(R.id.clear_cache)
        mClearButton.setOnClickListener {
            AlertDialogHelper.Builder(this, 0)
                .setTitle(R.string.clear_cache)
                .setMessage(R.string.clear_cache_confirm)
                .setPositiveButton(R.string.clear_cache)
                .setNegativeButton(android.R.string.cancel)
                .setFragmentManger(supportFragmentManager)
                .build().show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so the size is current whenever the screen shows again.
        showCacheSize()
    }

    override fun onDestroy() {
        mSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onDialogButtonClicked(requestCode: Int, type: Int, data: HashMap<String, Any>?) {
        // Only the positive button clears; any other button type does nothing.
        if (type == AlertDialogHelper.TYPE_POSITIVE) clearCache()
    }

    private fun showCacheSize() {
        mCacheSize.text = mDownloadCache.getStringOfCacheUsedSize()
    }

    /** Clears on an io thread; the button is off meanwhile. */
    private fun clearCache() {
        mClearButton.isEnabled = false
        mSubscription = Observable.fromCallable { mDownloadCache.clear() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { LoggerUtil.e("clear cache failed", it) }
            .onErrorReturn { }
            .subscribe {
                mClearButton.isEnabled = true
                showCacheSize()
            }
    }
}
