// Stand-in for the host: the properties of a Java line breakpoint.
package org.jetbrains.java.debugger.breakpoints.properties;

public class JavaLineBreakpointProperties extends JavaBreakpointProperties<JavaLineBreakpointProperties> {
}
