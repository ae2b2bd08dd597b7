package org.jetbrains.wip.protocol.debugger

/**
 * A location in a script, written as a nested JSON object.
 */
interface Location
