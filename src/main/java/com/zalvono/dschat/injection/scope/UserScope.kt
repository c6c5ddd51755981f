package com.zalvono.dschat.injection.scope

import javax.inject.Scope

/**
 * One instance per signed-in user (per UserComponent).
 */
@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class UserScope
