package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetAttributes command.
 */
interface GetAttributesResult
