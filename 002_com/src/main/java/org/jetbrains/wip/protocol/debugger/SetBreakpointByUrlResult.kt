package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the SetBreakpointByUrl command.
 */
interface SetBreakpointByUrlResult
