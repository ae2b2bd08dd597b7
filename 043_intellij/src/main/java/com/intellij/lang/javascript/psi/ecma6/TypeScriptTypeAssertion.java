/*
 * Declares the parts of an old-style type assertion: the asserted type and the expression, either
 * of which may be absent.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.Nullable;

/** An old-style type assertion: &lt;T&gt;expr. */
public interface TypeScriptTypeAssertion extends TypeScriptCastExpression {
  @Nullable
  TypeScriptType getType();

  @Nullable
  JSExpression getExpression();
}
