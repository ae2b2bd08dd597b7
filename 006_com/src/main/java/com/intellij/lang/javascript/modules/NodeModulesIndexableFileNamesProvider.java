package com.intellij.lang.javascript.modules;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Which files of a node_modules package are indexed, by how the package is reached: the package.json
 * always; typings (.d.ts) always; TypeScript sources only in packages the project depends on directly.
 */
public final class NodeModulesIndexableFileNamesProvider {
  private NodeModulesIndexableFileNamesProvider() {
  }

  /** How a package is reached from the project, and whether it is read for its typings. */
  public enum DependencyKind {
    DIRECT, INDIRECT, DIRECT_TYPINGS, INDIRECT_TYPINGS
  }

  public static boolean isIndexableFileName(@NotNull CharSequence fileName, @NotNull DependencyKind kind) {
    if (StringUtil.equals(fileName, "package.json")) return true;
    if (StringUtil.endsWith(fileName, ".d.ts") || StringUtil.endsWith(fileName, ".d.mts") || StringUtil.endsWith(fileName, ".d.cts")) {
      return true;
    }
    boolean typeScriptSource = StringUtil.endsWith(fileName, ".ts") || StringUtil.endsWith(fileName, ".tsx") ||
                               StringUtil.endsWith(fileName, ".mts") || StringUtil.endsWith(fileName, ".cts");
    return typeScriptSource && (kind == DependencyKind.DIRECT || kind == DependencyKind.DIRECT_TYPINGS);
  }
}
