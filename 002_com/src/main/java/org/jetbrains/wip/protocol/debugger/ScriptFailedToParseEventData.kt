package org.jetbrains.wip.protocol.debugger

import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.JsonObjectBased
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Fired when virtual machine fails to parse the script.
 */
interface ScriptFailedToParseEventData {
  /**
   * Identifier of the script parsed.
   */
  fun scriptId(): String

  /**
   * URL or name of the script parsed (if any).
   */
  fun url(): String

  /**
   * Line offset of the script within the resource with given URL (for script tags).
   */
  val startLine: Int

  /**
   * Column offset of the script within the resource with given URL.
   */
  val startColumn: Int

  /**
   * Last line of the script.
   */
  val endLine: Int

  /**
   * Length of the last line of the script.
   */
  val endColumn: Int

  /**
   * Specifies script creation context.
   */
  val executionContextId: Int

  /**
   * Content hash of the script.
   */
  fun hash(): String

  /**
   * Embedder-specific auxiliary data.
   */
  val executionContextAuxData: ExecutionContextAuxData?

  /**
   * URL of source map associated with script (if any).
   */
  val sourceMapURL: String?

  /**
   * True, if this script has sourceURL.
   */
  val hasSourceURL: Boolean

  /**
   * True, if this script is ES6 module.
   */
  val isModule: Boolean

  /**
   * This script length.
   */
  val length: Int

  /**
   * JavaScript top stack frame of where the script parsed event was triggered if available.
   */
  val stackTrace: StackTraceValue?

  interface ExecutionContextAuxData : JsonObjectBased

  /**
   * This carries the same fields as ScriptParsedEventData except isLiveEdit. startLine and
   * startColumn place the script inside its resource, so a script tag beginning on line 12 at
   * column 8 reports 12 and 8. endColumn is the length of the last line, not an end offset counted
   * from startColumn.
   */
  companion object TYPE : EventType<ScriptFailedToParseEventData, ProtocolResponseReader>("Debugger.scriptFailedToParse") {
    override fun read(protocolReader: ProtocolResponseReader, reader: JsonReaderEx): ScriptFailedToParseEventData {
      // Parsing of the event body is delegated to the shared protocol reader, which produces the
      // event data from the JSON.
      return protocolReader.readDebuggerScriptFailedToParseEventData(reader)
    }

  }
}
