/*
 * onCreate sends a user without a stored account to sign-in. Otherwise it gets or creates the user
 * component, starts SocketWorker and loads the channels. A successful fetch stores the list in
 * channels. showChannels rebuilds the adapter from that list after a load, on resume and on a new
 * intent. Between onStart and onStop the activity is on EventBus, so a RelinkEvent reloads the
 * list. Channel icons load once each in the background and are cached by channel id; a finished
 * load refreshes the rows.
 */
package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.Drawer
import com.zalvono.dschat.data.worker.SocketWorker
import com.zalvono.dschat.injection.component.UserComponent
import com.zalvono.dschat.util.AvatarUtil
import com.zalvono.dschat.util.ChatShortcutManager
import com.zalvono.dschat.util.PixelUtil
import com.zalvono.dschat.util.comparator.ChannelTimeOrderComparator
import com.zalvono.dschat.util.comparator.NaturalOrderComparator
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The launcher. Without a signed-in account it opens [LoginActivity] and finishes (the sign-in
 * comes back here); signed in, it shows the account and its channel list.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Null without a stored account or when no component could be made; most methods then return
     * early.
     */
    private var component: UserComponent? = null
    /**
     * The last fetched list, named; null until the first success, and showChannels does nothing
     * until then.
     */
    private var channels: List<Channel>? = null
    /**
     * The one channel fetch in flight; loadChannels replaces it and onDestroy unsubscribes it.
     */
    private var subscription: Subscription? = null
    /**
     * A key with a null value means the icon is loading or its load failed. A failed id is not
     * loaded again.
     */
    private val icons = HashMap<Int, Drawable?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = PreferencesHelper(this, Gson()).account
        if (account == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.account_info).text =
            getString(R.string.signed_in_as, account.account, account.userInputAddress)

        val app = App.getInstance(this)
        // If neither an existing nor a new component is found, onCreate stops here, so no socket
        // is started and no list is shown.
        component = app.userComponent ?: app.createUserComponent(this) ?: return
        SocketWorker.start(this)
        loadChannels()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so showChannels checks the channelId of the newest tap.
        setIntent(intent)
        showChannels()
    }

    /** Shows the list again in the sort method stored now (it may have changed in Settings). */
    override fun onResume() {
        super.onResume()
        showChannels()
    }

    override fun onStart() {
        super.onStart()
        // Registers only with a component; onStop checks isRegistered, so an activity that never
        // registered does not unregister.
        if (component != null) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    /** The app links to the server again: shows it and reloads the channels. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRelinkEvent(event: RelinkEvent) {
        // The state stays shown until the next load succeeds, which hides it.
        showState(getString(R.string.connecting))
        loadChannels()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> startActivity(Intent(this, PreferenceActivity::class.java))
            R.id.menu_encryption -> startActivity(
                Intent(this, PreferenceActivity::class.java).putExtra(PreferenceActivity.EXTRA_ENCRYPT, true)
            )
            R.id.menu_connections -> startActivity(Intent(this, ConnectionsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun loadChannels() {
        val component = component ?: return
        component.chatShortcutManager() // made, so that it names the unnamed conversations below
        // Drops the previous fetch, so an older result cannot overwrite a newer one.
        subscription?.unsubscribe()
        subscription = component.accountManager().fetchChannels()
            // An unnamed conversation is named by its other members, as its notifications are.
            .map { list -> list.map { if (it.name().isNullOrEmpty()) it.newBuilder().name(ChatShortcutManager.getChannelDisPlayName(it)).build() else it } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                channels = it
                showState(null)
                showChannels()
            }, {
                // The server no longer accepts the stored sign-in: offer to sign in again.
                if ((it as? WebApiException)?.webApiErrorCode in LOST_SIGN_IN) {
                    LoginErrorUtil.showErrorWithRecord(this, LoginRevokedException(), true, null,
                        component.preferencesHelper().account, CertificateManageActivity::class.java, LoginActivity::class.java)
                } else {
                    // Shows the error's message, or the generic error text when it has none; the
                    // old list stays shown.
                    showState(it.message ?: getString(R.string.error))
                }
            })
    }

    /**
     * Lists the channels by display name in the stored sort method's order (unread ones in their
     * own section) and checks the channel a notification tap names.
     */
    private fun showChannels() {
        val list = findViewById<ListView>(R.id.channel_list) ?: return
        val channels = channels ?: return
        // Needs the component for the sort method; without one the list stays unset.
        val sortMethod = component?.preferencesHelper()?.sortMethod ?: return
        val comparator = if (sortMethod == PreferencesHelper.SORT_METHOD_TIME) ChannelTimeOrderComparator() else NaturalOrderComparator()
        // The unread view type is set on copies for sorting; the stored channels stay as fetched.
        val sorted = channels.map { if (it.unread() > 0) it.newBuilder().viewType(Drawer.VIEW_TYPE_UNREAD).build() else it }
            .sortedWith(comparator.sortMethod(sortMethod))
        // A new adapter each call over display names; sorted is captured, so a row's position
        // finds its channel for the icon.
        list.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, sorted.map { it.displayName() }) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).also { showIcon(it, sorted[position]) }
        }
        findViewById<View>(R.id.empty_view).visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
        // A missing extra reads as 0. If the extra is 42 and that channel sorts fourth, row 3 is
        // checked and scrolled to.
        val position = sorted.indexOfFirst { it.channelId() == intent.getIntExtra("channelId", 0) }
        if (position >= 0) {
            list.setItemChecked(position, true)
            list.setSelection(position)
        }
    }

    /** Shows the channel's icon (as notifications show it) at the row's start; loaded once, in the background. */
    private fun showIcon(row: TextView, channel: Channel) {
        val id = channel.channelId()
        val component = component ?: return
        // The null put first keeps later rebinds of the same id from starting another load.
        if (id !in icons) {
            icons[id] = null
            // Members other than the user themselves; a null member list counts as empty.
            val uids = channel.members().orEmpty().filter { it != component.preferencesHelper().myUserId }
            Observable.fromCallable { AvatarUtil.getChannelIconCompat(channel, uids, component.accountManager(), this).loadDrawable(this) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    icons[id] = it
                    (findViewById<ListView>(R.id.channel_list).adapter as ArrayAdapter<*>).notifyDataSetChanged()
                }, {})
        }
        // 40 dp in pixels, for example 80 at a density of 2.
        val size = PixelUtil.convertDpToPixel(40f, this).toInt()
        // The bounds give the drawable a drawn size. While the icon is loading or after a failure,
        // the null leaves the row without a start icon.
        row.setCompoundDrawablesRelative(icons[id]?.apply { setBounds(0, 0, size, size) }, null, null, null)
    }

    companion object {
        /**
         * Error codes that mean the server no longer accepts the stored sign-in.
         */
        private val LOST_SIGN_IN = listOf(WebApiErrorCode.WEBAPI_ERR_SESSION_TIMEOUT,
            WebApiErrorCode.WEBAPI_ERR_SID_NOT_FOUND, WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID)
    }

    private fun showState(text: String?) {
        findViewById<TextView>(R.id.connection_state).apply {
            // Null hides the state line; any text shows it.
            this.text = text
            visibility = if (text == null) View.GONE else View.VISIBLE
        }
    }
}
