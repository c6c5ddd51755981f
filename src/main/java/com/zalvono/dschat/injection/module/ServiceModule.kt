package com.zalvono.dschat.injection.module

import android.app.Service
import dagger.Module
import dagger.Provides

/**
 * Binds the service a ServiceComponent is built for.
 */
@Module
class ServiceModule(private val service: Service) {
    @Provides
    fun provideService(): Service = service
}
