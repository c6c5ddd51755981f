/*
 * Builds, replaces and clears chat push notifications from incoming push message strings.
 * notifyReceivedMessage parses the JSON payload, decrypts its body with the stored shared key when
 * one is present, and inserts it into the injected notifications list, which is then re-sorted by
 * timestamp. That list drives the inbox or messaging lines, the message count in the title and the
 * conversation data for one notification per channel/thread pair. A NotificationTag built from
 * that pair is used to show, replace and clear the posted notification. Clearing works by pair,
 * for everything, or by fetching channels and dropping entries whose unread state shows them as
 * read.
 */
package com.zalvono.dschat.util

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.BubbleMetadata
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.exception.SodiumException
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.NotificationContent
import com.zalvono.dschat.data.local.NotificationGroup
import com.zalvono.dschat.data.local.NotificationHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.local.SodiumHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.receiver.NotificationReceiver
import com.zalvono.dschat.data.vo.chat.NotificationVo
import com.zalvono.dschat.data.vo.chat.SasEncryptVo
import com.zalvono.dschat.data.worker.ClearReadNotificationWorker
import com.zalvono.dschat.data.worker.PostPreviewWorker
import com.zalvono.dschat.data.worker.SyncWorker
import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.dschat.ui.activity.BubbleActivity
import com.zalvono.dschat.ui.activity.MainActivity
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.regex.Pattern
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The companion helpers construct new instances directly, so each call runs init and injection
 * again. Anything that must persist between calls, notably the queued notifications, lives only in
 * the injected objects.
 */
@Singleton
open class PushNotificationUtils constructor(mContext: Context) {

    companion object {
        /**
         * Caps the lines shown inside one notification's style. The title count in
         * getInboxStyleAndTitle still counts every matching entry, so eight queued messages show a
         * count of 8 but only five lines.
         */
        const val MAX_MESSAGE_COUNT_PER_NOTIFICATION = 5
        /**
         * Result key of the RemoteInput in getReplyAction. Reply text can only be read back from
         * the result bundle under this same key.
         */
        const val KEY_TEXT_REPLY = "key_text_reply"
        /**
         * Milliseconds passed as the auto-dismiss timeout for successful reply and snooze results.
         * Failure results get null, so they stay posted until the user acts on them.
         */
        private const val TIMEOUT = 5000L
        /**
         * Passed to BubbleMetadata.Builder.setDesiredHeight, which takes a height in dp.
         */
        private const val BUBBLE_NOTIFICATION_HEIGHT = 600
        protected var TAG: String = PushNotificationUtils::class.java.simpleName

        @JvmStatic
        fun clearNotification(context: Context, channelId: Int, threadId: Long) {
            PushNotificationUtils(context).clearNotification(channelId, threadId)
        }

        @JvmStatic
        fun clearAllNotification(context: Context) {
            PushNotificationUtils(context).clearAllNotification()
        }

        /**
         * Returns null when neither the in-memory list nor the status bar holds anything to check.
         * Otherwise the fetch has already been subscribed once before the observable is returned.
         */
        @JvmStatic
        fun fetchChannelsToClearReadNotification(context: Context): Observable<List<Channel>>? {
            return PushNotificationUtils(context).fetchChannelsToClearReadNotification()
        }

        @JvmStatic
        fun fetchSingleChannelToClearReadNotification(context: Context, channelId: Int) {
            PushNotificationUtils(context).fetchSingleChannelToClearReadNotification(channelId)
        }

        @JvmStatic
        fun showNotificationReplyResult(context: Context, isSuccess: Boolean, channelId: Int,
                                        postId: Long, threadId: Long, message: String) {
            PushNotificationUtils(context).showReplyResult(isSuccess, channelId, postId, threadId, message)
        }

        @JvmStatic
        fun showNotificationSnoozeResult(context: Context, isSuccess: Boolean, channelId: Int,
                                        postId: Long, threadId: Long) {
            PushNotificationUtils(context).showSnoozeResult(isSuccess, channelId, postId, threadId)
        }
    }

    @Inject
    lateinit var gson: Gson

    @Inject
    lateinit var notifications: MutableList<NotificationVo>

