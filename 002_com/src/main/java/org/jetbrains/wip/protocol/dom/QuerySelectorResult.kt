package org.jetbrains.wip.protocol.dom

/**
 * The reply of the QuerySelector command.
 */
interface QuerySelectorResult
