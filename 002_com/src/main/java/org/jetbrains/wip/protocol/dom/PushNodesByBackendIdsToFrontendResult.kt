package org.jetbrains.wip.protocol.dom

/**
 * The reply of the PushNodesByBackendIdsToFrontend command.
 */
interface PushNodesByBackendIdsToFrontendResult
