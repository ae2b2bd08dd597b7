// Stand-in for the host: the modules imported by URL (remote module libraries); none are known here.
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class JSUrlImportsUtil {
  private JSUrlImportsUtil() {
  }

  /** Whether the module path is a remote URL (http:// or https://), which names no local file. */
  public static boolean startsWithRemoteUrlPrefix(@NotNull String path) {
    return path.startsWith("http://") || path.startsWith("https://");
  }

  /** Whether the file lies in a library of modules downloaded from URLs; there are none here. */
  public static boolean isInRemoteModulesLibrary(@NotNull VirtualFile file) {
    return false;
  }
}
