/*
 * Lazily builds a ServiceComponent for a JobIntentService by extending the app's user component
 * with a ServiceModule bound to that service. If the app has no user component yet, one is created
 * first. The result is cached, so later calls return the same component even if they pass a
 * different service.
 */
package com.zalvono.dschat.data.service

import android.content.Context

import androidx.core.app.JobIntentService

import com.zalvono.dschat.App
import com.zalvono.dschat.injection.component.ServiceComponent
import com.zalvono.dschat.injection.component.UserComponent
import com.zalvono.dschat.injection.component.provider.IComponentProvider
import com.zalvono.dschat.injection.module.ServiceModule

class ServiceComponentProvider : IComponentProvider<JobIntentService, ServiceComponent?> {
    private var mServiceComponent: ServiceComponent? = null

    override fun getComponent(bind: JobIntentService): ServiceComponent? {
        if (mServiceComponent == null) {
            val context: Context = bind
            val app: App = App.getInstance(context)
            var userComponent: UserComponent? = app.userComponent
            if (userComponent == null) {
                userComponent = app.createUserComponent(context)
            }
            // If no user component could be obtained, this stays null, and the next call tries to
            // build it again.
            mServiceComponent = userComponent?.plus(ServiceModule(bind))
        }
        return mServiceComponent
    }

    /**
     * This has no effect; injection happens through the component returned by getComponent, as in
     * ConnectivityService.onCreate.
     */
    override fun injectComponentTo(bind: JobIntentService) {}
}
