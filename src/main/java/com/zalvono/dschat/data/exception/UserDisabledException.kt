package com.zalvono.dschat.data.exception

import com.zalvono.dschat.data.model.User

/**
 * The user's account is disabled, so nothing (e.g. the avatar) is fetched for it.
 */
class UserDisabledException(val user: User) : Exception("user ${user.userId()} is disabled")
