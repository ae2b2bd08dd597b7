package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the GetScriptSource command.
 */
interface GetScriptSourceResult
