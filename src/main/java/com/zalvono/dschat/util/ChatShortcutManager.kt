package com.zalvono.dschat.util

import android.content.Context
import android.content.Intent
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.google.gson.Gson
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.ui.activity.MainActivity
import javax.inject.Inject

/**
 * Keeps a long-lived dynamic shortcut per channel, which conversation notifications and bubbles
 * refer to by the channel id.
 */
class ChatShortcutManager @Inject constructor(
    context: Context,
    private val accountManager: AccountManager,
) {
    private val mContext: Context = context.applicationContext

    init {
        current = this
    }

    /**
     * Pushes (adds or updates) the shortcut of [channel], id = channel id, opening MainActivity on
     * that channel. Blocks on avatar loads, so call it off the main thread.
     *
     * @param uids the channel's members other than the user, for the icon
     */
    fun addDynamicShortCuts(uids: List<Int>, channel: Channel) {
        val icon = AvatarUtil.getChannelIconCompat(channel, uids, accountManager, mContext)
        val label: String = channel.displayName()
        val intent = Intent(mContext, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("channelId", channel.channelId())
        val person = Person.Builder().setName(label).setIcon(icon).build()
        val shortcut = ShortcutInfoCompat.Builder(mContext, channel.channelId().toString())
            .setShortLabel(label)
            .setIcon(icon)
            .setIntent(intent)
            .setLongLived(true)
            .setPerson(person)
            .build()
        ShortcutManagerCompat.pushDynamicShortcut(mContext, shortcut)
    }

    companion object {
        /** The latest instance: the account whose users name the members. */
        @Volatile
        private var current: ChatShortcutManager? = null

        /**
         * The name shown for a channel that has none (a conversation): the other members' names,
         * comma separated. Blocks on user queries.
         */
        @JvmStatic
        fun getChannelDisPlayName(channel: Channel): String {
            val manager = current ?: return channel.displayName()
            val myUserId = PreferencesHelper(manager.mContext, Gson()).myUserId
            return channel.members().orEmpty().filter { it != myUserId }.mapNotNull {
                manager.accountManager.queryUser(it).toBlocking().firstOrDefault(null)?.displayName()
            }.joinToString(", ")
        }
    }
}
