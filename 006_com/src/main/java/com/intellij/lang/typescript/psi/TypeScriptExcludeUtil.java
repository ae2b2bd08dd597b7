package com.intellij.lang.typescript.psi;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Whether the JavaScript sources of node_modules packages are left out for TypeScript: a package
 * that ships its own typings is read through them, so its JavaScript sources are left out.
 */
public final class TypeScriptExcludeUtil {
  private TypeScriptExcludeUtil() {
  }

  /** Whether packages' JavaScript sources may be left out at all: no setting of the tree turns it off. */
  public static boolean isExcludingJSSourcesEnabled() {
    return true;
  }

  /** Whether the package's JavaScript sources are left out: it ships typings of its own. */
  public static boolean arePackageSourcesExcluded(@NotNull Project project, @NotNull PackageJsonData packageJson) {
    return packageJson.hasTypings();
  }
}
