package org.jetbrains.wip.protocol.dom

/**
 * The reply of the QuerySelectorAll command.
 */
interface QuerySelectorAllResult
