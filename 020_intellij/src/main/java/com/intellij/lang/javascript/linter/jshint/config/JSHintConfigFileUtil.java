package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/** JSHint config files: any name with the jshintrc extension, plus the exact name jshint.json. */
public final class JSHintConfigFileUtil {
  private JSHintConfigFileUtil() {
  }

  public static boolean isJSHintConfigFile(@NotNull PsiFile file) {
    String name = file.getName();
    return name.endsWith(".jshintrc") || name.equals("jshint.json");
  }
}
