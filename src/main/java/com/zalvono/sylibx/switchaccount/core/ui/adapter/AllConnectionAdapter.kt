/*
 * Shows saved connection records in a RecyclerView list, one row per HistoryRecordWrapper, with
 * the address, the account, an initial on a coloured avatar, an unread badge and a tick for the
 * row in current use. The adapter keeps its own wrapper list, which addAll replaces and remove
 * trims. The list methods and binding lock on the adapter so they see a consistent list. Each
 * ViewHolder turns row taps into login requests and the overflow button into a popup menu chosen
 * by category, and it forwards every choice to the Callbacks supplied by the owner.
 */
package com.zalvono.sylibx.switchaccount.core.ui.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.switchaccount.R
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import java.util.Locale

class AllConnectionAdapter(
    private val mCallbacks: Callbacks,
    val category: Category
) : RecyclerView.Adapter<AllConnectionAdapter.ViewHolder>() {
    /**
     * Backing list read by position in binding and in the click handlers; it changes only through
     * addAll and remove.
     */
    private val mRecordWrappers: MutableList<HistoryRecordWrapper> = ArrayList()

    @Synchronized
    fun addAll(recordWrappers: List<HistoryRecordWrapper>) {
        // An empty list is ignored, so the rows already shown stay; passing an empty list cannot
        // clear the adapter.
        if(recordWrappers.isEmpty()) return
        // Contents are replaced rather than appended, so a full refresh is signalled because any
        // position may have changed.
        mRecordWrappers.clear()
        mRecordWrappers.addAll(recordWrappers)
        notifyDataSetChanged()
    }


    @Synchronized
    fun remove(record: HistoryRecord?) {
        if(record == null) return
        // Matches by equality of the wrapped record, removes only the first hit, then notifies
        // just that position so only that row is removed from view.
        for (i in 0 until mRecordWrappers.size) {
            if(mRecordWrappers[i].mHistoryRecord == record) {
                mRecordWrappers.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    @Synchronized
    fun contain(record: HistoryRecord?): Boolean {
        // Null never matches; otherwise this is the same linear equality scan that remove uses.
        if(record == null) return false
        for (i in 0 until mRecordWrappers.size) {
            if(mRecordWrappers[i].mHistoryRecord == record) {
                return true
            }
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_all_connection_sa, parent, false)
        return ViewHolder(view)
    }

    @Synchronized
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recordWrapper = mRecordWrappers[position]
        val record = recordWrapper.mHistoryRecord
        val context = holder.avatar.context
        // A null or empty address is shown as blank, so a recycled row does not keep the previous
        // record's text.
        if(!TextUtils.isEmpty(record.userInputAddress))
            holder.address.text = record.userInputAddress
        else holder.address.text = ""
        if(!TextUtils.isEmpty(record.account)) {
            var account = record.account
            // For HTTPS records the label gets the localized encrypted-connection string in
            // parentheses appended, e.g. "bob" becomes "bob (" plus that string plus ")".
            if (record.isHttps) {
                val encryptedSyntax = String.format(
                    " (%s)",
                    context.getString(R.string.str_encrypted_connection)
                )
                account += encryptedSyntax
            }
            holder.account.text = account
            // The initial comes from the raw account, not the suffixed label, so "bob" gives "B"
            // either way; the emptiness check above keeps substring in range.
            val initial = record.account.substring(0, 1)
            holder.avatarText.text = initial.uppercase(
                Locale.getDefault()
            )
        } else {
            holder.account.text = ""
            holder.avatarText.text = ""
        }
        val badgeNumber = recordWrapper.mBadgeNumber
        // Counts above 99 are capped: 150 shows "99+" and 7 shows "7"; zero or a negative count
        // hides the badge.
        if(badgeNumber > 0) {
            holder.badge.visibility = View.VISIBLE
            holder.badge.text = if(badgeNumber > 99) "99+" else badgeNumber.toString()
        } else {
            holder.badge.visibility = View.GONE
        }
        // The avatar is a flat colour fill taken from the wrapper, with the initial text drawn
        // over it.
        holder.avatar.setImageDrawable(ColorDrawable(recordWrapper.mAvatarColor))
        if(recordWrapper.mIsCurrentUsed) {
            holder.isCurrentTick.visibility = View.VISIBLE
        } else {
            holder.isCurrentTick.visibility = View.GONE
        }
    }

    @Synchronized
    override fun getItemCount(): Int {
        return mRecordWrappers.size
    }

    interface Callbacks {
        fun onClickCurrentRemove(record: HistoryRecord)
        fun onClickHistoryRemove(record: HistoryRecord)
        fun onClickHistoryLogin(record: HistoryRecord)
        fun onClickHistoryMenuItem(menuItem: MenuItem, recordWrapper: HistoryRecordWrapper)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), PopupMenu.OnMenuItemClickListener {
        var linearLayout: LinearLayout
        var badge: TextView
        var address: TextView
        var account: TextView
        var more: ImageView
        var avatar: ImageView
        var avatarText: TextView
        var isCurrentTick: ImageView
        @Synchronized
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // The position is read at click time and bounds-checked because the list may have
            // shrunk while the menu was open; returning false leaves the click unhandled.
            val position = layoutPosition
            if(position < 0 || position >= mRecordWrappers.size) return false
            val recordWrapper = mRecordWrappers[position]
            val record = recordWrapper.mHistoryRecord
            if(item.itemId == R.id.remove) {
                // Remove goes to a separate callback when the row is the one in current use, while
                // any other menu item is passed on with its wrapper.
                if(recordWrapper.mIsCurrentUsed) mCallbacks.onClickCurrentRemove(
                    record
                )
                else mCallbacks.onClickHistoryRemove(record)
            } else {
                mCallbacks.onClickHistoryMenuItem(item, recordWrapper)
            }
            return true
        }

        private fun onLinearLayoutClick(position: Int) {
            // Locks the adapter itself, so the lookup cannot interleave with addAll or remove;
            // taps on the row in current use are ignored.
            synchronized(this@AllConnectionAdapter) {
                if(position < 0 || position >= mRecordWrappers.size) return
                val recordWrapper = mRecordWrappers[position]
                if(recordWrapper.mIsCurrentUsed) return
                mCallbacks.onClickHistoryLogin(recordWrapper.mHistoryRecord)
            }
        }

        private fun onMoreViewClick(view: View) {
            // Current and History share one menu resource; only Other uses a different one.
            val menuId: Int = when(category) {
                Category.Current -> R.menu.menu_all_connection_current_history
                Category.History -> R.menu.menu_all_connection_current_history
                Category.Other -> R.menu.menu_all_connection_other_history
            }
            val popupMenu = PopupMenu(view.context, view)
            // This holder receives the chosen item, so onMenuItemClick finds the row again from
            // its position.
            popupMenu.setOnMenuItemClickListener(this)
            popupMenu.inflate(menuId)
            popupMenu.show()
        }

        init {
            linearLayout = view.findViewById(R.id.linearLayout)
            // The position is read when the row is tapped rather than fixed at bind time, so a
            // holder reused for another row reports the right one.
            linearLayout.setOnClickListener { onLinearLayoutClick(layoutPosition) }
            badge = view.findViewById(R.id.badge_number)
            address = view.findViewById(R.id.ip_address)
            account = view.findViewById(R.id.account)
            more = view.findViewById(R.id.more)
            more.setOnClickListener { v -> onMoreViewClick(v) }
            avatar = view.findViewById(R.id.avatar)
            avatarText = view.findViewById(R.id.initial)
            isCurrentTick = view.findViewById(R.id.isCurrent)
        }
    }

}
