/*
 * Injects a ConnectivityService with the parent user graph's scoped instances, so the service
 * shares them with that user's workers and fragments.
 */
package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.service.ConnectivityService
import com.zalvono.dschat.injection.module.ServiceModule

/**
 * Hand-written [ServiceComponent]: the parent's scoped bindings, plus the service.
 */
class ServiceComponentImpl(
    private val parent: UserComponentImpl,
    private val module: ServiceModule,
) : ServiceComponent {
    override fun inject(connectivityService: ConnectivityService) {
        // Reading the parent's lazy property builds it on first access; later reads return that
        // same instance.
        connectivityService.mSocketHelper = parent.socketHelper
        connectivityService.mOkHttpClient = parent.okHttpClient
    }
}
