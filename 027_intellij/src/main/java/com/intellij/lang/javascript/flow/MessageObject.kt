package com.intellij.lang.javascript.flow

import com.google.gson.JsonObject

/** One message of a Flow error: its text, its kind ("Blame", "Comment", ...) and where it points. */
interface MessageObject {
  val descr: String
  val type: String
  val location: Location?
}

/**
 * Reads a message of Flow's JSON output ("descr", "type", and "path" with "loc" start and end). A
 * missing or mistyped location field makes the location null.
 */
internal fun buildMessageObject(message: JsonObject): MessageObject {
  val location = try {
    message.get("path")?.asString?.let { filePath ->
      val loc = message.getAsJsonObject("loc")
      val start = loc.getAsJsonObject("start")
      val end = loc.getAsJsonObject("end")
      Location(filePath, start.get("line").asInt, start.get("column").asInt, end.get("line").asInt, end.get("column").asInt + 1)
    }
  }
  catch (e: RuntimeException) {
    null
  }
  return object : MessageObject {
    override val descr: String = message.get("descr").asString
    override val type: String = message.get("type").asString
    override val location: Location? = location
  }
}
