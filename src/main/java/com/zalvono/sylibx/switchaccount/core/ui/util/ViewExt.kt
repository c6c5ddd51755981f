/*
 * Boolean visibility helpers: GONE frees layout space, while INVISIBLE hides the view but keeps
 * its space.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import android.view.View

fun View.setVisibleOrGone(toShow: Boolean) {
    visibility = if (toShow) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(toShow: Boolean) {
    visibility = if (toShow) View.VISIBLE else View.INVISIBLE
}
