package org.jetbrains.wip.protocol.runtime

/**
 * Fired when the page calls a console API method, such as console.log.
 */
interface ConsoleAPICalledEventData {
  /** The console method called, such as "log" or "error". */
  fun type(): String

  fun args(): List<RemoteObjectValue>?

  val executionContextId: Int
}
