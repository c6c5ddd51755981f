/*
 * Loads the image for a post's OG preview through Glide. buildLoadData keys the request on the URL
 * and returns an OGFetcher. That fetcher subscribes to AccountManager.fetchOG with the post id and
 * URL, hands the stream to Glide and closes it in cleanup.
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

class OGLoader: ModelLoader<OGLoader.OGModel, InputStream> {

    override fun handles(model: OGModel): Boolean = true

    override fun buildLoadData(model: OGModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // postId is left out of the key, so two posts linking the same url share one cached image
        // even though fetchOG receives the post id.
        return ModelLoader.LoadData(ObjectKey(model.url), OGFetcher(model, model.accountManager))
    }

    class OGFetcher(private val mModel: OGModel, private val mAccountManager: AccountManager) : DataFetcher<InputStream> {

        private var mSubscription: Subscription? = null
        private var mInputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val postId = mModel.postId
            val url = mModel.url

            mSubscription = mAccountManager.fetchOG(postId, url)
                    .subscribe(
                            { inputStream ->
                                mInputStream = inputStream
                                callback.onDataReady(mInputStream)
                            },
                            { throwable ->
                                if (throwable is Exception) {
                                    // Non-Exception throwables are not passed on, because
                                    // onLoadFailed accepts only Exception.
                                    callback.onLoadFailed(throwable)
                                }
                            })
        }

        /**
         * Unsubscribing stops a stream that has not arrived yet; a stream already delivered is
         * still closed by cleanup.
         */
        override fun cancel() {
            mSubscription?.unsubscribe()
        }

        override fun cleanup() {
            mInputStream?.let {
                IOUtils.closeSilently(it)
            }
            mInputStream = null
        }

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() = DataSource.REMOTE
    }

    class OGModel(var postId: Long, var url: String, val accountManager: AccountManager)
}
