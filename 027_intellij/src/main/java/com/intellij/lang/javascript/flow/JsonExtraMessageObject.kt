/*
 * Wraps one entry of an error's extra list. Messages are built on each read, and children become
 * further wrappers, so a tree of any depth is walked only on demand.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonObject

internal class JsonExtraMessageObject(
    private val messageObject: JsonObject
) : ExtraMessageObject {
    override val messages: List<MessageObject>
        get() = messageObject.getAsJsonArray("message").map { buildMessageObject(it.asJsonObject) }

    override val children: List<ExtraMessageObject>?
        get() = messageObject.getAsJsonArray("children")?.mapNotNull {
            if (it.isJsonObject) JsonExtraMessageObject(it.asJsonObject) else null
        }
}
