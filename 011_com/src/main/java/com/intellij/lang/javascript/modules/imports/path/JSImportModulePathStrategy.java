package com.intellij.lang.javascript.modules.imports.path;

import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A rule for how an import path written at a place spells the extension of the file imported. */
public interface JSImportModulePathStrategy {
  /**
   * The extension setting this rule asks for a file with the extension (with its dot), or null when it has no say;
   * {@code auto} tells an import added by the IDE from one the user asked for.
   */
  @Nullable
  JSModuleNameInfo.ExtensionSettings getPathSettings(@NotNull PsiElement place, @NotNull String extensionWithDot, boolean auto);

  /** Whether a file with the extension may be imported through its directory (an index file). */
  default boolean isDirectoryImportAvailable(@NotNull PsiElement place, @NotNull String extensionWithDot, boolean auto) {
    return true;
  }

  /** Whether the rule applies at the place. */
  default boolean isAvailable(@NotNull PsiElement place) {
    return true;
  }
}
