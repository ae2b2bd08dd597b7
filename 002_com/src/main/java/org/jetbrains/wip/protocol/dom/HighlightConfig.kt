package org.jetbrains.wip.protocol.dom

/**
 * How a highlighted node is drawn, written as a nested JSON object.
 */
interface HighlightConfig
