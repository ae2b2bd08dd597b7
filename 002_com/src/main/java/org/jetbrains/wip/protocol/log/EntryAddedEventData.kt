package org.jetbrains.wip.protocol.log

/**
 * Fired when a new entry is added to the browser's log.
 */
interface EntryAddedEventData {
  fun entry(): LogEntryValue
}
