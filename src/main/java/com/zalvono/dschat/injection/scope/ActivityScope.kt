package com.zalvono.dschat.injection.scope

import javax.inject.Scope

/**
 * One instance per subcomponent (service or worker component).
 */
@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