    @Inject
    lateinit var notificationHelper: NotificationHelper

    @Inject
    lateinit var preferencesHelper: PreferencesHelper

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var databaseHelper: DatabaseHelper

    @Inject
    lateinit var shortcutManager: ChatShortcutManager

    /**
     * Context used for every string, intent and worker call. Companion helpers pass whatever
     * context their caller has.
     */
    protected var mContext: Context = mContext

    /**
     * Creates the push component on first use, using the account read through a fresh
     * PreferencesHelper. It then injects the lateinit fields. If pushComponent is still null after
     * this, injection is skipped and the first access to any of those fields throws
     * UninitializedPropertyAccessException.
     */
    init {
        val app = App.getInstance(mContext)
        if (app.pushComponent == null) {
            val account = PreferencesHelper(mContext, Gson()).account
            app.createPushComponent(UserModule(mContext, account))
        }
        app.pushComponent?.inject(this)
    }

    /**
     * Entry point for a raw push payload. It parses the payload, queues the message, then builds
     * and posts the notification for that message's channel/thread. It does nothing while the app
     * is in the foreground, when no account is stored, or when the payload is missing or has no
     * extraData.
     */
    internal fun notifyReceivedMessage(messageString: String) {
        val vo = gson.fromJson(messageString, NotificationVo::class.java)
        val account = preferencesHelper.account
        if (App.getInstance(mContext).isForeground || account == null || vo?.extraData == null) {
            return
        }
        // Returns when decryption yields an empty message. Nothing is queued or posted in that
        // case.
        if (!addNotificationVoToListIfNecessary(vo)) return

        // Index 0 is whichever entry the timestamp sort placed first. If another queued entry
        // sorts ahead of the new one, that entry's channel and thread are used.
        val latestVo: NotificationVo = notifications[0]

        // A message such as "[Team] hello" gives "[Team]". A message without a bracket prefix
        // gives "".
        val channelName: String = getChannelNameFromMessage(latestVo.message)

        val extraData = latestVo.extraData ?: return
        val channelId = extraData.channelId
        val postId = extraData.postId
        val threadId = extraData.threadId

        val (style, title) = getInboxStyleAndTitle(channelId, threadId, channelName)
        // The text after the channel prefix, trimmed: "[Team] hello" becomes "hello". With an
        // empty prefix, the whole message is kept.
        val content: String = latestVo.message.substringAfter(channelName).trim()

        val intent: PendingIntent = getContentPendingIntent(channelId, postId, threadId)
        val notificationContent = NotificationContent(title, content, intent)
        val group = NotificationGroup("com.zalvono.dschat_group")
        var builder: NotificationCompat.Builder = NotificationHelper
                .newNotificationBuilder(mContext, notificationContent, group)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setAutoCancel(true)
                .setDeleteIntent(getContentDeleteIntent(channelId, threadId))
                .addAction(0,
                        mContext.getString(R.string.notification_snooze_label),
                        getSnoozePendingIntent(channelId, postId, threadId)
                )
        // On Android 11 and later, the notification is built as a conversation: it gets a
        // published shortcut, a Person, bubble metadata and MessagingStyle instead of InboxStyle.
        // If the channel query errors or finds nothing, the method returns without posting, while
        // the message stays in the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var channel = accountManager.queryChannel(channelId)
                    .onErrorReturn { null }
                    .toBlocking()
                    .firstOrDefault(null) ?: return
            // A channel without a name gets a display name from ChatShortcutManager, so the
            // shortcut and the Person have a readable label.
            if (channel.name().isNullOrEmpty()) {
                val displayName = ChatShortcutManager.getChannelDisPlayName(channel)
                channel = channel.newBuilder().name(displayName).build()
            }

            // The same member list, without the current user, feeds the shortcut, the Person icon
            // and the bubble icon.
            val channelUsersIDExcludeSelf = getChannelUsersIDExcludeSelf(channel)
            shortcutManager.addDynamicShortCuts(channelUsersIDExcludeSelf, channel)
            val channelPerson = getChannelPerson(channelUsersIDExcludeSelf, channel)
            builder.addPerson(channelPerson.uri)
            builder.setCategory(Notification.CATEGORY_MESSAGE)
            // The conversation features look up a shortcut by this id. It has to equal the id
            // under which the shortcut for this channel is published.
            builder.setShortcutId(channelId.toString())
            builder.setBubbleMetadata(getBubbleMetaData(channelUsersIDExcludeSelf, channel, postId, threadId))
            builder.setStyle(getMessageStyle(channelPerson, channelId, threadId, channelName))
        } else {
            builder.setStyle(style)
        }
        // The reply action is added only when the channel can currently be written to. The snooze
        // action added above is always present.
        if (supportReplyAction(channelId)) {
            builder = builder.addAction(getReplyAction(channelId, postId, threadId))
        }
        // The channel/thread pair yields the tag id and name. Posting again with the same pair
        // replaces the earlier notification for that thread instead of adding a second one.
        val notificationTag = NotificationTag(channelId, threadId)
        notificationHelper.show(builder, notificationTag.id, notificationTag.name)

