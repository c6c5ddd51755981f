package com.zalvono.sylibx.login.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Source-only marker on a class, naming its target (e.g. a feature name or a class name).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class TestBy(val target: String)
