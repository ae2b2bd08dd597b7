package org.jetbrains.wip.protocol.console

/**
 * A console message of the page, with the position it came from.
 */
interface ConsoleMessageValue {
  fun level(): String

  fun text(): String

  val url: String?

  val line: Int

  val column: Int

  val executionContextId: Int

  val parameters: List<Any>?
}
