package org.jetbrains.wip.protocol.network

/**
 * An HTTP request of the page.
 */
interface RequestValue {
  fun method(): String

  fun url(): String
}
