/*
 * Marks a class with a target string; source retention means it is dropped at compile time.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class TestBy(val target: String)
