package com.zalvono.dschat.util.comparator

import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.Drawer
import com.zalvono.dschat.util.SortOrder
import java.util.Locale

/**
 * Compares drawers by their view type (section). Channels within the same section are ordered
 * by the section's rules and then alphabetically, except in the TIME sort method.
 */
open class NaturalOrderComparator : Comparator<Drawer> {
    /**
     * Sort method, either "TIME" or "NAME".
     */
    private var mSortMethod: String = PreferencesHelper.SORT_METHOD_NAME

    /**
     * Store mSortMethod according to caller.
     *
     * @param sortMethod is "TIME" or "NAME"; any other value falls back to "NAME".
     * @return this
     */
    fun sortMethod(sortMethod: String): NaturalOrderComparator {
        // Any value other than "TIME" is stored as "NAME", so orderBySortMethod only ever sees
        // these two values.
        mSortMethod = if (PreferencesHelper.SORT_METHOD_TIME == sortMethod) {
            sortMethod
        } else {
            PreferencesHelper.SORT_METHOD_NAME
        }
        return this
    }

    override fun compare(left: Drawer, right: Drawer): Int {
        val leftViewType = left.viewType()
        val rightViewType = right.viewType()
        if (left is Channel &&
            right is Channel &&
            (leftViewType == rightViewType)
        ) {
            // Section rules apply only to two channels with the same view type. All other pairs
            // are ordered by view type alone, so a channel and a non-channel with equal view types
            // compare as 0.
            return when (leftViewType) {
                Drawer.VIEW_TYPE_STAR -> compareFavoriteChannel(left, right)
                Drawer.VIEW_TYPE_UNREAD -> compareUnreadChannel(left, right)
                else -> orderBySortMethod(left, right, Pair(Channel::encrypted, SortOrder.Descending))
            }
        }

        return SortOrder.Ascending.compareOrder(leftViewType, rightViewType)
    }

    /**
     * Compare two favorite channel.
     *
     * @param leftChannel is one of channels needs to be compared.
     * @param rightChannel is one of channels needs to be compared.
     * @return value less than zero if leftChannel is less than rightChannel;
     * zero if leftChannel's order is same with rightChannel; and a value greater than zero
     * if leftChannel is greater than rightChannel.
     */
    protected fun compareFavoriteChannel(leftChannel: Channel, rightChannel: Channel): Int {
        return orderBySortMethod(
            leftChannel,
            rightChannel,
            Pair(Channel::isSynoBot, SortOrder.Descending),
            Pair(Channel::encrypted, SortOrder.Descending)
        )
    }

    /**
     * Compare two unread channel.
     *
     * @param leftChannel is one of channels needs to be compared.
     * @param rightChannel is one of channels needs to be compared.
     * @return value less than zero if leftChannel is less than rightChannel;
     * zero if leftChannel's order is same with rightChannel; and a value greater than zero
     * if leftChannel is greater than rightChannel.
     */
    private fun compareUnreadChannel(leftChannel: Channel, rightChannel: Channel): Int = orderBySortMethod(
        leftChannel,
        rightChannel,
        { channel: Channel -> channel.badgeNumber > 0 } to SortOrder.Descending,
        { channel: Channel -> channel.badgeNumber <= 0 && channel.hasFailedPost() } to SortOrder.Ascending,
        Channel::isSynoBot to SortOrder.Descending,
        Channel::encrypted to SortOrder.Descending
    )

    /**
     * View type of a bot conversation channel.
     *
     * @param channel is the bot conversation channel.
     * @return VIEW_TYPE_STAR if the channel is starred, otherwise VIEW_TYPE_CONVERSATION.
     */
    protected fun getSynoBotConversationViewType(channel: Channel): Int = if (channel.isStar) {
        // Starred channels go through compareFavoriteChannel, so starred bots sort with the
        // favorites.
        Drawer.VIEW_TYPE_STAR
    } else {
        Drawer.VIEW_TYPE_CONVERSATION
    }

