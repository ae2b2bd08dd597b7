package com.intellij.spring.el.psi;

import org.jetbrains.annotations.Nullable;

/**
 * One {@code key:value} entry of an inline map {@code {k:v, ...}}.
 */
public interface SpringELInlineMapEntry extends SpringELExpression {
  @Nullable
  SpringELExpression getKeyExpression();

  @Nullable
  SpringELExpression getValueExpression();
}
