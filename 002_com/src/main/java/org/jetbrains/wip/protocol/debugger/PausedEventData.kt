package org.jetbrains.wip.protocol.debugger

import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.JsonObjectBased
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Fired when the virtual machine stopped on breakpoint or exception or any other stop criteria.
 */
interface PausedEventData {
  /**
   * Call stack the virtual machine stopped on.
   */
  fun callFrames(): List<CallFrameValue>

  /**
   * Pause reason.
   */
  fun reason(): Reason

  /**
   * Data declares no fields. Its contents depend on reason, and it is kept as a raw JSON object.
   */
  val data: Data?

  /**
   * Hit breakpoints IDs
   */
  val hitBreakpoints: List<String>?

  /**
   * Async stack trace, if any.
   */
  val asyncStackTrace: StackTraceValue?

  enum class Reason {
    XHR,
    DOM,
    EVENT_LISTENER,
    EXCEPTION,
    ASSERT,
    DEBUG_COMMAND,
    PROMISE_REJECTION,
    OOM,
    OTHER,
    AMBIGUOUS,
    NO_ENUM_CONST;
  }

  interface Data : JsonObjectBased

  /**
   * The name string must equal the protocol event name exactly. read hands the event body to the
   * shared protocol reader.
   */
  companion object TYPE : EventType<PausedEventData, ProtocolResponseReader>("Debugger.paused") {
    override fun read(protocolReader: ProtocolResponseReader, reader: JsonReaderEx): PausedEventData {
      return protocolReader.readDebuggerPausedEventData(reader)
    }

  }
}
