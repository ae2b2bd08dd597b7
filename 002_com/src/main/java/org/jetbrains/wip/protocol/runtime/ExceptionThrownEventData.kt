package org.jetbrains.wip.protocol.runtime

/**
 * Fired when an exception was thrown and unhandled.
 */
interface ExceptionThrownEventData {
  fun exceptionDetails(): ExceptionDetailsValue
}
