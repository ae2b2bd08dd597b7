package org.jetbrains.wip.protocol.console

/**
 * Fired when a new console message is added.
 */
interface MessageAddedEventData {
  fun message(): ConsoleMessageValue
}
