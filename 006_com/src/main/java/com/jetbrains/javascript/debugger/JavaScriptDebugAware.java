package com.jetbrains.javascript.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.Nullable;

/**
 * A language whose files take JavaScript breakpoints (a dialect, a template or a language compiled to JavaScript).
 * Each one is registered at the point {@link #EP_NAME} and names the file type it answers for.
 */
public abstract class JavaScriptDebugAware {
  public static final ExtensionPointName<JavaScriptDebugAware> EP_NAME =
    ExtensionPointName.create("com.intellij.javascript.debugger.debugAware");

  /**
   * The file type whose files take JavaScript breakpoints through this debug-aware, or null when it names none.
   * (Not named getFileType(): subclasses such as JavaScriptDebugAwareBase keep their own file type property.)
   */
  public @Nullable FileType getBreakpointFileType() {
    return null;
  }

  /** Whether some registered debug-aware accepts JavaScript breakpoints in files of the type. */
  public static boolean isBreakpointAware(@Nullable FileType fileType) {
    if (fileType == null) {
      return false;
    }
    for (JavaScriptDebugAware debugAware : EP_NAME.getExtensionList()) {
      if (fileType.equals(debugAware.getBreakpointFileType())) {
        return true;
      }
    }
    return false;
  }
}
