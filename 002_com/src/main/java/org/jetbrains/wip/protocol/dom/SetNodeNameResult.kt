package org.jetbrains.wip.protocol.dom

/**
 * The reply of the SetNodeName command.
 */
interface SetNodeNameResult
