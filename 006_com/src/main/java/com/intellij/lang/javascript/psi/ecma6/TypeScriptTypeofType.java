package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.Nullable;
/** A 'typeof expr' type query. */
public interface TypeScriptTypeofType extends TypeScriptType {
  String getReferenceText();

  @Nullable
  JSExpression getExpression();
}
