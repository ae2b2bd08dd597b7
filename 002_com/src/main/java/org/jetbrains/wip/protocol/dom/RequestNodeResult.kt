package org.jetbrains.wip.protocol.dom

/**
 * The reply of the RequestNode command.
 */
interface RequestNodeResult
