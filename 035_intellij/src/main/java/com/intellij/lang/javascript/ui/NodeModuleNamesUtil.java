package com.intellij.lang.javascript.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Names of the node modules that file paths lie in. */
public final class NodeModuleNamesUtil {
  private static final String NODE_MODULES = "node_modules/";

  private NodeModuleNamesUtil() {
  }

  /**
   * The name of the innermost node module holding the path ("@scope/name" for a scoped package), or null when the path
   * lies in no node_modules folder.
   */
  public static @Nullable String getModule(@NotNull String path) {
    String normalized = path.replace('\\', '/');
    int index = normalized.lastIndexOf(NODE_MODULES);
    if (index < 0 || (index > 0 && normalized.charAt(index - 1) != '/')) return null;
    int start = index + NODE_MODULES.length();
    int end = normalized.indexOf('/', start);
    if (end >= 0 && normalized.charAt(start) == '@') end = normalized.indexOf('/', end + 1);
    String name = end < 0 ? normalized.substring(start) : normalized.substring(start, end);
    return name.isEmpty() ? null : name;
  }
}
