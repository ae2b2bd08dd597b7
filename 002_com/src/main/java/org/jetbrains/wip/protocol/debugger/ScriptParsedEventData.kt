package org.jetbrains.wip.protocol.debugger

import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.JsonObjectBased
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Fired when virtual machine parses script. This event is also fired for all known and uncollected
 * scripts upon enabling debugger.
 */
interface ScriptParsedEventData {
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
   * True, if this script is generated as a result of the live edit operation.
   */
  val isLiveEdit: Boolean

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
   * This event also fires for every known, uncollected script when the debugger is enabled, so
   * handlers receive scripts that were parsed before Enable was sent. isLiveEdit marks scripts
   * that were produced by SetScriptSource rather than loaded by the page.
   */
  companion object TYPE : EventType<ScriptParsedEventData, ProtocolResponseReader>("Debugger.scriptParsed") {
    override fun read(protocolReader: ProtocolResponseReader, reader: JsonReaderEx): ScriptParsedEventData {
      // The event body is read by the shared protocol reader. The name string above must equal the
      // protocol event name for this type to be selected.
      return protocolReader.readDebuggerScriptParsedEventData(reader)
    }

  }
}
