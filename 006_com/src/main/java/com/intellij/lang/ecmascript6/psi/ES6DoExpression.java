package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;

/**
 * A do-expression {@code do { ... }}: its value is that of the last statement of its block.
 */
public interface ES6DoExpression extends JSExpression {
  JSSourceElement[] getStatementListItems();
}
