package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetSearchResults command.
 */
interface GetSearchResultsResult
