package com.zalvono.dschat.util.comparator

import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.Drawer
import com.zalvono.dschat.util.SortOrder

/**
 * Compares drawers by section. Starred channels are ordered as in NaturalOrderComparator,
 * other channels by last view time within their section.
 */
class ChannelTimeOrderComparator : NaturalOrderComparator() {
    override fun compare(left: Drawer, right: Drawer): Int {
        // These remapped view types, not Drawer.viewType(), decide the sections. An unread channel
        // sorts into the starred, conversation or other section instead.
        val leftViewType = getViewType(left)
        val rightViewType = getViewType(right)
        if (leftViewType == rightViewType && left is Channel && right is Channel) {
            return when (leftViewType) {
                // Starred channels keep the parent's rules, including its TIME or NAME mode.
                Drawer.VIEW_TYPE_STAR -> compareFavoriteChannel(left, right)
                else -> {
                    // Visible channels come before hidden channels
                    var res = SortOrder.Ascending.compareOrder(left.isHidden(), right.isHidden())
                    if (res != 0) {
                        return res
                    }
                    if (leftViewType == Drawer.VIEW_TYPE_CONVERSATION) {
                        // Within conversations, bots and two-member channels come first.
                        val leftIsSynoBotOrDM = left.isSynoBot() || left.totalMemberCount() == 2
                        val rightIsSynoBotOrDM = right.isSynoBot() || right.totalMemberCount() == 2
                        res = SortOrder.Descending.compareOrder(leftIsSynoBotOrDM, rightIsSynoBotOrDM)
                        if (res != 0) {
                            return res
                        }
                    }
                    res = SortOrder.Descending.compareOrder(left.encrypted(), right.encrypted())
                    if (res != 0) {
                        return res
                    }
                    // The most recently viewed channel comes first. There is no name tie-break, so
                    // equal times compare as 0.
                    SortOrder.Descending.compareOrder(left.lastViewAt(), right.lastViewAt())
                }
            }
        }
        return SortOrder.Ascending.compareOrder(leftViewType, rightViewType)
    }

    /**
     * Get viewType of any type.
     *
     * @param drawer is the item whose section is needed.
     * @return viewType of a Drawer; unread channels are moved into the starred, conversation or
     * other channel section.
     */
    private fun getViewType(drawer: Drawer): Int {
        val viewType = drawer.viewType()
        if (drawer is Channel) {
            // The bot check runs before the unread check, so bots always land in the starred or
            // conversation section, whatever their own view type.
            return if (drawer.isSynoBot) {
                getSynoBotConversationViewType(drawer)
            } else if (viewType == Drawer.VIEW_TYPE_UNREAD) {
                if (drawer.isStar) {
                    Drawer.VIEW_TYPE_STAR
                } else if (drawer.isConversation) {
                    Drawer.VIEW_TYPE_CONVERSATION
                } else {
                    Drawer.VIEW_TYPE_CHANNEL
                }
            } else {
                viewType
            }
        }
        return viewType
    }
}
