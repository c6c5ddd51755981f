/*
 * Channel is an immutable chat channel with a nested Builder. A Builder copies its fields into a
 * new Channel on build(), and newBuilder() copies a channel's fields back into a fresh Builder. To
 * change one field, copy the channel, set the field and build. The original instance is left as it
 * was. Channel implements Drawer so the drawer can group entries by viewType(), which prefers an
 * explicit override and otherwise derives the section from the star and conversation flags. Two
 * accessors turn null fields into defaults, so callers never see null from them.
 */
package com.zalvono.dschat.data.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A chat channel (or conversation) of the signed-in user. Immutable; change a copy through
 * {@link #newBuilder()}.
 */
public class Channel implements Drawer {
    private final int channelId;
    private final String name;
    private final boolean conversation;
    private final boolean chatBot;
    private final boolean synoBot;
    private final boolean star;
    private final boolean hidden;
    private final boolean encrypted;
    private final int totalMemberCount;
    private final long lastViewAt;
    private final long channelOrderTime;
    private final int badgeNumber;
    private final int unread;
    private final boolean hasFailedPost;
    private final List<Integer> members;
    private final Map<Long, Integer> unreadThreadMap;
    /**
     * Boxed so that null can mean no override; viewType() then derives the section from star and
     * conversation instead.
     */
    private final Integer viewType;

    /**
     * Only Builder.build() reaches this constructor, and it copies every Builder field one for
     * one. A field added to Channel also needs a Builder field, a setter and a line in the
     * Builder's copy constructor, or newBuilder() will silently reset it to its default.
     */
    private Channel(Builder builder) {
        channelId = builder.channelId;
        name = builder.name;
        conversation = builder.conversation;
        chatBot = builder.chatBot;
        synoBot = builder.synoBot;
        star = builder.star;
        hidden = builder.hidden;
        encrypted = builder.encrypted;
        totalMemberCount = builder.totalMemberCount;
        lastViewAt = builder.lastViewAt;
        channelOrderTime = builder.channelOrderTime;
        badgeNumber = builder.badgeNumber;
        unread = builder.unread;
        hasFailedPost = builder.hasFailedPost;
        members = builder.members;
        unreadThreadMap = builder.unreadThreadMap;
        viewType = builder.viewType;
    }

    /**
     * Every field starts at its Java default (0, false or null), so an unset flag reads false and
     * an unset viewType leaves the section computed.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from all of this channel's fields. For example,
     * channel.newBuilder().star(true).build() gives a channel equal to this one apart from star,
     * while this instance keeps star as it was.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public int channelId() {
        return channelId;
    }

    /** The channel's own name; null or empty for conversations without one. */
    @Nullable
    public String name() {
        return name;
    }

    /** The name shown for the channel: its name, or "" when it has none. */
    @NonNull
    public String displayName() {
        // Only null is mapped to ""; an empty name is returned as it is.
        return name == null ? "" : name;
    }

    public boolean isConversation() {
        return conversation;
    }

    public boolean isChatBot() {
        return chatBot;
    }

    /** The conversation with the system's own bot. */
    public boolean isSynoBot() {
        return synoBot;
    }

    public boolean isStar() {
        return star;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean encrypted() {
        return encrypted;
    }

    public int totalMemberCount() {
        return totalMemberCount;
    }

    /** When the user last viewed the channel (ms). */
    public long lastViewAt() {
        return lastViewAt;
    }

    /** The time the TIME sort method orders by (ms). */
    public long channelOrderTime() {
        return channelOrderTime;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public int unread() {
        return unread;
    }

    public boolean hasFailedPost() {
        return hasFailedPost;
    }

    /** Member user ids, or null when the list was not loaded with the channel. */
    @Nullable
    public List<Integer> members() {
        return members;
    }

    /** Unread count per thread id. */
    @NonNull
    public Map<Long, Integer> unreadThreadMap() {
        // A map never set on the builder reads as an empty map, so callers can look up a thread id
        // without a null check. Looking up an absent thread id still yields null, not 0.
        return unreadThreadMap == null ? Collections.emptyMap() : unreadThreadMap;
    }

    /**
     * The drawer section: the one set on the builder, else starred, conversation or other
     * channel.
     */
    @Override
    public int viewType() {
        // An explicit override beats every flag. For example, a starred channel built with
        // VIEW_TYPE_UNREAD lists in section 103, ahead of the star section at 105.
        if (viewType != null) {
            return viewType;
        }
        // Star is tested before conversation, so a starred conversation lands in VIEW_TYPE_STAR
        // (105), not VIEW_TYPE_CONVERSATION (110).
        if (star) {
            return VIEW_TYPE_STAR;
        }
        return conversation ? VIEW_TYPE_CONVERSATION : VIEW_TYPE_CHANNEL;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the id and the raw name; an unnamed conversation prints as Channel{7, null},
        // not with displayName()'s "".
        return "Channel{" + channelId + ", " + name + "}";
    }

    /**
     * A mutable holder of pending values. Setters return the same Builder so they can be chained
     * before build().
     */
    public static class Builder {
        private int channelId;
        private String name;
        private boolean conversation;
        private boolean chatBot;
        private boolean synoBot;
        private boolean star;
        private boolean hidden;
        private boolean encrypted;
        private int totalMemberCount;
        private long lastViewAt;
        private long channelOrderTime;
        private int badgeNumber;
        private int unread;
        private boolean hasFailedPost;
        private List<Integer> members;
        private Map<Long, Integer> unreadThreadMap;
        private Integer viewType;

        public Builder() {
        }

        /**
         * Private, so only newBuilder() reaches it; it copies each field of the given channel in
         * the same order as the Channel constructor.
         */
        private Builder(Channel c) {
            channelId = c.channelId;
            name = c.name;
            conversation = c.conversation;
            chatBot = c.chatBot;
            synoBot = c.synoBot;
            star = c.star;
            hidden = c.hidden;
            encrypted = c.encrypted;
            totalMemberCount = c.totalMemberCount;
            lastViewAt = c.lastViewAt;
            channelOrderTime = c.channelOrderTime;
            badgeNumber = c.badgeNumber;
            unread = c.unread;
            hasFailedPost = c.hasFailedPost;
            members = c.members;
            unreadThreadMap = c.unreadThreadMap;
            viewType = c.viewType;
        }

        public Builder channelId(int channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder conversation(boolean conversation) {
            this.conversation = conversation;
            return this;
        }

        public Builder chatBot(boolean chatBot) {
            this.chatBot = chatBot;
            return this;
        }

        public Builder synoBot(boolean synoBot) {
            this.synoBot = synoBot;
            return this;
        }

        public Builder star(boolean star) {
            this.star = star;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder encrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public Builder totalMemberCount(int totalMemberCount) {
            this.totalMemberCount = totalMemberCount;
            return this;
        }

        public Builder lastViewAt(long lastViewAt) {
            this.lastViewAt = lastViewAt;
            return this;
        }

        public Builder channelOrderTime(long channelOrderTime) {
            this.channelOrderTime = channelOrderTime;
            return this;
        }

        public Builder badgeNumber(int badgeNumber) {
            this.badgeNumber = badgeNumber;
            return this;
        }

        public Builder unread(int unread) {
            this.unread = unread;
            return this;
        }

        public Builder hasFailedPost(boolean hasFailedPost) {
            this.hasFailedPost = hasFailedPost;
            return this;
        }

        public Builder members(List<Integer> members) {
            this.members = members;
            return this;
        }

        public Builder unreadThreadMap(Map<Long, Integer> unreadThreadMap) {
            this.unreadThreadMap = unreadThreadMap;
            return this;
        }

        /** Overrides the computed section, e.g. {@link Drawer#VIEW_TYPE_UNREAD}. */
        public Builder viewType(Integer viewType) {
            // Passing null clears an override that newBuilder() copied over, so the section is
            // derived from the flags again.
            this.viewType = viewType;
            return this;
        }

        /**
         * Each call makes a new Channel from the current values, so the builder can be changed and
         * built again without touching channels already built.
         */
        public Channel build() {
            return new Channel(this);
        }
    }
}
