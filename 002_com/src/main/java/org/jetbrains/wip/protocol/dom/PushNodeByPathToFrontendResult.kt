package org.jetbrains.wip.protocol.dom

/**
 * The reply of the PushNodeByPathToFrontend command.
 */
interface PushNodeByPathToFrontendResult
