package org.jetbrains.wip.protocol.runtime

/**
 * Where and how an exception was thrown.
 */
interface ExceptionDetailsValue {
  fun text(): String

  val exception: RemoteObjectValue?

  val stackTrace: StackTraceValue?

  val url: String?

  val lineNumber: Int

  val columnNumber: Int
}
