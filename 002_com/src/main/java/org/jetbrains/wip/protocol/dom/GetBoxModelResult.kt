package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetBoxModel command.
 */
interface GetBoxModelResult
