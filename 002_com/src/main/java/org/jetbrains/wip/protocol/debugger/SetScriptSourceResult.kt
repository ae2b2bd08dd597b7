package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the SetScriptSource command.
 */
interface SetScriptSourceResult
