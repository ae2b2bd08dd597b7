package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetDocument command.
 */
interface GetDocumentResult
