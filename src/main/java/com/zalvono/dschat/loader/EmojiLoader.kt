/*
 * Loads a sticker emoji image for Glide by sticker id and type. buildLoadData keys the request on
 * those two values and returns an EmojiFetcher. Its loadData subscribes to
 * AccountManager.fetchSticker and passes the resulting stream to Glide's callback. cancel
 * unsubscribes, and cleanup closes the stream that was stored.
 */
package com.zalvono.dschat.loader

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.zalvono.dschat.data.AccountManager
import com.zalvono.sylib.util.IOUtils
import java.io.InputStream
import rx.Subscription

class EmojiLoader: ModelLoader<EmojiLoader.EmojiModel, InputStream> {

    override fun handles(model: EmojiModel): Boolean = true

    override fun buildLoadData(model: EmojiModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // The key is built from stickerId and type only, such as 7:large for sticker 7 with type
        // large. Any EmojiModel with the same pair therefore shares one cache entry, whatever its
        // accountManager.
        return ModelLoader.LoadData(ObjectKey("${model.stickerId}:${model.type}"), EmojiFetcher(model, model.accountManager))
    }

    class EmojiFetcher(private val mModel: EmojiLoader.EmojiModel, private val mAccountManager: AccountManager) : DataFetcher<InputStream> {

        private var mSubscription: Subscription? = null
        private var mInputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val stickerId: Int = mModel.stickerId
            val type: String = mModel.type

            mSubscription = mAccountManager.fetchSticker(stickerId, type)
                    .subscribe(
                            { inputStream ->
                                mInputStream = inputStream
                                callback.onDataReady(mInputStream)
                            },
                            { throwable ->
                                if (throwable is Exception) {
                                    // Only Exception instances reach this point, because
                                    // onLoadFailed requires one.
                                    callback.onLoadFailed(throwable)
                                }
                            })
        }

        override fun cancel() {
            mSubscription?.unsubscribe()
        }

        /**
         * Glide calls cleanup after it has consumed the data, so the stream is closed here rather
         * than in onNext.
         */
        override fun cleanup() {
            mInputStream?.let {
                IOUtils.closeSilently(it)
            }
            mInputStream = null
        }

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() = DataSource.REMOTE
    }

    class EmojiModel(var stickerId: Int, var type: String, val accountManager: AccountManager)
}
