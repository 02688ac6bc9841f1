package com.amazonaws.ivs.chat.messaging.utils

import kotlin.text.Regex

// A very basic regex to ensure strings don't contain dangerous characters
val regionRegex = Regex("^[a-zA-Z0-9-._~]+$")

internal fun makeWebSocketUrl(regionOrUrl: String): String {
    return when {
        regionOrUrl.startsWith("wss://") || regionOrUrl.startsWith("ws://") -> regionOrUrl
        regionRegex.matches(regionOrUrl) -> "wss://edge.ivschat.$regionOrUrl.amazonaws.com"
        else -> throw IllegalArgumentException("Region contains invalid characters")
    }
}
