package org.jetbrains.wip.protocol.runtime

/**
 * A JavaScript stack trace read from the protocol.
 */
interface StackTraceValue {
  fun callFrames(): List<CallFrameValue>
}
