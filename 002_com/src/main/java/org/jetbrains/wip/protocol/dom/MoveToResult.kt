package org.jetbrains.wip.protocol.dom

/**
 * The reply of the MoveTo command.
 */
interface MoveToResult
