package org.bralarex;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tells CoffeeScript code apart from the other JavaScript dialects.
 */
public final class CoffeeScriptUtil {
  private CoffeeScriptUtil() {
  }

  /**
   * True when the element belongs to the CoffeeScript dialect.
   */
  public static boolean isCoffeeScriptContent(@NotNull PsiElement element) {
    return DialectDetector.isCoffeeScript(element);
  }
}
