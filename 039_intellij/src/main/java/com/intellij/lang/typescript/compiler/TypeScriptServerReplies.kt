package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject

/** The message tsserver sends in a failed reply when no project holds the file. */
private const val NO_PROJECT_MESSAGE = "No Project."

/**
 * Fails when [reply] is a failed tsserver reply saying that no project holds the file.
 */
fun assertIsNotNoProjectError(reply: JsonObject?) {
  if (reply == null) return
  val success = reply.get("success")
  val message = reply.get("message")
  if (success != null && success.isJsonPrimitive && !success.asBoolean &&
      message != null && message.isJsonPrimitive && message.asString == NO_PROJECT_MESSAGE) {
    throw AssertionError("The TypeScript service answered '$NO_PROJECT_MESSAGE': $reply")
  }
}
