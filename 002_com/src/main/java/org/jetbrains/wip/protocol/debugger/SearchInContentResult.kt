package org.jetbrains.wip.protocol.debugger

/**
 * The reply of the SearchInContent command.
 */
interface SearchInContentResult
