package org.jetbrains.wip.protocol.dom

/**
 * The reply of the GetOuterHTML command.
 */
interface GetOuterHTMLResult
