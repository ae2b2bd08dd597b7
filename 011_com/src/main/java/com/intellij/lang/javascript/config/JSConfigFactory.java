/*
 * Finds the configuration for a PSI file by delegating to TypeScriptConfigUtil, passing true as
 * the second argument.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public class JSConfigFactory {
  public static JSConfig getConfigForPsiFile(@Nullable PsiFile psiFile) {
    return TypeScriptConfigUtil.getConfigForPsiFile(psiFile, true);
  }

}
