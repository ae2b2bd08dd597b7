package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the SetBreakpoint command.
 */
interface SetBreakpointResult
