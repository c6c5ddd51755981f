package com.zalvono.dschat.data.model;

/**
 * An entry of the channel drawer. The view type is the section it is listed in; lower values are
 * listed first.
 */
public interface Drawer {
    /** Channels with unread posts. */
    int VIEW_TYPE_UNREAD = 103;
    /** Starred channels. */
    int VIEW_TYPE_STAR = 105;
    /** Other channels. */
    int VIEW_TYPE_CHANNEL = 107;
    /** Conversations (direct and group messages). */
    int VIEW_TYPE_CONVERSATION = 110;

    int viewType();
}
