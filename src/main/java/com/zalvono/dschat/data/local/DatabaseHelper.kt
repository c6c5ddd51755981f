package com.zalvono.dschat.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.Post
import com.zalvono.dschat.data.model.User
import rx.Observable

/**
 * The local SQLite cache of the signed-in account's channels and users, each row the JSON of one
 * object by its id.
 */
class DatabaseHelper(private val context: Context) {
    private val gson = Gson()

    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, "chat_cache.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE channel (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
                db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
                db.execSQL("CREATE TABLE post (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    /** The cached channel; completes empty when it is not cached. */
    fun queryChannel(channelId: Int): Observable<Channel> = query("channel", channelId, Channel::class.java)

    fun queryUser(userId: Int): Observable<User> = query("user", userId, User::class.java)

    /** The bot user of a chatbot channel; completes empty when it is not cached. */
    fun queryChatBot(channel: Channel): Observable<User> = Observable.from(channel.members().orEmpty())
        .concatMap { queryUser(it) }.filter { it.type() == User.TYPE_BOT }.take(1)

    fun putChannels(channels: List<Channel>) = put("channel", channels.associateBy { it.channelId() })

    fun putUsers(users: List<User>) = put("user", users.associateBy { it.userId() })

    /** The cached posts of a channel (one row per channel); completes empty when none are cached. */
    fun queryPosts(channelId: Int): Observable<List<Post>> = query("post", channelId, Array<Post>::class.java).map { it.toList() }

    fun putPosts(channelId: Int, posts: List<Post>) = put("post", mapOf(channelId to posts))

    private fun <T : Any> query(table: String, id: Int, type: Class<T>): Observable<T> = Observable.defer {
        db.rawQuery("SELECT json FROM $table WHERE id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) Observable.just(gson.fromJson(it.getString(0), type)) else Observable.empty()
        }
    }

    private fun put(table: String, rows: Map<Int, Any>) {
        db.beginTransaction()
        try {
            rows.forEach { (id, row) ->
                val values = ContentValues().apply { put("id", id); put("json", gson.toJson(row)) }
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
