// Stand-in for the host: the persistent properties of a breakpoint.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
}
