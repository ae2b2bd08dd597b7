/*
 * A statement that exports a default value, exposing the exported expression.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;

public interface ES6ExportDefaultAssignment extends JSStatement {
  JSExpression getExpression();
}
