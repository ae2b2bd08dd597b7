package org.jetbrains.wip.protocol.runtime

/**
 * A value of the page, as the protocol describes it.
 */
interface RemoteObjectValue {
  fun value(): Any?

  val description: String?
}
