package org.jetbrains.wip.protocol.runtime

/**
 * One frame of a JavaScript stack trace; lineNumber is 1-based as the console reports it.
 */
interface CallFrameValue {
  fun functionName(): String

  fun scriptId(): String

  fun url(): String

  val lineNumber: Int

  val columnNumber: Int
}
