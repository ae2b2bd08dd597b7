package org.jetbrains.wip.protocol.dom

/**
 * The reply of the ResolveNode command.
 */
interface ResolveNodeResult
