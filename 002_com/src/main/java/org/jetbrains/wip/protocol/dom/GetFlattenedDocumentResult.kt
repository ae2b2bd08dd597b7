package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetFlattenedDocument command.
 */
interface GetFlattenedDocumentResult
