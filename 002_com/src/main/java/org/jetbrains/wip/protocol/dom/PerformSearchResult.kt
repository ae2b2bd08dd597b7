package org.jetbrains.wip.protocol.dom

/**
 * The reply of the PerformSearch command.
 */
interface PerformSearchResult
