package org.jetbrains.wip.protocol.network

import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * What started a request: the script position and stack it came from, where known.
 */
interface InitiatorValue {
  val stack: StackTraceValue?

  val url: String?

  val lineNumber: Double
}
