package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSExpression;

/** The 'super' keyword used as an expression. */
public interface JSSuperExpression extends JSExpression {
}
