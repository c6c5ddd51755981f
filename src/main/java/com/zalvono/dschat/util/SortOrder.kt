package com.zalvono.dschat.util

/**
 * Direction of a comparison. A null value sorts before any other in Ascending order, after it
 * in Descending order.
 */
enum class SortOrder {
    Ascending {
        override fun <T : Comparable<*>> compareOrder(left: T?, right: T?): Int = compareValues(left, right)
    },
    Descending {
        override fun <T : Comparable<*>> compareOrder(left: T?, right: T?): Int = compareValues(right, left)
    };

    /** Negative if left comes first in this order, positive if right does, else 0. */
    abstract fun <T : Comparable<*>> compareOrder(left: T?, right: T?): Int
}
