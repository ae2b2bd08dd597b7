/*
 * Decides import path rules for JSON and stylesheet targets: an import of a .json, .css, .scss or
 * .sass file must keep its extension and may not name a directory, while any other extension gets
 * no setting here and allows directory imports.
 */
package com.intellij.lang.javascript.modules.extensions;

import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.imports.path.JSImportModulePathStrategy;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNonJavaScriptFilePathStrategy implements JSImportModulePathStrategy {
  /**
   * Matching is exact and includes the dot, so "json" or ".JSON" is not in the set.
   */
  public static final Set<String> DEFAULT_EXTENSIONS = ContainerUtil.immutableSet(".json", ".css", ".scss", ".sass");

  @Override
  public JSModuleNameInfo.@Nullable ExtensionSettings getPathSettings(@NotNull PsiElement place,
                                                                      @NotNull String extensionWithDot,
                                                                      boolean auto) {
    return DEFAULT_EXTENSIONS.contains(extensionWithDot) ? JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION : null;
  }

  @Override
  public boolean isDirectoryImportAvailable(@NotNull PsiElement place, @NotNull String extensionWithDot, boolean auto) {
    return !DEFAULT_EXTENSIONS.contains(extensionWithDot);
  }

  @Override
  public boolean isAvailable(@NotNull PsiElement place) {
    // Applies at every place, with no check of dialect or file.
    return true;
  }
}
