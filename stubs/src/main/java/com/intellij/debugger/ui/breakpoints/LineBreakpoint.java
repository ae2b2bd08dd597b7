// Stand-in for the host: a line breakpoint of the Java debugger.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.SourcePosition;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.java.debugger.breakpoints.properties.JavaBreakpointProperties;

public abstract class LineBreakpoint<P extends JavaBreakpointProperties> extends Breakpoint<P> {
  protected LineBreakpoint(@NotNull Project project, @NotNull XBreakpoint xBreakpoint) {
    super(project, xBreakpoint);
  }

  /** The package of the class the line is in (not known here). */
  public @Nullable String getPackageName() {
    return null;
  }

  /** The class the line is in (not known here). */
  public @Nullable String getClassName() {
    return null;
  }

  /** Where the breakpoint is (not known here). */
  public @Nullable SourcePosition getSourcePosition() {
    return null;
  }
}
