package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetHighlightObjectForTest command.
 */
interface GetHighlightObjectForTestResult
