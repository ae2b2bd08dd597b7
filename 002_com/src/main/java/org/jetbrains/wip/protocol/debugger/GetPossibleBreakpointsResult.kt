package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the GetPossibleBreakpoints command.
 */
interface GetPossibleBreakpointsResult