    /**
     * Compare two channels with multiple sort rules and fallback to alphabetical order.
     *
     * @param left is one of channels needs to be compared.
     * @param right is one of channels needs to be compared.
     * @param compareRules are the sort rules to apply in order.
     * @return value less than zero if left is less than right;
     * zero if left's order is same with right; and a value greater than zero
     * if left is greater than right.
     */
    private fun orderBySortMethod(
        left: Channel,
        right: Channel,
        vararg compareRules: Pair<(Channel) -> Boolean, SortOrder>
    ): Int {
        // Handle TIME sort method
        if (PreferencesHelper.SORT_METHOD_TIME == mSortMethod) {
            // In TIME mode the passed rules are ignored and there is no alphabetical tie-break, so
            // channels with equal order times compare as 0.
            return SortOrder.Descending.compareOrder(left.channelOrderTime(), right.channelOrderTime())
        }

        // Apply each compare rule in order
        for ((property, sortOrder) in compareRules) {
            // Rules are checked in order, and the first one that tells the pair apart decides, so
            // earlier rules outrank later ones.
            val result = sortOrder.compareOrder(property(left), property(right))
            if (result != 0) {
                return result
            }
        }

        // Fallback to alphabetical order
        return orderByAlphabetical(left, right)
    }

    /**
     * Compare two channels by alphabetical order.
     *
     * @param left is one of channels needs to be compared.
     * @param right is one of channels needs to be compared.
     * @return value less than zero if leftChannel is less than rightChannel;
     * zero if leftChannel's order is same with rightChannel; and a value greater than zero
     * if leftChannel is greater than rightChannel.
     */
    private fun orderByAlphabetical(left: Channel, right: Channel): Int {
        // Lowercasing makes the order case-insensitive, but it depends on the device locale.
        val s1 = left.displayName().lowercase(Locale.getDefault())
        val s2 = right.displayName().lowercase(Locale.getDefault())
        var thisMarker = 0
        var thatMarker = 0
        while (true) {
            var thisChar = charAt(s1, thisMarker)
            var thatChar = charAt(s2, thatMarker)

            // Skip whitespace
            while (Character.isSpaceChar(thisChar)) {
                thisMarker++
                thisChar = charAt(s1, thisMarker)
            }
            while (Character.isSpaceChar(thatChar)) {
                thatMarker++
                thatChar = charAt(s2, thatMarker)
            }

            // Process run of digits
            val bothDigits = Character.isDigit(thisChar) && Character.isDigit(thatChar)
            if (bothDigits) {
                // Digit runs compare by value, so "ch2" sorts before "ch10". If the runs are
                // equal, the loop goes on comparing them one character at a time.
                val result = compareRight(s1.substring(thisMarker), s2.substring(thatMarker))
                if (result != 0) return result
            }
            // Both names ended without a difference.
            if (thisChar.code == 0 && thatChar.code == 0) return 0

            // Compare character
            if (thisChar < thatChar) {
                return -1
            } else if (thisChar > thatChar) {
                return 1
            }
            thisMarker++
            thatMarker++
        }
    }

    /**
     * Compare two runs of digits numerically.
     *
     * @param left is formatted in case to compare two channel order.
     * @param right is formatted in case to compare two channel order.
     * @return bias toward left.
     */
    private fun compareRight(left: String, right: String): Int {
        var bias = 0
        var indexOfLeft = 0
        var indexOfRight = 0

        // The longer digit run wins outright: "123" > "45", and "007" > "7". For equal lengths,
        // the first differing digit is kept in bias and returned once both runs end. For example,
        // "45" vs "47" gives -1.
        while (true) {
            // The longest run of digits wins. That aside, the greatest
            // value wins, but we can't know that it will until we've scanned
            // both numbers to know that they have the same magnitude, so we
            // remember it in BIAS.
            val digitOfLeft = charAt(left, indexOfLeft)
            val digitOfRight = charAt(right, indexOfRight)
            // Both runs ended at the same length, so the first differing digit decides.
            if (!Character.isDigit(digitOfLeft) && !Character.isDigit(digitOfRight)) {
                return bias
            } else if (!Character.isDigit(digitOfLeft)) {
                return -1
            } else if (!Character.isDigit(digitOfRight)) {
                return 1
            } else if (digitOfLeft < digitOfRight) {
                if (bias == 0) {
                    bias = -1
                }
            } else if (digitOfLeft > digitOfRight) {
                if (bias == 0) {
                    bias = +1
                }
            } else if (digitOfLeft.code == 0 && digitOfRight.code == 0) {
                return bias
            }
            indexOfLeft++
            indexOfRight++
        }
    }

    /**
     * A method which get char from String with specific index.
     *
     * @param s is the target of getting char.
     * @param i is index of char.
     * @return char with specific index, or the zero char past the end.
     */
    private fun charAt(s: String, i: Int): Char {
        // The zero char is neither a digit nor a space char, so it acts as an end marker that
        // stops every scanning loop.
        return if (i >= s.length) 0.toChar() else s[i]
    }
}
