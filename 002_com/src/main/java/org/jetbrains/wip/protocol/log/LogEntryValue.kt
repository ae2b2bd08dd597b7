/*
 * One browser log entry as read from the protocol: its origin, severity, text, and the optional
 * source URL and stack.
 */
package org.jetbrains.wip.protocol.log

import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * An entry of the browser's log.
 */
interface LogEntryValue {
  fun source(): Source

  fun level(): Level

  fun text(): String

  val url: String?

  val lineNumber: Int

  val stackTrace: StackTraceValue?

  enum class Source {
    NETWORK,
    OTHER;
  }

  enum class Level {
    VERBOSE,
    INFO,
    WARNING,
    ERROR;
  }
}
