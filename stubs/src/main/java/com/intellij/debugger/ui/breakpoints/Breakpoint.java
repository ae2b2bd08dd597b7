// Stand-in for the host: a breakpoint of the Java debugger, made from the user's breakpoint.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.java.debugger.breakpoints.properties.JavaBreakpointProperties;

public abstract class Breakpoint<P extends JavaBreakpointProperties> {
  protected final Project myProject;
  protected final XBreakpoint myXBreakpoint;

  protected Breakpoint(@NotNull Project project, @NotNull XBreakpoint xBreakpoint) {
    myProject = project;
    myXBreakpoint = xBreakpoint;
  }

  protected abstract P getProperties();
}
