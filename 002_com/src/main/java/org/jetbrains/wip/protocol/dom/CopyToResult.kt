package org.jetbrains.wip.protocol.dom

/**
 * The reply of the CopyTo command.
 */
interface CopyToResult
