package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;

/** The 'export =' statement. */
public interface TypeScriptExportAssignment extends JSStatement {
  String getInitializerReference();

  JSExpression getExpression();
}
