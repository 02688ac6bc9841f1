package com.amazonaws.ivs.chat.messaging

import okhttp3.OkHttpClient

/**
 * Built once per file so every use shares one client, with its connection pool and threads.
 */
private val httpClient = OkHttpClient.Builder().build()
