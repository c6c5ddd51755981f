/*
 * Shows two RecyclerViews stacked in a vertical LinearLayout. The top one is as tall as its single
 * in-use row, and the bottom one fills the rest with earlier sign-ins. The in-use row comes from
 * the stored account and the history rows from HistoryRecordStore. Then the channels are fetched,
 * so the in-use row's badge can show their total unread count. The adapter callbacks start a
 * sign-in, forget a record or sign out. onActivityResult moves to MainActivity after a successful
 * sign-in.
 */
package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter
import com.zalvono.dschat.util.AvatarUtil
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.switchaccount.core.history.HistoryRecordStore
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import com.zalvono.sylibx.switchaccount.core.ui.adapter.AllConnectionAdapter
import com.zalvono.sylibx.switchaccount.core.ui.adapter.Category
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The saved connections: the one in use (with its unread count), then the earlier sign-ins.
 * Tapping an earlier one signs in to it and goes back to the channel list; Remove forgets it, or
 * signs out of the one in use.
 */
class ConnectionsActivity : AppCompatActivity(), AllConnectionAdapter.Callbacks {
    /**
     * Both adapters take this activity as their Callbacks; the category tells them which row kind
     * they hold.
     */
    private val current = AllConnectionAdapter(this, Category.Current)
    private val history = AllConnectionAdapter(this, Category.History)
    /**
     * Lazy, so they are built on first use inside onCreate, once the activity can serve as a
     * Context.
     */
    private val preferencesHelper by lazy { PreferencesHelper(this, Gson()) }
    private val store by lazy { HistoryRecordStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapters take the row's layout position as their own, so each gets a list.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(rows(current), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // A height of 0 with weight 1 gives this list all the height the top list leaves.
            addView(rows(history), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        val color = Color.parseColor(AvatarUtil.MY_AVATAR_COLOR)
        // Null when no account is stored; then the top list stays empty and no unread count is
        // fetched.
        val inUse = preferencesHelper.account?.let { HistoryRecordWrapper(HistoryRecord(it.userInputAddress, it.account, it.isHttps), 0, color, true) }
        inUse?.let { current.addAll(listOf(it)) }
        // Records equal to the in-use one are filtered out, so it is not listed twice; every
        // history row starts with a badge of 0.
        history.addAll(store.getAll().filter { it != inUse?.mHistoryRecord }.map { HistoryRecordWrapper(it, 0, color) })
        val app = App.getInstance(this)
        // createUserComponent may also give null, which ends onCreate before the fetch.
        val component = app.userComponent ?: app.createUserComponent(this)
        if (inUse == null || component == null) return
        component.accountManager().fetchChannels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ channels ->
                inUse.mBadgeNumber = channels.sumOf { it.unread() }
                // The in-use connection is always row 0 of its adapter.
                current.notifyItemChanged(0)
            }, {})
    }

    private fun rows(adapter: AllConnectionAdapter) =
        RecyclerView(this).also { it.layoutManager = LinearLayoutManager(this); it.adapter = adapter }

    override fun onClickHistoryLogin(record: HistoryRecord) = ActivityUtil.navigateToLoginActivity(
        this, LoginData(record.userInputAddress, record.account, record.isHttps), LoginActivity::class.java
    )

    override fun onClickHistoryRemove(record: HistoryRecord) {
        // Forgets the record in storage first, then drops its row from the list.
        store.remove(record)
        history.remove(record)
    }

    override fun onClickCurrentRemove(record: HistoryRecord) = PrefInfoPresenter(preferencesHelper).logout(this)

    override fun onClickHistoryMenuItem(menuItem: MenuItem, recordWrapper: HistoryRecordWrapper) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for REQUEST_CODE_LOGIN leaves this screen; other results keep
        // it open.
        if (requestCode == BaseLoginActivity.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            // CLEAR_TOP closes any activities above an existing MainActivity, so the channel list
            // is rebuilt for the new sign-in.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }
}
