package org.jetbrains.wip.protocol

import org.jetbrains.io.JsonReaderEx
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.debugger.ScriptFailedToParseEventData
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData

/**
 * The shared protocol reader: turns the JSON body of an event into its event data.
 */
interface ProtocolResponseReader {
  fun readDebuggerPausedEventData(reader: JsonReaderEx): PausedEventData

  fun readDebuggerScriptParsedEventData(reader: JsonReaderEx): ScriptParsedEventData

  fun readDebuggerScriptFailedToParseEventData(reader: JsonReaderEx): ScriptFailedToParseEventData
}
