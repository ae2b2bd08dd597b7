// Stand-in for the host: a place in a source file (zero-based line).
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface XSourcePosition {
  int getLine();

  @NotNull VirtualFile getFile();
}
