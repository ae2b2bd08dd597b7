package org.jetbrains.wip.protocol.runtime

/**
 * A value given to a call or assignment in the page, written as a nested JSON object.
 */
interface CallArgument
