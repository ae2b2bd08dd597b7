// Stand-in for the host: resolve helpers of the CSS support.
package com.intellij.psi.css.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;

public final class CssResolveUtil {
  private CssResolveUtil() {
  }

  /** Passes each class name of the text with its range in the text; the stand-in finds none. */
  public static void consumeClassNames(@NotNull String text, @NotNull PsiElement context, @NotNull BiConsumer<String, TextRange> consumer) {
  }
}
