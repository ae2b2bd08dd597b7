package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the RestartFrame command.
 */
interface RestartFrameResult
