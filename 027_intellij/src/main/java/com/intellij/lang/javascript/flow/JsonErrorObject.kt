/*
 * Exposes a Gson error object as ErrorObject; each property is parsed again from the JSON on every
 * read instead of being cached.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonObject

internal class JsonErrorObject(
    private val errorObject: JsonObject
) : ErrorObject {
    override val errorCategory: String
        get() = errorObject["level"].asString

    override val messages: List<MessageObject>
        get() = errorObject.getAsJsonArray("message").map { buildMessageObject(it.asJsonObject) }

    /**
     * Null when the object has no extra array; entries that are not JSON objects are dropped.
     */
    override val extra: List<ExtraMessageObject>?
        get() = errorObject.getAsJsonArray("extra")?.mapNotNull {
            if (it.isJsonObject) JsonExtraMessageObject(it.asJsonObject) else null
        }
}
