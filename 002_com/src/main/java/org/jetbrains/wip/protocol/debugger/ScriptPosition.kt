package org.jetbrains.wip.protocol.debugger

/**
 * A position in a script, one of the sorted bounds of a blackboxed range.
 */
interface ScriptPosition
