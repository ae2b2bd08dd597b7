// Stand-in for the host: the JavaScript debugger's point for languages whose files take JavaScript breakpoints.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptDebugAware {
  /** Whether a registered debug-aware accepts breakpoints in files of the type (none is registered here). */
  public static boolean isBreakpointAware(@Nullable FileType fileType) {
    return false;
  }
}
