/*
 * Checks how AllConnectionAdapter binds history rows, using a real view holder created against a
 * FrameLayout parent and callbacks that do nothing. The badge helper adds one record with a count,
 * binds it at position 0 and reads the badge text only when that view is visible. The second test
 * binds one holder twice to show that a row reused for another record keeps none of the first
 * record's text.
 */
package com.zalvono.sylibx.switchaccount.core.ui.adapter

import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalvono.sylibx.switchaccount.R
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AllConnectionAdapterTest {
    private val adapter = AllConnectionAdapter(object : AllConnectionAdapter.Callbacks {
        override fun onClickCurrentRemove(record: HistoryRecord) {}
        override fun onClickHistoryRemove(record: HistoryRecord) {}
        override fun onClickHistoryLogin(record: HistoryRecord) {}
        override fun onClickHistoryMenuItem(menuItem: MenuItem, recordWrapper: HistoryRecordWrapper) {}
    }, Category.History)

    private fun badge(count: Int): String? {
        adapter.addAll(listOf(HistoryRecordWrapper(HistoryRecord("nas", "a", false), count)))
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)
        // A badge that is not VISIBLE yields null, so a hidden badge and an empty one can be told
        // apart.
        return holder.itemView.findViewById<TextView>(R.id.badge_number).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    @Test
    fun badgeIsHiddenAtZeroAndCappedAbove99() {
        // A zero count hides the badge, counts up to 99 show as they are, and 100 shows as "99+".
        assertEquals(listOf(null, "7", "99", "99+"), listOf(0, 7, 99, 100).map { badge(it) })
    }

    @Test
    fun reusedRowKeepsNothingOfTheEarlierRecord() {
        adapter.addAll(listOf(HistoryRecord("nas", "bob", false), HistoryRecord("", "", false)).map { HistoryRecordWrapper(it) })
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)
        // Position 1 holds a record with an empty address and account, so every text field must
        // end up empty rather than still show "nas" or "bob".
        adapter.onBindViewHolder(holder, 1)
        assertEquals(listOf("", "", ""), listOf(R.id.ip_address, R.id.account, R.id.initial)
            .map { holder.itemView.findViewById<TextView>(it).text.toString() })
    }
}
