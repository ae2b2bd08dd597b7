/*
 * Describes an export = statement by its exported expression, the text of its value and an
 * optional reference expression.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;

/** The 'export =' statement. */
public interface TypeScriptExportAssignment extends JSStatement, com.intellij.lang.ecmascript6.psi.JSExportAssignment {
  String getInitializerReference();

  JSExpression getExpression();

  /** The text of the exported value. */
  @Nullable
  String getExportedValue();

  /**
   * Annotated nullable, so callers must handle null.
   */
  @Nullable
  JSReferenceExpression getReferenceExpression();
}
