package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetNodeForLocation command.
 */
interface GetNodeForLocationResult
