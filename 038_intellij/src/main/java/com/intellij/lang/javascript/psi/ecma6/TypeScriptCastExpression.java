package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSExpression;

/** A type assertion: 'expr as T' or '&lt;T&gt;expr'. */
public interface TypeScriptCastExpression extends JSExpression {
  boolean isConstCast();

  @Nullable
  JSExpression getExpression();

  @Nullable
  TypeScriptType getType();
}
