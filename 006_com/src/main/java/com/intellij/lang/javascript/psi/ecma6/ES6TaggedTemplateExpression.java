package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

/** A template string preceded by a tag expression. */
public interface ES6TaggedTemplateExpression extends com.intellij.lang.javascript.psi.JSCallLikeExpression {
  JSStringTemplateExpression getTemplateExpression();

  JSExpression getTag();
}
