package com.zalvono.dschat.data.vo.chat;

import com.google.gson.annotations.SerializedName;

/**
 * One push message as the push service delivers it (JSON). {@code raw_data} is the text shown
 * when nothing is encrypted ("[channel] text"); {@code encrypted_data} is Base64 of a
 * {@link SasEncryptVo} JSON when the server encrypted it with the SAS key. {@link #getMessage()}
 * is the text finally shown, set by the app after decryption.
 */
public class NotificationVo {

    @SerializedName("message")
    private String message;

    @SerializedName("raw_data")
    private String rawData;

    @SerializedName("encrypted_data")
    private String encryptedData;

    @SerializedName("extra_data")
    private ExtraData extraData;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public ExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(ExtraData extraData) {
        this.extraData = extraData;
    }

    /**
     * Where the message belongs: channel, post and thread (0 for a channel post), and the post's
     * time in ms.
     */
    public static class ExtraData {

        @SerializedName("channel_id")
        private int channelId;

        @SerializedName("post_id")
        private long postId;

        @SerializedName("thread_id")
        private long threadId;

        @SerializedName("timestamp")
        private long timestamp;

        public ExtraData() {
        }

        public ExtraData(int channelId, long postId, long threadId, long timestamp) {
            this.channelId = channelId;
            this.postId = postId;
            this.threadId = threadId;
            this.timestamp = timestamp;
        }

        public int getChannelId() {
            return channelId;
        }

        public long getPostId() {
            return postId;
        }

        public long getThreadId() {
            return threadId;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
