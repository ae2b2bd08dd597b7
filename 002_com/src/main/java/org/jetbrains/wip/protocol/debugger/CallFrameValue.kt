package org.jetbrains.wip.protocol.debugger

/**
 * One call frame of the stack the virtual machine stopped on.
 */
interface CallFrameValue
