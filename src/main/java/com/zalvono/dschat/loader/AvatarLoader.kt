/*
 * Loads a user's avatar image for Glide through AccountManager. buildLoadData derives a cache key
 * from the user and the requested type and pairs it with an AvatarFetcher. Glide then calls
 * loadData on that fetcher, which rejects disabled users and invalid avatar versions, subscribes
 * to the avatar stream and hands it to the callback. The fetched stream stays in the fetcher until
 * cleanup closes it.
 */
package com.zalvono.dschat.loader

import android.text.TextUtils
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.exception.UserDisabledException
import com.zalvono.dschat.data.model.User
import com.zalvono.sylib.util.IOUtils
import java.io.IOException
import java.io.InputStream
import rx.Subscription

class AvatarLoader : ModelLoader<AvatarLoader.AvatarModel, InputStream> {

    override fun handles(model: AvatarModel): Boolean = true

    override fun buildLoadData(model: AvatarModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        val user = model.user
        val type = model.type
        // The key includes avatarVersion, so a new version misses the cache. For example, userId
        // 42, appId 0, version 3 and type small give 42:0:3:small, while version 4 gives a
        // different key.
        return ModelLoader.LoadData(
            ObjectKey("${user.userId()}:${user.appId()}:${user.avatarVersion()}:$type"),
            AvatarFetcher(model, model.accountManager)
        )
    }

    class AvatarFetcher(private val mModel: AvatarLoader.AvatarModel, private val mAccountManager: AccountManager) : DataFetcher<InputStream> {

        private var mSubscription: Subscription? = null
        private var mInputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val user: User = mModel.user
            val type: String = mModel.type
            val userId = user.userId()
            val avatarVersion = user.avatarVersion()

            // A disabled user fails before any version check or network call is made.
            if (user.isDisabled) {
                return callback.onLoadFailed(UserDisabledException(user))
            }
            when {
                // A bot with appId 0 and version 0, or a human with a version of zero or less, is
                // reported to the callback as an IOException, and nothing is fetched.
                TextUtils.equals(user.type(), "bot") && user.appId() == 0 && avatarVersion == 0L ->
                    return callback.onLoadFailed(IOException("invalid bot version: $avatarVersion"))
                // Types other than bot and human pass both checks, and so does a bot with a
                // non-zero appId even at version 0.
                TextUtils.equals(user.type(), "human") && user.avatarVersion() <= 0L ->
                    return callback.onLoadFailed(IOException("invalid human version: $avatarVersion"))
            }
            mSubscription = mAccountManager.fetchAvatar(userId, type, avatarVersion)?.subscribe(
                { inputStream ->
                    mInputStream = inputStream
                    callback.onDataReady(mInputStream)
                },
                { throwable ->
                    if (throwable is Exception) {
                        // Reached only when the throwable is an Exception, the type onLoadFailed
                        // accepts; other throwables are not forwarded.
                        callback.onLoadFailed(throwable)
                    }
                })
        }

        override fun cancel() {
            mSubscription?.unsubscribe()
        }

        /**
         * Closes the stream delivered by onNext, if there is one, and drops the reference so that
         * a second call does nothing.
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

    class AvatarModel(var user: User, var type: String, val accountManager: AccountManager)
}
