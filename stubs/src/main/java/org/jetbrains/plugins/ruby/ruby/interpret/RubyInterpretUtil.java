// Stand-in for the host: the Ruby engine's evaluation of literal elements (nothing evaluates here).
package org.jetbrains.plugins.ruby.ruby.interpret;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class RubyInterpretUtil {
  private RubyInterpretUtil() {
  }

  public static @Nullable String evaluateStringOrSymbolElement(@Nullable PsiElement element) {
    return null;
  }
}
