package org.jetbrains.wip.protocol.debugger

/**
 * Pause on exceptions state: stop on no exceptions, on uncaught exceptions, or on all exceptions.
 * toString yields the protocol name, e.g. UNCAUGHT gives "uncaught".
 */
enum class State(private val protocolValue: String) {
  NONE("none"),
  UNCAUGHT("uncaught"),
  ALL("all");

  override fun toString(): String = protocolValue
}
