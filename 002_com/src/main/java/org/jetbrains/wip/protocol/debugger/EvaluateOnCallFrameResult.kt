package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the EvaluateOnCallFrame command.
 */
interface EvaluateOnCallFrameResult
