package com.zalvono.sylibx.switchaccount.core.history.model

/**
 * A [HistoryRecord] as one row of the connection list shows it: unread badge count, avatar colour
 * (ARGB) and whether it is the connection in use.
 */
class HistoryRecordWrapper @JvmOverloads constructor(
    @JvmField val mHistoryRecord: HistoryRecord,
    @JvmField var mBadgeNumber: Int = 0,
    @JvmField var mAvatarColor: Int = 0,
    @JvmField var mIsCurrentUsed: Boolean = false,
)
