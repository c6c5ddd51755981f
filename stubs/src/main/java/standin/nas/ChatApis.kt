/*
 * Stand-in for the NAS chat service's channel, user and post calls (see NasServer), answering
 * from NasState for the session's user. Channels and users are sent with the field names of the
 * app's Channel and User models.
 */
package standin.nas

object ChatApis {
    fun register(server: NasServer) {
        val state = server.state
        server.api("SYNO.Chat.Channel", "entry.cgi", 1, 2)
        server.api("SYNO.Chat.Channel.Member", "entry.cgi", 1, 1)
        server.api("SYNO.Chat.User", "entry.cgi", 1, 2)
        server.api("SYNO.Chat.Post", "entry.cgi", 1, 1)

        server.method("SYNO.Chat.Channel", "list") { call ->
            val uid = call.user().userId
            mapOf("channels" to state.channels.filter { uid in it.members }.map { view(state, it, uid) })
        }
        server.method("SYNO.Chat.Channel.Member", "list") { call -> mapOf("members" to channel(call).members) }
        server.method("SYNO.Chat.User", "get") { call ->
            val me = call.user()
            // Without a user_id: the session's own user, with the server's encryption setting.
            val id = call.optParam("user_id") ?: return@method mapOf("user" to view(me), "allow_encryption" to state.allowEncryption)
            mapOf("user" to view(state.users.firstOrNull { it.userId.toString() == id } ?: throw WebError(WebApi.ERR_PARAM)))
        }
        server.method("SYNO.Chat.Post", "list") { call ->
            val channelId = channel(call).channelId
            val threadId = call.optParam("thread_id")?.toLong() ?: 0
            mapOf("posts" to state.posts.filter { it.channelId == channelId && it.threadId == threadId })
        }
        // A new post counts as unread for the other members, a thread post in its thread too.
        server.method("SYNO.Chat.Post", "create") { call ->
            val channel = channel(call)
            val uid = call.user().userId
            val post = NasPost((state.posts.maxOfOrNull { it.postId } ?: 0) + 1, channel.channelId,
                call.optParam("thread_id")?.toLong() ?: 0, uid, call.param("message"), System.currentTimeMillis())
            state.posts.add(post)
            channel.members.filter { it != uid }.forEach {
                channel.unread.merge("$it", 1, Int::plus)
                if (post.threadId != 0L) channel.unreadThreads.getOrPut("$it") { mutableMapOf() }.merge(post.threadId, 1, Int::plus)
            }
            mapOf("post_id" to post.postId)
        }
    }

    private fun view(user: NasUser) = with(user) {
        mapOf("userId" to userId, "username" to account, "nickname" to nickname, "type" to type,
            "privileges" to privileges, "avatarColor" to avatarColor, "avatarVersion" to avatarVersion, "chatBotOutgoingUrl" to chatBotOutgoingUrl)
    }

    /** The `channel_id` channel, if the session's user is a member. */
    private fun channel(call: WebCall): NasChannel {
        val uid = call.user().userId
        return call.server.state.channels.firstOrNull { it.channelId.toString() == call.param("channel_id") && uid in it.members }
            ?: throw WebError(WebApi.ERR_PERMISSION)
    }

    private fun view(state: NasState, c: NasChannel, uid: Int): Map<String, Any?> {
        val unread = c.unread["$uid"] ?: 0
        return mapOf(
            "channelId" to c.channelId, "name" to c.name, "conversation" to (c.type != "channel"),
            "chatBot" to (c.type == "chatbot"), "star" to (uid in c.starredBy), "hidden" to (uid in c.hiddenBy),
            "encrypted" to c.encrypted, "totalMemberCount" to c.members.size, "members" to c.members,
            "lastViewAt" to (c.lastViewAt["$uid"] ?: 0L), "unread" to unread, "badgeNumber" to unread,
            "unreadThreadMap" to c.unreadThreads["$uid"].orEmpty(),
            "channelOrderTime" to (state.posts.filter { it.channelId == c.channelId }.maxOfOrNull { it.createAt } ?: 0L),
        )
    }
}
