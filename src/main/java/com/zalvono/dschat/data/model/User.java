/*
 * User is an immutable chat user, built only through its nested Builder, whose build() copies each
 * pending value into a new User. The Builder starts the type at TYPE_HUMAN, so a user counts as a
 * person unless type() sets otherwise. Accessors fill in for missing values where callers need
 * them. displayName() falls back from nickname to username to "", and privilege checks treat a
 * missing list as empty.
 */
package com.zalvono.dschat.data.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * A chat user: a person ("human") or a bot ("bot"). Immutable; build with {@link #builder()}.
 */
public class User {
    /**
     * The two values the type field is meant to hold. The comparison is by string, so callers
     * should compare with equals, not ==.
     */
    public static final String TYPE_HUMAN = "human";
    public static final String TYPE_BOT = "bot";

    private final int userId;
    private final int appId;
    private final long avatarVersion;
    private final String type;
    private final String username;
    private final String nickname;
    private final boolean disabled;
    private final boolean deleted;
    private final String chatBotOutgoingUrl;
    private final List<String> privileges;
    private final int avatarColor;

    /**
     * Reached only through Builder.build(). A field added to User needs its matching Builder field
     * and setter too, or it stays at its default.
     */
    private User(Builder b) {
        userId = b.userId;
        appId = b.appId;
        avatarVersion = b.avatarVersion;
        type = b.type;
        username = b.username;
        nickname = b.nickname;
        disabled = b.disabled;
        deleted = b.deleted;
        chatBotOutgoingUrl = b.chatBotOutgoingUrl;
        privileges = b.privileges;
        avatarColor = b.avatarColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int userId() {
        return userId;
    }

    /** The app a bot belongs to; 0 for people and stand-alone bots. */
    public int appId() {
        return appId;
    }

    /** Raised by the server on every avatar change; 0 or less means no avatar. */
    public long avatarVersion() {
        return avatarVersion;
    }

    /** {@link #TYPE_HUMAN} or {@link #TYPE_BOT}. */
    public String type() {
        return type;
    }

    public String username() {
        return username;
    }

    public String nickname() {
        return nickname;
    }

    /** The nickname, or the user name when there is none. */
    @NonNull
    public String displayName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty nickname falls through. For
        // example, nickname "" with username "admin" gives "admin", and both null gives "".
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        return username == null ? "" : username;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** True when the bot has an outgoing URL, i.e. it can receive replies. */
    public boolean hasChatBotOutgoingUrl() {
        return !TextUtils.isEmpty(chatBotOutgoingUrl);
    }

    public boolean hasPrivilege(String privilege) {
        // A privilege list never set on the builder denies every privilege instead of throwing.
        return privileges != null && privileges.contains(privilege);
    }

    /** The avatar colour id, 1 to 9 (see AvatarUtil.avatarColorId). */
    public int avatarColor() {
        return avatarColor;
    }

    @NonNull
    public List<String> privileges() {
        // Same null fallback as hasPrivilege(), so callers can iterate without a check.
        return privileges == null ? Collections.emptyList() : privileges;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the id and the username, e.g. User{5, null} when no username was set.
        return "User{" + userId + ", " + username + "}";
    }

    public static class Builder {
        private int userId;
        private int appId;
        private long avatarVersion;
        /**
         * The default holds only until type() is called; calling type(null) replaces it, and
         * type() then returns null.
         */
        private String type = TYPE_HUMAN;
        private String username;
        private String nickname;
        private boolean disabled;
        private boolean deleted;
        private String chatBotOutgoingUrl;
        private List<String> privileges;
        private int avatarColor;

        public Builder userId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder appId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder avatarVersion(long avatarVersion) {
            this.avatarVersion = avatarVersion;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder nickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Builder deleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder chatBotOutgoingUrl(String chatBotOutgoingUrl) {
            this.chatBotOutgoingUrl = chatBotOutgoingUrl;
            return this;
        }

        public Builder privileges(List<String> privileges) {
            this.privileges = privileges;
            return this;
        }

        public Builder avatarColor(int avatarColor) {
            this.avatarColor = avatarColor;
            return this;
        }

        /**
         * Each call yields a new User from the current values, so one builder can be reused for
         * several users.
         */
        public User build() {
            return new User(this);
        }
    }
}
