/*
 * Sets the lateinit fields of each WorkManager worker from the parent user graph. Each shown
 * worker's doWork calls its inject method before reading those fields. Because it reads the
 * parent's lazy properties, workers use the same instances as that user's fragments and services.
 */
package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.worker.NotificationActionWorker
import com.zalvono.dschat.data.worker.PackageUpdateWorker
import com.zalvono.dschat.data.worker.PostPreviewWorker
import com.zalvono.dschat.data.worker.SocketWorker
import com.zalvono.dschat.data.worker.SyncWorker

/**
 * Hand-written [IWorkerComponent]: sets each worker's injected fields from the parent's scoped
 * bindings.
 */
class WorkerComponentImpl(private val parent: UserComponentImpl) : IWorkerComponent {
    override fun inject(socketWorker: SocketWorker) {
        // SocketWorker and SyncWorker receive this one helper, so SyncWorker's isConnected check
        // sees a connection SocketWorker opened.
        socketWorker.mSocketHelper = parent.socketHelper
    }

    override fun inject(packageUpdateWorker: PackageUpdateWorker) {
        // PackageUpdateWorker reads only the account manager in doWork, but all three fields are
        // set.
        packageUpdateWorker.mPreferencesHelper = parent.preferencesHelperInstance
        packageUpdateWorker.mApiManager = parent.apiManagerInstance
        packageUpdateWorker.mAccountManager = parent.accountManagerInstance
    }

    override fun inject(syncWorker: SyncWorker) {
        syncWorker.mPreferencesHelper = parent.preferencesHelperInstance
        syncWorker.mApiManager = parent.apiManagerInstance
        syncWorker.mAccountManager = parent.accountManagerInstance
        // The socket helper lets relink skip work when already connected unless forced.
        syncWorker.mSocketHelper = parent.socketHelper
    }

    override fun inject(notificationActionWorker: NotificationActionWorker) {
        // Only the account manager is injected for this worker.
        notificationActionWorker.accountManager = parent.accountManagerInstance
    }

    override fun inject(postPreviewWorker: PostPreviewWorker) {
        // PostPreviewWorker checks the preview mode in preferences before fetching posts.
        postPreviewWorker.accountManager = parent.accountManagerInstance
        postPreviewWorker.preferencesHelper = parent.preferencesHelperInstance
    }
}
