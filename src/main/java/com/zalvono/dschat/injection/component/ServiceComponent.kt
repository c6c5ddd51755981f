/*
 * Declares the injector for a running ConnectivityService, built per service from the user graph
 * through UserComponent.plus and implemented by ServiceComponentImpl.
 */
package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.service.ConnectivityService
import com.zalvono.dschat.injection.module.ServiceModule
import com.zalvono.dschat.injection.scope.ActivityScope
import dagger.Subcomponent

/**
 * Service subcomponent of [UserComponent] (made by [UserComponent.plus]).
 */
@ActivityScope
@Subcomponent(modules = [ServiceModule::class])
interface ServiceComponent {
    /**
     * Fills the service's injected fields; call it before the service reads them.
     */
    fun inject(connectivityService: ConnectivityService)
}
