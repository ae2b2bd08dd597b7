package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetRelayoutBoundary command.
 */
interface GetRelayoutBoundaryResult
