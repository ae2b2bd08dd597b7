// Stand-in for the host: a breakpoint set by the user.
package com.intellij.xdebugger.breakpoints;

public interface XBreakpoint<P extends XBreakpointProperties> {
}
