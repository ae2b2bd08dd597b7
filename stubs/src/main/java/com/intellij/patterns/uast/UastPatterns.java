// Stand-in for the host: patterns of the unified syntax tree.
package com.intellij.patterns.uast;

import org.jetbrains.annotations.NotNull;

public final class UastPatterns {
  private UastPatterns() {
  }

  /** An expression whose source is a literal that can host references. */
  public static @NotNull UExpressionPattern injectionHostUExpression() {
    return new UExpressionPattern().with(UExpressionPattern::isInjectionHost);
  }
}
