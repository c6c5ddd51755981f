/*
 * Glide model loader that fetches a sticker's image stream through the AccountManager carried in
 * the model. buildLoadData derives a cache key and creates a fetcher; Glide then calls loadData,
 * and later cancel or cleanup on that fetcher. The fetcher keeps the subscription so it can be
 * cancelled, and the delivered stream so cleanup can close it.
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

/**
 * Loads a sticker's image (as sent in a post) from the server.
 */
class StickerLoader : ModelLoader<StickerLoader.StickerModel, InputStream> {

    /**
     * Accepts every StickerModel.
     */
    override fun handles(model: StickerModel): Boolean = true

    /**
     * Width and height are not part of the key, so one cache entry serves every size; e.g. id 7,
     * type "png" gives sticker:7:png.
     */
    override fun buildLoadData(model: StickerModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // The "sticker:" prefix keeps these entries apart from EmojiLoader's, which use the same
        // id and type.
        return ModelLoader.LoadData(ObjectKey("sticker:${model.stickerId}:${model.type}"), StickerFetcher(model, model.accountManager))
    }

    class StickerFetcher(private val mModel: StickerModel, private val mAccountManager: AccountManager) : DataFetcher<InputStream> {

        private var mSubscription: Subscription? = null
        private var mInputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // The subscription is stored so that cancel can stop a request still in flight.
            mSubscription = mAccountManager.fetchSticker(mModel.stickerId, mModel.type)
                    .subscribe(
                            { inputStream ->
                                mInputStream = inputStream
                                // The stream is kept so cleanup can close it once Glide has
                                // finished decoding.
                                callback.onDataReady(mInputStream)
                            },
                            { throwable ->
                                if (throwable is Exception) {
                                    callback.onLoadFailed(throwable)
                                }
                            })
        }

        override fun cancel() {
            // Does nothing before loadData has subscribed; unsubscribing stops further delivery to
            // the callback.
            mSubscription?.unsubscribe()
        }

        override fun cleanup() {
            mInputStream?.let {
                // Closes the stream without throwing.
                IOUtils.closeSilently(it)
            }
            // Clearing the field makes a second cleanup a no-op.
            mInputStream = null
        }

        override fun getDataClass() = InputStream::class.java

        /**
         * Reporting a remote source lets Glide's disk-cache strategy treat this data as fetched
         * from the network.
         */
        override fun getDataSource() = DataSource.REMOTE
    }

    /**
     * Carries the account manager so the loader itself holds no state.
     */
    class StickerModel(var stickerId: Int, var type: String, val accountManager: AccountManager)
}
