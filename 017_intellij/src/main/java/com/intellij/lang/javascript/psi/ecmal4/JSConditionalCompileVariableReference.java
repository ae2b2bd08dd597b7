package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import org.jetbrains.annotations.Nullable;

/**
 * A conditional compilation variable ('CONFIG::debug') written in an attribute list.
 */
public interface JSConditionalCompileVariableReference extends JSElement {
  /** The written variable reference ("CONFIG::debug"), or null where it is missing. */
  @Nullable
  JSReferenceExpression getExpression();
}
