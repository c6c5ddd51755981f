/*
 * Kinds of connection list, which choose the adapter's overflow menu.
 */
package com.zalvono.sylibx.switchaccount.core.ui.adapter

enum class Category {
    Current, History, Other
}
