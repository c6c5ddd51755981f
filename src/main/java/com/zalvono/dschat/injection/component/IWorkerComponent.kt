/*
 * Dagger subcomponent that fills the injected members of five background worker classes. Each
 * inject overload takes one worker type and supplies its dependencies from this subcomponent's
 * bindings and those it inherits from its parent component, and bindings scoped with ActivityScope
 * are shared within one subcomponent instance.
 */
package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.worker.NotificationActionWorker
import com.zalvono.dschat.data.worker.PackageUpdateWorker
import com.zalvono.dschat.data.worker.PostPreviewWorker
import com.zalvono.dschat.data.worker.SocketWorker
import com.zalvono.dschat.data.worker.SyncWorker
import com.zalvono.dschat.injection.scope.ActivityScope
import dagger.Subcomponent

/**
 * Worker subcomponent - injects data/worker workers.
 */
@ActivityScope
@Subcomponent
interface IWorkerComponent {
    fun inject(socketWorker: SocketWorker)
    fun inject(packageUpdateWorker: PackageUpdateWorker)
    fun inject(syncWorker: SyncWorker)
    fun inject(notificationActionWorker: NotificationActionWorker)
    fun inject(postPreviewWorker: PostPreviewWorker)
}
