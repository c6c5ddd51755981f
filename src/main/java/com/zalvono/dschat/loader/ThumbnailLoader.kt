/*
 * Glide model loader that fetches a post's thumbnail stream through the AccountManager carried in
 * the model. buildLoadData makes a key from post id and size type and hands Glide a fetcher. The
 * fetcher subscribes in loadData, keeps the subscription for cancel and the delivered stream for
 * cleanup to close.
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
 * Loads the thumbnail of a post's file (image or video) from the server.
 */
class ThumbnailLoader : ModelLoader<ThumbnailLoader.ThumbnailModel, InputStream> {

    /**
     * Accepts every ThumbnailModel.
     */
    override fun handles(model: ThumbnailModel): Boolean = true

    /**
     * Requested width and height are left out, so each post and size type maps to one cache entry.
     */
    override fun buildLoadData(model: ThumbnailModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // One key per post and size, e.g. 1024:small.
        return ModelLoader.LoadData(ObjectKey("${model.postId}:${model.type}"), ThumbnailFetcher(model, model.accountManager))
    }

    class ThumbnailFetcher(private val mModel: ThumbnailModel, private val mAccountManager: AccountManager) : DataFetcher<InputStream> {

        private var mSubscription: Subscription? = null
        private var mInputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // Stored so that cancel can end the request if Glide drops the load.
            mSubscription = mAccountManager.fetchThumbnail(mModel.postId, mModel.type)
                    .subscribe(
                            { inputStream ->
                                mInputStream = inputStream
                                // Held after delivery so cleanup can close it.
                                callback.onDataReady(mInputStream)
                            },
                            { throwable ->
                                if (throwable is Exception) {
                                    callback.onLoadFailed(throwable)
                                }
                            })
        }

        override fun cancel() {
            // Does nothing if loadData has not yet subscribed.
            mSubscription?.unsubscribe()
        }

        override fun cleanup() {
            mInputStream?.let {
                // Closes the delivered stream without throwing.
                IOUtils.closeSilently(it)
            }
            // Clearing the field keeps a repeated cleanup from closing the stream twice.
            mInputStream = null
        }

        override fun getDataClass() = InputStream::class.java

        /**
         * Marks the data as fetched from the network, which Glide's disk-cache strategy uses.
         */
        override fun getDataSource() = DataSource.REMOTE
    }

    /**
     * The type string selects the thumbnail size the server returns.
     */
    class ThumbnailModel(var postId: Long, var type: String, val accountManager: AccountManager)
}
