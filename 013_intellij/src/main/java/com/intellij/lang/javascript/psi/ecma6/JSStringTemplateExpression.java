package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

/** A template string literal with its embedded expressions. */
public interface JSStringTemplateExpression extends JSExpression {
  JSExpression[] getArguments();

  /** The index of the first argument of a tagged call that comes from the template. */
  int getFirstArgumentIndex();
}
