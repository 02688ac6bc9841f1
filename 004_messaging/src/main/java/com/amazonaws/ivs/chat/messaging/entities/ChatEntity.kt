package com.amazonaws.ivs.chat.messaging.entities

/**
 * Holds the type of a message, event or error entity.
 *
 * @property type Entity type.
 */
internal data class ChatEntity(
    val type: Type,
    ) {
    /** Entity type */
    enum class Type {
        /** Textual message */
        MESSAGE,

        /** Event */
        EVENT,

        /** Error */
        ERROR,
    }
}
