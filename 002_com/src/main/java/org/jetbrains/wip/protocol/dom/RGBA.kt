package org.jetbrains.wip.protocol.dom

/**
 * A color with red, green, blue and alpha components, written as a nested JSON object.
 */
interface RGBA
