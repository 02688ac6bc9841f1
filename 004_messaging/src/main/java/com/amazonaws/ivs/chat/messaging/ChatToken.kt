package com.amazonaws.ivs.chat.messaging

import java.util.Date

/**
 * Represents chat token containing session information and chat room access permissions.
 *
 * @property token Chat token string.
 * @property sessionExpirationTime Time when the session expires.
 * @property tokenExpirationTime Time when the token expires.
 */
data class ChatToken(
    val token: String,
    val sessionExpirationTime: Date?,
    val tokenExpirationTime: Date?,
)
