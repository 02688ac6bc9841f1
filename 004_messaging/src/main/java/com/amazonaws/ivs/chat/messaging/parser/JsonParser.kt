/*
 * Turns request objects into JSON and back, using one shared Gson instance.
 */
package com.amazonaws.ivs.chat.messaging.parser

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonParser {
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create()

    fun toJson(request: Any): String {
        return gson.toJson(request)
    }

    fun <T> fromJson(request: String, classOfT: Class<T>): T {
        return gson.fromJson(request, classOfT)
    }
}