        // fetch preview only if notification is created.
        PostPreviewWorker.fetchPost(mContext, channelId)
        // Schedules the background job that later removes notifications which have been read
        // elsewhere.
        ClearReadNotificationWorker.schedule(mContext)
    }

    /**
     * Uses the channel's embedded member list when present, otherwise fetches the members with a
     * blocking call. A fetch error or a null result gives an empty list. The current user's id is
     * then filtered out.
     */
    private fun getChannelUsersIDExcludeSelf(channel: Channel): List<Int> {
        val userIds = channel.members() ?: accountManager.fetchChannelMembers(channel.channelId())
                .onErrorReturn { null }
                .toBlocking()
                .firstOrDefault(null)?.userIds() ?: return listOf()
        return userIds.filter { it != preferencesHelper.myUserId }
    }

    /**
     * Takes the first five entries of the sorted, filtered list and reverses them. For filtered
     * entries [a, b, c, d, e, f], the result is [e, d, c, b, a].
     */
    private fun getFiveLatestNotifications(channelId: Int, threadId: Long): List<NotificationVo> {
        return getFilteredNotifications(channelId, threadId)
                .take(MAX_MESSAGE_COUNT_PER_NOTIFICATION)
                .reversed()
    }

    /**
     * Entries whose extraData is null never match, so they are never shown in any style and are
     * never removed by the per-thread clear.
     */
    private fun getFilteredNotifications(channelId: Int, threadId: Long): List<NotificationVo> {
        return notifications.filter { notificationVo ->
            notificationVo.extraData?.let { it.channelId == channelId && it.threadId == threadId } ?: false
        }
    }

    /**
     * Every line is added with the current time and the channel Person as sender. Display order
     * therefore follows the list order from getFiveLatestNotifications, not the messages' own
     * timestamps.
     */
    private fun getMessageStyle(channelPerson: Person, channelId: Int, threadId: Long, channelName: String): MessagingStyle {
        val style: MessagingStyle = MessagingStyle(channelPerson)
        getFiveLatestNotifications(channelId, threadId)
                .forEach { notification ->
                    val content = notification.message.substringAfter(channelName).trim()
                    style.addMessage(content, System.currentTimeMillis(), channelPerson)
                }
        return style
    }

    /**
     * ACTION_VIEW makes getPendingIntent create this intent as mutable. The icon is the same
     * channel icon used for the Person.
     */
    private fun getBubbleMetaData(uids: List<Int>, channel: Channel, postId: Long, threadId: Long): BubbleMetadata {
        val intent = Intent(mContext, BubbleActivity::class.java)
                .putExtra(BubbleActivity.EXTRA_CHANNEL_ID, channel.channelId())
                .putExtra(BubbleActivity.EXTRA_POST_ID, postId)
                .putExtra(BubbleActivity.EXTRA_THREAD_ID, threadId)
                .setAction(Intent.ACTION_VIEW)
        val pendingIntent = getPendingIntent(PendingIntent::getActivity, intent)
        val iconCompat = AvatarUtil.getChannelIconCompat(channel, uids, accountManager, mContext)
        return BubbleMetadata.Builder(pendingIntent, iconCompat)
                .setDesiredHeight(BUBBLE_NOTIFICATION_HEIGHT)
                .build()
    }

    private fun getChannelPerson(uids: List<Int>, channel: Channel): Person {
        val iconCompat = AvatarUtil.getChannelIconCompat(channel, uids, accountManager, mContext)
        return Person.Builder().setName(channel.displayName())
                .setIcon(iconCompat)
                .build()
    }

    private fun getChannelNameFromMessage(message: String): String {
        // Matches a leading "[...]" followed by whitespace, up to the first "] ". The returned
        // group keeps the brackets and drops the whitespace. Without such a prefix this returns "",
        // and substringAfter("") then keeps the whole message.
        val matcher = Pattern.compile("^\\[.+?\\]\\s").matcher(message)
        if (matcher.find()) {
            return matcher.group().trimEnd()
        }
        return ""
    }

    private fun supportReplyAction(channelId: Int): Boolean {
        // hide reply button if channel has no permission to send message.
        val channel = databaseHelper.queryChannel(channelId)
                .toBlocking().firstOrDefault(null)
        if (channel == null) return false

        // Encrypted channels never get an inline reply action.
        if (channel.encrypted()) return false

        // A chat-bot channel allows replies only if its bot user exists, has an outgoing URL, and
        // is neither deleted nor disabled.
        if (channel.isChatBot()) {
            val user = databaseHelper.queryChatBot(channel)
                    .toBlocking().firstOrDefault(null)
            if (user == null) return false
            return user.hasChatBotOutgoingUrl() && !user.isDeleted() && !user.isDisabled()
        }

        return true
    }

    /**
     * Drops every queued entry for the pair and cancels the posted notification. The next message
     * for that thread therefore starts again from a count of 1.
     */
    private fun clearNotification(channelId: Int, threadId: Long) {
        val set = notifications.filter { notificationVo ->
            notificationVo.extraData?.let { it.channelId == channelId && it.threadId == threadId } ?: false
        }.toSet()

        notifications.removeAll(set)

        val notificationTag = NotificationTag(channelId, threadId)
        notificationHelper.clear(notificationTag.id, notificationTag.name)
    }

    /**
     * Cancels the posted notifications through NotificationHelper and empties the in-memory queue.
     */
    private fun clearAllNotification() {
        notificationHelper.clearAll()
        notifications.clear()
    }

    /**
     * Rebuilds a NotificationTag from each posted notification's tag string. Blank tags and tags
     * that are not valid JSON are skipped, so only notifications posted with a parsable tag are
     * considered later.
     */
    private fun getStatusBarNotificationsTag(): List<NotificationTag> {
        val notificationTags = mutableListOf<NotificationTag>()
        for (notification in notificationHelper.statusBarNotificationList) {
            if (notification.tag.isNullOrBlank()) continue
            try {
                val tag = gson.fromJson(notification.tag, NotificationTag::class.java)
                notificationTags.add(tag)
            } catch (e: JsonSyntaxException) {
                // skip tags that are not a NotificationTag
            }
        }
        return notificationTags
    }

    /**
     * Collects channel ids from both the queue and the status bar, then removes duplicates. For
     * example, [3, 5] and [5, 7] become [3, 5, 7].
     */
    private fun fetchChannelsToClearReadNotification(): Observable<List<Channel>>? {
        val channelIds = mutableListOf<Int>()
        channelIds.addAll(notifications.map { it.extraData.channelId })
        channelIds.addAll(getStatusBarNotificationsTag().map { it.channelId })
        return internalFetchChannelsToClearReadNotification(channelIds.distinct())
    }

    /**
     * The returned observable is discarded, but the fetch still runs, because the internal method
     * subscribes it itself.
     */
    private fun fetchSingleChannelToClearReadNotification(channelId: Int) {
        internalFetchChannelsToClearReadNotification(listOf(channelId))
    }

    /**
     * Decides whether a notification counts as read. Thread 0 means the channel itself and is read
     * when unread() is 0. Any other thread is read when it is missing from unreadThreadMap. For
     * example, thread 0 with 2 unread gives false, and thread 42 absent from the map gives true. A
     * channel missing from the fetched list gives false, so the notification is kept.
     */
    private fun shouldClearNotification(channelId: Int, threadId: Long, channelList: List<Channel>): Boolean {
        try {
            channelList.first { it.channelId() == channelId }.apply {
                if (threadId == 0L && unread() == 0 || threadId != 0L && !unreadThreadMap().containsKey(threadId)) {
                    return true
                }
                return false
            }
        } catch (exception: NoSuchElementException) { // filtered channel not found
            return false
        }
    }

    /**
     * Subscribes once here, so the fetch and the clearing run even if the caller ignores the
     * result. Because the source is deferred, any further subscription by a caller calls
     * fetchChannels again.
     */
    private fun internalFetchChannelsToClearReadNotification(channelIds: List<Int>): Observable<List<Channel>>? {
        if (notifications.isEmpty() && notificationHelper.statusBarNotificationList.isEmpty()) {
            return null
        }

        // Defer postpones the fetchChannels call until subscription. The fetch then runs on the io
        // scheduler, and results are handled on the main thread, where the list and the
        // notifications are changed.
        val observable: Observable<List<Channel>> = Observable.defer {
            accountManager.fetchChannels(channelIds)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

        observable.subscribe({ channelList ->
            // drop read notifications from the in-memory list
            val clearedNotificationsStatusBar = mutableSetOf<NotificationVo>()
            notifications.forEach { vo ->
                val channelId = vo.extraData.channelId
                val threadId = vo.extraData.threadId
                if (shouldClearNotification(channelId, threadId, channelList)) {
                    clearedNotificationsStatusBar.add(vo)
                }
            }
            // Removal is done after the loop, because removing from the list inside forEach would
            // throw ConcurrentModificationException.
            notifications.removeAll(clearedNotificationsStatusBar)

            // clear read notifications still shown in the status bar
            getStatusBarNotificationsTag().forEach { notificationTag ->
                val channelId = notificationTag.channelId
                val threadId = notificationTag.threadId
                if (shouldClearNotification(channelId, threadId, channelList)) {
                    notificationHelper.clear(notificationTag.id, notificationTag.name)
                }
            }
        }, { error ->
            Log.e(TAG, "internalFetchChannelToClearReadNotification() failed: ", error)
        })

        return observable
    }

    /**
     * Posts the outcome of an inline reply. A success closes itself after TIMEOUT and has no tap
     * action. A failure stays posted and opens the chat when tapped. Either way, the thread's
     * queued messages are dropped first and the result replaces that thread's notification through
     * the same tag.
     */
    private fun showReplyResult(isSuccess: Boolean, channelId: Int, postId: Long, threadId: Long, message: String) {
        val title: String
        val content: String?
        val timeout: Long?
        val intent: PendingIntent?

        if (isSuccess) {
            title = mContext.getString(R.string.notification_reply_success)
            content = message
            timeout = TIMEOUT
            intent = null
        } else {
            title = mContext.getString(R.string.notification_reply_fail)
            content = message
            timeout = null
            intent = getContentPendingIntent(channelId, postId, threadId)
        }

        val notificationContent = NotificationContent(title, content, intent)
        val group = NotificationGroup("com.zalvono.dschat_group")
        val builder: NotificationCompat.Builder = NotificationHelper
                .newNotificationBuilder(mContext, notificationContent, group, timeout)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        // Clearing first resets the queue for this thread, so the next incoming message builds a
        // fresh notification instead of appending to the old lines.
        clearNotification(channelId, threadId)
        val notificationTag = NotificationTag(channelId, threadId)
        notificationHelper.show(builder, notificationTag.id, notificationTag.name)
    }

    /**
     * Same flow as showReplyResult. Here a failure has no text, and no badge icon type is set.
     */
    private fun showSnoozeResult(isSuccess: Boolean, channelId: Int, postId: Long, threadId: Long) {
        val title: String
        val content: String?
        val timeout: Long?
        val intent: PendingIntent?

        if (isSuccess) {
            title = mContext.getString(R.string.notification_snooze_success)
            content = mContext.getString(R.string.notification_snooze_success_content)
            timeout = TIMEOUT
            intent = null
        } else {
            title = mContext.getString(R.string.notification_snooze_fail)
            content = null
            timeout = null
            intent = getContentPendingIntent(channelId, postId, threadId)
        }

        val notificationContent = NotificationContent(title, content, intent)
        val group = NotificationGroup("com.zalvono.dschat_group")
        val builder: NotificationCompat.Builder = NotificationHelper
                .newNotificationBuilder(mContext, notificationContent, group, timeout)
        clearNotification(channelId, threadId)
        val notificationTag = NotificationTag(channelId, threadId)
        notificationHelper.show(builder, notificationTag.id, notificationTag.name)
    }

    /**
     * Returns the decrypted text, or initMsg as the fallback. With no key or no encrypted data, or
     * when decryption throws SodiumException, it also starts a new key exchange through
     * SyncWorker. The encrypted data is Base64 (NO_WRAP) of UTF-8 JSON carrying function,
     * ciphertext and nonce. A null or empty decryption result also falls back to initMsg.
     */
    private fun checkSasKey(initMsg: String,
                                encryptedData: String?,
                                sharedKeyEncoded: String?): String {
        if (TextUtils.isEmpty(sharedKeyEncoded) || TextUtils.isEmpty(encryptedData)) {
            SyncWorker.exchangeKeyWithSas(mContext)
            return initMsg
        } else {
            val encodedData = encryptedData?.takeIf { it.isNotEmpty() } ?: return initMsg
            val decodedBytes = Base64.decode(encodedData.toByteArray(), Base64.NO_WRAP)
            val jsonString = String(decodedBytes, StandardCharsets.UTF_8)
            val vo = gson.fromJson(jsonString, SasEncryptVo::class.java)

            val sodiumHelper = SodiumHelper()
            return try {
                sodiumHelper.decryptNotification(vo.function, vo.ciphertext, vo.nonce, sharedKeyEncoded)?.takeIf { it.isNotEmpty() } ?: initMsg
            } catch (e: SodiumException) {
                Log.e(TAG, "decrypt notification fail: ", e)
                SyncWorker.exchangeKeyWithSas(mContext)
                initMsg
            }
        }
    }

    /**
     * Returns false only when the resolved message is empty. Otherwise the entry is stored with
     * its decrypted message and inserted at the front. The whole list is then re-sorted by
     * extraData timestamp through SortOrder.Descending.compareOrder, so the insertion point only
     * matters for entries that compare as equal.
     */
    private fun addNotificationVoToListIfNecessary(notificationVo: NotificationVo): Boolean {
        val message = checkSasKey(notificationVo.rawData,
                notificationVo.encryptedData,
                preferencesHelper.getSasShareKey())

        if (message.isEmpty()) return false
        notificationVo.message = message

        notifications.add(0, notificationVo)
        notifications.sortWith { vo1: NotificationVo?, vo2: NotificationVo? ->
            if (vo1?.extraData != null && vo2?.extraData != null) {
                SortOrder.Descending.compareOrder(vo1.extraData.timestamp, vo2.extraData.timestamp)
            } else {
                -1
            }
        }
        return true
    }

    /**
     * The count covers all queued entries for the pair, not just the five shown. With eight
     * entries and channel name "[Team]", the title is the num_new_message text for 8, followed by
     * " | Team".
     */
    private fun getInboxStyleAndTitle(channelId: Int, threadId: Long, channelName: String):
            Pair<NotificationCompat.InboxStyle, String> {
        val newMessageCount = getFilteredNotifications(channelId, threadId).size

        val style = NotificationCompat.InboxStyle()
        getFiveLatestNotifications(channelId, threadId).forEach { notification ->
            val content = notification.message.substringAfter(channelName).trim()
            style.addLine(content)
        }
        var title = mContext.getString(R.string.num_new_message, newMessageCount)
        if (channelName.isNotEmpty()) {
            title += " | ${channelName.removePrefix("[").removeSuffix("]")}"
        }
        style.setBigContentTitle(title)
        return Pair(style, title)
    }

    /**
     * The reply action carries a RemoteInput. Its PendingIntent is created as mutable, because the
     * system adds the typed text to the intent when it is sent.
     */
    private fun getReplyAction(channelId: Int, postId: Long, threadId: Long): NotificationCompat.Action {
        val label = mContext.getString(R.string.notification_reply_label)
        val pendingIntent = getReplyPendingIntent(channelId, postId, threadId)
        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel(label)
                .build()
        return NotificationCompat.Action.Builder(0, label, pendingIntent)
                .addRemoteInput(remoteInput)
                .build()
    }

    /**
     * Opens MainActivity with the account, channel, post and thread as extras. SINGLE_TOP lets an
     * instance already on top receive the new intent instead of starting another. This intent has
     * no action, so it is created as immutable.
     */
    private fun getContentPendingIntent(channelId: Int, postId: Long, threadId: Long): PendingIntent {
        val intent = Intent(mContext, MainActivity::class.java)
        val account = preferencesHelper.account
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("account", account as Parcelable?)
        intent.putExtra("channelId", channelId)
        intent.putExtra("postId", postId)
        intent.putExtra("threadId", threadId)

        return getPendingIntent(PendingIntent::getActivity, intent)
    }

    private fun getClearAllPendingIntent(): PendingIntent {
        val intent = Intent(mContext, NotificationReceiver::class.java)
                .setAction(NotificationReceiver.ACTION_CLEAR_ALL)
        return getPendingIntent(PendingIntent::getBroadcast, intent)
    }

    /**
     * Swiping the notification away sends ACTION_CLEAR_ONE with the channel and thread to
     * NotificationReceiver.
     */
    private fun getContentDeleteIntent(channelId: Int, threadId: Long): PendingIntent {
        val intent: Intent = Intent(mContext, NotificationReceiver::class.java)
                .setAction(NotificationReceiver.ACTION_CLEAR_ONE)
                .putExtra(NotificationReceiver.KEY_CHANNEL_ID, channelId)
                .putExtra(NotificationReceiver.KEY_THREAD_ID, threadId)
        return getPendingIntent(PendingIntent::getBroadcast, intent)
    }

    /**
     * Broadcast for the snooze action button. The channel, post and thread ids go to
     * NotificationReceiver under its key constants.
     */
    private fun getSnoozePendingIntent(channelId: Int, postId: Long, threadId: Long): PendingIntent {
        val intent: Intent = Intent(mContext, NotificationReceiver::class.java)
                .setAction(NotificationReceiver.ACTION_SNOOZE)
                .putExtra(NotificationReceiver.KEY_CHANNEL_ID, channelId)
                .putExtra(NotificationReceiver.KEY_POST_ID, postId)
                .putExtra(NotificationReceiver.KEY_THREAD_ID, threadId)
        return getPendingIntent(PendingIntent::getBroadcast, intent)
    }

    /**
     * Broadcast for the inline reply. Its ACTION_REPLY action is what makes getPendingIntent
     * choose FLAG_MUTABLE.
     */
    private fun getReplyPendingIntent(channelId: Int, postId: Long, threadId: Long): PendingIntent {
        val intent: Intent = Intent(mContext, NotificationReceiver::class.java)
                .setAction(NotificationReceiver.ACTION_REPLY)
                .putExtra(NotificationReceiver.KEY_CHANNEL_ID, channelId)
                .putExtra(NotificationReceiver.KEY_POST_ID, postId)
                .putExtra(NotificationReceiver.KEY_THREAD_ID, threadId)
        return getPendingIntent(PendingIntent::getBroadcast, intent)
    }

    private fun getPendingIntent(supplier: (Context, Int, Intent, Int) -> PendingIntent, intent: Intent): PendingIntent {
        // bubble and reply intents are mutable, all others immutable
        val mutableFlagCompat: Int = when (intent.action) {
            Intent.ACTION_VIEW, NotificationReceiver.ACTION_REPLY ->
                PendingIntent.FLAG_MUTABLE
            else ->
                PendingIntent.FLAG_IMMUTABLE
        }

        // Each PendingIntent gets a random request code, so intents that differ only in extras do
        // not match each other. FLAG_CANCEL_CURRENT therefore rarely affects another
        // notification's action, and each action keeps its own channel, post and thread extras.
        return supplier(mContext, UUID.randomUUID().hashCode(), intent,
                mutableFlagCompat or PendingIntent.FLAG_CANCEL_CURRENT)
    }
}
