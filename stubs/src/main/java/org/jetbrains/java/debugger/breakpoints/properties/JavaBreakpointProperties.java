// Stand-in for the host: the properties of a Java debugger breakpoint.
package org.jetbrains.java.debugger.breakpoints.properties;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

public class JavaBreakpointProperties<T extends JavaBreakpointProperties> extends XBreakpointProperties<T> {
}
