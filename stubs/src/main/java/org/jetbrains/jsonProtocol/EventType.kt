// Stand-in for the host: a protocol event, selected by its protocol name, whose body read turns into the event data.
package org.jetbrains.jsonProtocol

import org.jetbrains.io.JsonReaderEx

abstract class EventType<T, R>(val protocolName: String) {
  abstract fun read(protocolReader: R, reader: JsonReaderEx): T
}
